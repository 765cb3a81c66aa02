/*
 * A Flyway Java migration that creates every family's partitioned tables through one JDBC
 * statement, with the version set by each subclass.
 */
package sss.openstar.schemamigration.dynamic

import org.flywaydb.core.api.MigrationVersion
import org.flywaydb.core.api.migration.{Context, JavaMigration}

/**
 * Makes tablePartitionsCount tables of each family, named prefix, tag and partition; each family's
 * columns follow its prefix.
 */
abstract class PartitionedTablesMigration(version: String, tag: String, tablePartitionsCount: Int,
                                          families: (String, String)*) extends JavaMigration {

  override def getVersion: MigrationVersion = MigrationVersion.fromVersion(version)
  override def getDescription: String = s"${getClass.getSimpleName} of $tablePartitionsCount partitions tagged $tag"
  /**
   * A null checksum means Flyway cannot detect later changes to this migration.
   */
  override def getChecksum: Integer = null
  override def canExecuteInTransaction: Boolean = true

  override def migrate(context: Context): Unit = {
    val statement = context.getConnection.createStatement()
    // Goes through the families in order and partitions 0 to count minus 1. IF NOT EXISTS makes a
    // rerun harmless, and a count of 0 creates nothing. The statement is closed even if a CREATE
    // fails.
    try for {
      (prefix, columns) <- families
      partition <- 0 until tablePartitionsCount
    } statement.execute(s"CREATE TABLE IF NOT EXISTS $prefix${tag}_$partition ($columns)")
    finally statement.close()
  }
}
