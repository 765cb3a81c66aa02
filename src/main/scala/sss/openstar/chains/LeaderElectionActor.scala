/*
 * Three states run a chain's leader election from bus events: WaitForQuorum, FindingLeader and
 * LeaderKnown. WaitForQuorum keeps early bids until a Quorum arrives. FindingLeader gathers bids
 * and votes and decides. LeaderKnown waits until the quorum is lost. Each apply returns the next
 * state together with the actions to carry out, and changes nothing in place. A QuorumLost in
 * FindingLeader or LeaderKnown returns to the WaitForQuorum copy, which holds no bids.
 */
package sss.openstar.chains

import sss.openstar.{BusEvent, MessageKeys, UniqueNodeIdentifier}
import sss.openstar.block.{FindLeader, Leader, VoteLeader}
import sss.openstar.chains.QuorumMonitor.QuorumLost
import sss.openstar.common.block.BlockId
import sss.openstar.common.chains.Quorum
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor.{Action, NoAction, State, ToPublish, ToSend}

import scala.collection.immutable.SortedSet

/** Elects a chain's leader once its quorum is found; the node runs these states in a StateActor. */
object LeaderElectionActor {

  type GetLatestCommittedBlockId = () => BlockId
  type MakeFindLeader = () => FindLeader

  /**
   * Published when this node settles the leader. Height and index come from latestBlockId at that
   * moment. votes is empty when another node announced itself as leader.
   */
  case class LocalLeader(chainId: Byte, leader: UniqueNodeIdentifier, height: Long, index: Long,
                         votes: Seq[VoteLeader], minConfirms: Int) extends BusEvent

  /**
   * Published only from LeaderKnown, when the quorum is lost.
   */
  case class LeaderLost(chainId: Byte, leader: UniqueNodeIdentifier) extends BusEvent

  /** Keeps the bids that come before the quorum; QuorumLost always comes back here without them. */
  case class WaitForQuorum(chainId: Byte,
                           makeFindLeader: MakeFindLeader,
                           latestBlockId: GetLatestCommittedBlockId,
                           myNodeId: UniqueNodeIdentifier,
                           bids: SortedSet[FindLeader] = SortedSet.empty) extends State {

    override def apply(event: BusEvent): (State, Action) = event match {
      // Makes this node's bid, sends it to the connected members, and lets FindingLeader decide at
      // once on the bids already held. The bid send comes first in the action chain. The kept copy
      // has its bids emptied, so a later QuorumLost starts clean.
      case q @ Quorum(`chainId`, members, _) =>
        val myBid = makeFindLeader()
        val (state, actions) = FindingLeader(copy(bids = SortedSet.empty), q, myBid, bids).decide
        (state, ToSend.to(MessageKeys.FindLeader, myBid, members) + actions)
      // Early bids are kept, and the SortedSet collapses an identical repeat. Votes that arrive in
      // this state fall through to the last case and are dropped.
      case IncomingMessage(`chainId`, _, _, bid: FindLeader) => (copy(bids = bids + bid), NoAction)
      case _ => (this, NoAction)
    }
  }

  /**
   * Once minConfirms bids are in, votes for the best bid if it is not ours; leads once minConfirms
   * votes are in.
   */
  case class FindingLeader(waiting: WaitForQuorum,
                           quorum: Quorum,
                           myBid: FindLeader,
                           bids: SortedSet[FindLeader],
                           votes: Seq[VoteLeader] = Seq.empty,
                           voted: Boolean = false) extends State {
    import waiting.{chainId, myNodeId}

    /**
     * Reads the block id when the leader is settled, not when the bid was made.
     */
    private def leader(leader: UniqueNodeIdentifier, votes: Seq[VoteLeader]): LocalLeader = {
      val blockId = waiting.latestBlockId()
      LocalLeader(chainId, leader, blockId.height, blockId.index, votes, quorum.minConfirms)
    }

    /**
     * Checks are made in order. Enough votes make this node leader. Otherwise, once minConfirms
     * bids are in and another bid beats ours, this node votes once for that bid. Otherwise it
     * waits. For example, with minConfirms 2 and bids from b and c that equal ours except for node
     * id, the largest node id sorts last and wins; if that id is ours, no vote is sent.
     */
    def decide: (State, Action) = {
      // myBid is added because bids holds only the bids received. lazy means the set is built only
      // if the first test fails and the vote test needs it.
      lazy val best = (bids + myBid).last
      if (votes.size >= quorum.minConfirms)
        (LeaderKnown(waiting, myNodeId),
          ToPublish(leader(myNodeId, votes)) + ToSend.to(MessageKeys.Leader, Leader(myNodeId), quorum.members))
      else if (!voted && bids.size >= quorum.minConfirms && best != myBid)
        (copy(voted = true), ToSend.to(MessageKeys.VoteLeader, VoteLeader(myNodeId), Set(best.nodeId)))
      else (this, NoAction)
    }

    override def apply(event: BusEvent): (State, Action) = event match {
      // Each new bid or vote runs decide again, so the state moves as soon as a threshold is
      // reached.
      case IncomingMessage(`chainId`, _, _, bid: FindLeader) => copy(bids = bids + bid).decide
      case IncomingMessage(`chainId`, _, _, vote: VoteLeader) => copy(votes = votes :+ vote).decide
      // A Leader message counts only when it comes from the node it names. It is accepted whatever
      // this node's own bids or votes were.
      case IncomingMessage(`chainId`, _, from, Leader(l)) if from == l =>
        (LeaderKnown(waiting, l), ToPublish(leader(l, Seq.empty)))
      // A changed quorum runs decide again with its new members and minConfirms.
      case q @ Quorum(`chainId`, _, _) => copy(quorum = q).decide
      case QuorumLost(`chainId`) => (waiting, NoAction)
      case _ => (this, NoAction)
    }
  }

  case class LeaderKnown(waiting: WaitForQuorum, leader: UniqueNodeIdentifier) extends State {
    override def apply(event: BusEvent): (State, Action) = event match {
      // Only the loss of the quorum leaves this state. The LeaderLost it publishes lets the
      // follower-sync monitor reset.
      case QuorumLost(waiting.chainId) => (waiting, ToPublish(LeaderLost(waiting.chainId, leader)))
      case _ => (this, NoAction)
    }
  }
}
