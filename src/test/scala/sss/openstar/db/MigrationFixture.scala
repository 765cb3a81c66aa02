package sss.openstar.db

import sss.openstar.nodebuilder.{BlockFactoriesAndMerklePersisterBuilder, GlobalTableNameTagBuilder}

/** Migrates the suite's db as it is built. */
trait MigrationFixture extends BlockFactoriesAndMerklePersisterBuilder {
  self: Builder.RequireDb with GlobalTableNameTagBuilder =>

  migrateSqlSchema(globalTableNameTag)
}
