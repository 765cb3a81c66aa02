package sss.openstar

package object block {

  /** A node's bid to lead: the better bid sorts last; a lower sigIndex is the better bid. */
  case class FindLeader(height: Long, index: Long, txIndex: Long, sigIndex: Int, nodeId: UniqueNodeIdentifier)

  object FindLeader {
    implicit val ordering: Ordering[FindLeader] =
      Ordering.by(f => (f.height, f.index, f.txIndex, -f.sigIndex, f.nodeId))
  }

  case class VoteLeader(nodeId: UniqueNodeIdentifier)
  case class Leader(nodeId: UniqueNodeIdentifier)
  case class Synchronized(chainId: Byte, height: Long, index: Long, nodeId: UniqueNodeIdentifier)
}
