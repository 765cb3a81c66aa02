/*
 * Tracks whether this node has a quorum on one chain, from peer connections and changes to the
 * member set. Each event builds a fresh QuorumState, and changeTo compares the old and new states
 * to choose what to publish. It publishes Quorum when a quorum forms or its connected members or
 * minConfirms change, and QuorumLost when it ends. A periodic CheckStatus publishes the quorum
 * again and asks for connections to members still missing.
 */
package sss.openstar.chains

import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.chains.QuorumMonitor._
import sss.openstar.common.chains.Quorum
import sss.openstar.network.ConnectionLost
import sss.openstar.peers.Capabilities
import sss.openstar.peers.PeerManager.{AddQuery, IdQuery, PeerConnection}
import sss.openstar.quorumledger.QuorumLedger.NewQuorumCandidates
import sss.openstar.stateactor.{Action, NoAction, State, ToPublish}

object QuorumMonitor {
  case object CheckStatus extends BusEvent
  case class QuorumLost(chainId: Byte) extends BusEvent

  /** A quorum is this node and n / 2 of the other members connected: a majority of the n members. */
  def calcMinConfirms(numMembers: Int): Int = numMembers / 2
}

/** The quorum of chainId's members as seen from myNodeId, with the peers connected on that chain. */
class QuorumState(chainId: Byte,
                  myNodeId: UniqueNodeIdentifier,
                  members: Set[UniqueNodeIdentifier],
                  connected: Set[UniqueNodeIdentifier] = Set.empty) extends State {

  private val minConfirms = calcMinConfirms(members.size)
  /**
   * Only members count, and never this node, so a connection to a non-member adds nothing.
   */
  private val connectedMembers = connected.intersect(members) - myNodeId

  /**
   * A node outside members never has a quorum, however many peers connect.
   */
  val isQuorum: Boolean = members.contains(myNodeId) && connectedMembers.size >= minConfirms

  private def query: Action = {
    // Members that are not connected are asked for through PeerManager; when none are missing,
    // nothing is published.
    val missing = members - myNodeId -- connected
    if (missing.isEmpty) NoAction else ToPublish(AddQuery(IdQuery(missing)))
  }

  private def quorum: Action = ToPublish(Quorum(chainId, connectedMembers, minConfirms))

  private def changeTo(next: QuorumState): (State, Action) = {
    val action =
      // Publishes Quorum when a quorum starts or its connected members or threshold change, and
      // QuorumLost when it ends. A quorum that stays the same publishes nothing.
      if (next.isQuorum && (!isQuorum || next.connectedMembers != connectedMembers || next.minConfirms != minConfirms)) next.quorum
      else if (isQuorum && !next.isQuorum) ToPublish(QuorumLost(chainId))
      else NoAction
    (next, action)
  }

  override def apply(event: BusEvent): (State, Action) = event match {
    // Publishes Quorum on every check while the quorum holds, whether or not anything changed.
    case CheckStatus => (this, query + (if (isQuorum) quorum else NoAction))
    // Existing connections are kept, and the query looks for the new members that are missing.
    case NewQuorumCandidates(_, `chainId`, newMembers, _) =>
      val next = new QuorumState(chainId, myNodeId, newMembers, connected)
      val (state, action) = changeTo(next)
      (state, next.query + action)
    // Only connections announcing this chain are added, but ConnectionLost removes a node whatever
    // its chain.
    case PeerConnection(nodeId, Capabilities(`chainId`)) => changeTo(new QuorumState(chainId, myNodeId, members, connected + nodeId))
    case ConnectionLost(nodeId) => changeTo(new QuorumState(chainId, myNodeId, members, connected - nodeId))
    case _ => (this, NoAction)
  }
}
