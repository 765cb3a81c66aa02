/*
 * Combines the database, migration, config, global chain id and table-name builders into one test
 * fixture, and fixes the block-table size used when block heights are mapped to tables.
 */
package sss.openstar.db

import org.scalatest.Suite
import sss.openstar.chains.Chains
import sss.openstar.common.builders.ConfigBuilder
import sss.openstar.nodebuilder.{BlockHeightToTableBuilder, GlobalTableNameTagBuilder}

trait DbWithMigrationFixture extends DbFixture
  with Builder.RequireDb
  with ConfigBuilder
  with Chains.GlobalChainIdBuilder
  with GlobalTableNameTagBuilder
  with BlockHeightToTableBuilder
  with MigrationFixture {
  // Any test mixing this in must be a ScalaTest Suite.
  self: Suite =>

  /**
   * Each block table holds 100 blocks in tests.
   */
  override val blocksPerTable: Int = 100

}
