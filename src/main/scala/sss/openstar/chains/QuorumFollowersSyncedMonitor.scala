package sss.openstar.chains

import sss.openstar.{BusEvent, MessageKeys, UniqueNodeIdentifier}
import sss.openstar.block.Synchronized
import sss.openstar.chains.LeaderElectionActor.{LeaderLost, LocalLeader}
import sss.openstar.chains.QuorumFollowersSyncedMonitor._
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor.{Action, NoAction, State, ToDisconnect, ToPublish, ToSend}

/** Follows the sync of the leader's followers up to BlockChainReady; the node runs it in a StateActor. */
object QuorumFollowersSyncedMonitor {

  case class QuorumSync(nodeId: UniqueNodeIdentifier, height: Long, index: Long)
  case class SyncedQuorum(chainId: Byte, syncs: Seq[QuorumSync], minConfirms: Int) extends BusEvent
  case class BlockChainReady(chainId: Byte) extends BusEvent
}

/**
 * A follower reports its sync to the leader it learns of and is ready; the leader disconnects a
 * follower at another block id and publishes SyncedQuorum once minConfirms followers are synced.
 */
case class WaitForLeader(syncs: Map[UniqueNodeIdentifier, QuorumSync],
                         leader: Option[LocalLeader],
                         chainId: Byte,
                         myNodeId: UniqueNodeIdentifier) extends State {

  override def apply(event: BusEvent): (State, Action) = (event, leader) match {
    case (l @ LocalLeader(`chainId`, `myNodeId`, _, _, _, _), _) => (copy(Map.empty, Some(l)), NoAction)
    case (l @ LocalLeader(`chainId`, leaderId, height, index, _, _), _) =>
      (copy(Map.empty, Some(l)),
        ToSend(MessageKeys.Synchronized, Synchronized(chainId, height, index, myNodeId), Set(leaderId)) +
          ToPublish(BlockChainReady(chainId)))
    case (IncomingMessage(`chainId`, _, from, Synchronized(_, height, index, _)), Some(l)) if l.leader == myNodeId =>
      if (height != l.height || index != l.index) (this, ToDisconnect(from))
      else {
        val synced = syncs + (from -> QuorumSync(from, height, index))
        val action =
          if (syncs.size < l.minConfirms && synced.size >= l.minConfirms)
            ToPublish(SyncedQuorum(chainId, synced.values.toList, l.minConfirms))
          else NoAction
        (copy(syncs = synced), action)
      }
    case (SyncedQuorum(`chainId`, _, _), _) => (this, ToPublish(BlockChainReady(chainId)))
    case (LeaderLost(`chainId`, _), _) => (WaitForLeader(Map.empty, None, chainId, myNodeId), NoAction)
    case _ => (this, NoAction)
  }
}
