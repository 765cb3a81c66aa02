/*
 * Tests the chain state machines by applying one event straight to a state and comparing the
 * actions it returns, with no actor and no bus. The cases cover a follower learning its leader, a
 * leader seeing its synced quorum, leader election from Leader messages, and quorum counting.
 */
package sss.openstar.chains

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.MessageKeys
import sss.openstar.block.{FindLeader, Leader, Synchronized}
import sss.openstar.chains.LeaderElectionActor._
import sss.openstar.chains.QuorumFollowersSyncedMonitor.{BlockChainReady, SyncedQuorum}
import sss.openstar.common.block.BlockId
import sss.openstar.common.chains.Quorum
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.peers.Capabilities
import sss.openstar.peers.PeerManager.PeerConnection
import sss.openstar.stateactor.{NoAction, ToPublish, ToSend}

class ChainStatesSpec extends AnyFlatSpec with Matchers {

  private val chainId: Byte = 1
  private val myNodeId = "myNodeId"
  private val leaderId = "leaderId"

  "A follower" should "report its sync to the leader it learns of and be ready" in {
    // The LocalLeader names another node, so the follower sends Synchronized carrying the same 8
    // and 3 to that node and then publishes BlockChainReady.
    val (_, actions) = WaitForLeader(Map.empty, None, chainId, myNodeId)(LocalLeader(chainId, leaderId, 8, 3, Seq.empty, 1))
    assert(actions.asSeq === Seq(
      ToSend(MessageKeys.Synchronized, Synchronized(chainId, 8, 3, myNodeId), Set(leaderId)),
      ToPublish(BlockChainReady(chainId))))
  }

  "A leader" should "be ready once its synced quorum is published" in {
    val (_, actions) = WaitForLeader(Map.empty, None, chainId, myNodeId)(SyncedQuorum(chainId, Seq.empty, 0))
    assert(actions.asSeq === Seq(ToPublish(BlockChainReady(chainId))))
  }

  "Leader election" should "know only a leader that names itself, and keep it while the quorum is published again" in {
    val quorum = Quorum(chainId, Set(leaderId, "other"), 1)
    val (finding, _) = WaitForQuorum(chainId, () => FindLeader(9, 5, 4, 5, myNodeId), () => BlockId(9, 5), myNodeId)(quorum)

    // A Leader message from other that names leaderId is ignored: the state stays FindingLeader
    // and there are no actions.
    val (notKnown, none) = finding(IncomingMessage(chainId, MessageKeys.Leader, "other", Leader(leaderId)))
    assert(notKnown.isInstanceOf[FindingLeader] && none.isEmpty)

    val (known, actions) = finding(IncomingMessage(chainId, MessageKeys.Leader, leaderId, Leader(leaderId)))
    // The 9 and 5 match the values WaitForQuorum was given.
    assert(actions.asSeq === Seq(ToPublish(LocalLeader(chainId, leaderId, 9, 5, Seq.empty, 1))))
    // Publishing the same quorum again gives back the identical state and NoAction.
    assert(known(quorum) === ((known, NoAction)))
  }

  "QuorumState" should "count only the peers of its chain" in {
    // The peer advertises Capabilities(2) while this chain is 1, so it is not counted and no
    // quorum forms.
    val (state, actions) = new QuorumState(chainId, myNodeId, Set(myNodeId, leaderId))(PeerConnection(leaderId, Capabilities(2)))
    assert(!state.asInstanceOf[QuorumState].isQuorum && actions.isEmpty)
  }
}
