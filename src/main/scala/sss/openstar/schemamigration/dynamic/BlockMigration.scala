/*
 * Migration 2 creates, for each partition, a block table keyed by height and transaction index. It
 * also creates quorum and non-quorum signature tables keyed by height and node id.
 */
package sss.openstar.schemamigration.dynamic

import sss.openstar.schemamigration.dynamic.BlockMigration._

object BlockMigration {
  val blockTablePrefix = "block_"
  val blockSigsQuorumTablePrefix = "blocksigs_quorum_"
  val blockSigsNonQuorumTablePrefix = "blocksigs_nonquorum_"

  /**
   * Both signature families share this column list.
   */
  private val sigsColumns =
    "height BIGINT NOT NULL, node_id VARCHAR(100) NOT NULL, signature VARBINARY(1024), PRIMARY KEY (height, node_id)"
}

class BlockMigration(tag: String, tablePartitionsCount: Int) extends PartitionedTablesMigration("2", tag, tablePartitionsCount,
  blockTablePrefix -> "height BIGINT NOT NULL, tx_index BIGINT NOT NULL, tx_id VARBINARY(32) NOT NULL, entry BLOB, PRIMARY KEY (height, tx_index)",
  blockSigsQuorumTablePrefix -> sigsColumns,
  blockSigsNonQuorumTablePrefix -> sigsColumns)
