/*
 * Checks that the migration fixture's database holds exactly tablePartitionsCount tables in each
 * of four table families. A private helper counts system tables whose name matches a prefix,
 * uppercased, followed by a digit, and runs that query synchronously.
 */
package sss.openstar.db

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.chains.Chains
import sss.db._
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.nodebuilder.BlockFactoriesAndMerklePersisterBuilder
import sss.openstar.schemamigration.dynamic.{BlockMigration, MerkleMigration}

class FlywayMigrationSpec extends AnyFlatSpec with Matchers with DbWithMigrationFixture with BlockFactoriesAndMerklePersisterBuilder with Chains.GlobalChainIdBuilder {

  // Counts the tables whose names start with the prefix followed by a digit
  private def getTableCount (tableNamePrefix:String): Long =
    // A digit must follow the prefix, so names that only extend the prefix with letters are not
    // counted. A missing row or a null count gives 0.
    db.select("SELECT COUNT(TABLE_NAME) TABLE_COUNT FROM INFORMATION_SCHEMA.SYSTEM_TABLES ")
      .getRow(where(s"REGEXP_MATCHES(TABLE_NAME,'^${tableNamePrefix.toUpperCase}[0-9].*')"))
      .map(_.flatMap(_.longOpt("TABLE_COUNT")))
      .map(_.getOrElse(0L))
      .dbRunSyncGet

  "FlywayMigration" should "be able to create the required number of tables" in {

    val expectedCount = tablePartitionsCount

    // Each family is checked on its own, so a shortfall in any one family fails the test.
    getTableCount(MerkleMigration.merkleTablePrefix) should equal (expectedCount)
    getTableCount(BlockMigration.blockTablePrefix) should equal (expectedCount)
    getTableCount(BlockMigration.blockSigsQuorumTablePrefix) should equal (expectedCount)
    getTableCount(BlockMigration.blockSigsNonQuorumTablePrefix) should equal (expectedCount)

  }

}
