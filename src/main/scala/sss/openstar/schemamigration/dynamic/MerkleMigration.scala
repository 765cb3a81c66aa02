/*
 * Migration 3 creates, for each partition, a merkle table of 32-byte hashes keyed by height and
 * node index.
 */
package sss.openstar.schemamigration.dynamic

object MerkleMigration {
  val merkleTablePrefix = "merkle_"
}

class MerkleMigration(tag: String, tablePartitionsCount: Int) extends PartitionedTablesMigration("3", tag, tablePartitionsCount,
  MerkleMigration.merkleTablePrefix -> "height BIGINT NOT NULL, node_index BIGINT NOT NULL, hash VARBINARY(32) NOT NULL, PRIMARY KEY (height, node_index)")
