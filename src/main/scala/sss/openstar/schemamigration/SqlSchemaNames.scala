/*
 * Names of the system update tables, shared as constants.
 */
package sss.openstar.schemamigration

object SqlSchemaNames {
  object TableNames {
    val systemUpdateTableName = "system_update"
    val updateProposalTableName = "system_update_proposal"
  }
}
