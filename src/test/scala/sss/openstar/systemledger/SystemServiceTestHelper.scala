/*
 * Lets tests fill and clear the update proposal table behind a SystemService, using that service's
 * db and blocking until each statement commits.
 */
package sss.openstar.systemledger

import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.updateProposalTableName
import sss.openstar.systemledger.SystemService.UpdateProposal

/** Writes the proposals that the system ledger would hold. */
object SystemServiceTestHelper {
  case class Ops(service: SystemService) {
    /**
     * This is implicit so that dbRunSyncGet runs on the service's db.
     */
    private implicit val db: Db = service.db

    /**
     * The columns match those listProposals reads, and the checksum is stored as its raw value.
     */
    def insertUpdateProposal(p: UpdateProposal): Unit =
      db.executeSql(s"INSERT INTO $updateProposalTableName (proposing_node_id, unique_id, url, checksum, " +
        "required_from_block_height, update_preparation_complete) VALUES (?, ?, ?, ?, ?, ?)",
        p.proposingNodeId, p.uniqueUpdateIdentifier, p.url, p.checksum.value, p.requiredFromBlockHeight,
        p.updatePreparationComplete).dbRunSyncGet

    def deleteExistingProposals(): Unit = db.executeSql(s"DELETE FROM $updateProposalTableName").dbRunSyncGet
  }
}
