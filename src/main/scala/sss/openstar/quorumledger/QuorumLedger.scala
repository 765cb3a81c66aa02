/*
 * Bus event giving a chain a new member set, which the quorum monitor adopts.
 */
package sss.openstar.quorumledger

import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.ledger.LedgerId

object QuorumLedger {
  case class NewQuorumCandidates(txId: Array[Byte], chainId: Byte, members: Set[UniqueNodeIdentifier], ledgerId: LedgerId)
    extends BusEvent
}
