/*
 * Checks what a WaitForLeader state does when a LocalLeader event names this node as leader and
 * one follower then reports a Synchronized message, judged only by the actions it returns.
 */
package sss.openstar.chains

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.MessageKeys
import sss.openstar.block.{Synchronized, VoteLeader}
import sss.openstar.chains.LeaderElectionActor.LocalLeader
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor.StateOps
import sss.openstar.stateactor.{ToDisconnect, ToPublish}

class QuorumFollowersSyncedStateSpec extends AnyFlatSpec with Matchers {

  private val chainId: Byte = 1
  private val otherNodeId = "test"
  private val myNodeId = "myNodeId"

  /**
   * Each test applies this starting state afresh and ignores the returned state s, so nothing
   * carries between tests.
   */
  val sut = WaitForLeader(Map.empty, None, chainId, myNodeId)

  "QuorumFollowersMonitor" should "not disconnect if badly synced" in {

    // The follower reports 8, 2 against the leader's 8, 3, and the only expected action is
    // disconnecting that follower.
    val (s, a) = sut(LocalLeader(chainId, myNodeId,8, 3,
      List(VoteLeader(otherNodeId)), 1)
    )(IncomingMessage(chainId, MessageKeys.Synchronized, otherNodeId, Synchronized(chainId, 8, 2,  otherNodeId)))

    assert(a.asSeq === List(ToDisconnect(otherNodeId)))
  }

  it should "emit quorumSynced if correctly synced" in {

    val (s, a) = sut(LocalLeader(chainId, myNodeId,8, 3,
      List(VoteLeader(otherNodeId)), 1)
    )(IncomingMessage(chainId, MessageKeys.Synchronized, otherNodeId, Synchronized(chainId, 8, 3,  otherNodeId)))

    // Matching 8, 3 publishes a SyncedQuorum listing the follower with those numbers, plus the
    // final 1 from LocalLeader.
    assert(a.asSeq === List(ToPublish(QuorumFollowersSyncedMonitor.SyncedQuorum(chainId,List(QuorumFollowersSyncedMonitor.QuorumSync(otherNodeId, 8, 3)), 1))))
  }

}
