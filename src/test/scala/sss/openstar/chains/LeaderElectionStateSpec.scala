/*
 * Drives the leader-election state machine from a WaitForQuorum start through chains of quorum,
 * quorum-lost and incoming FindLeader or VoteLeader events, checking the ToSend and ToPublish
 * actions read back with asSeq. Each apply yields a pair of next state and actions, and the tests
 * chain those calls or match on the resulting state class. The local node's block id and
 * FindLeader are pinned by two fixed factory functions, so every expected message can be written
 * literally. One test checks only the ordering and deduplication of FindLeader values in a
 * SortedSet.
 */
package sss.openstar.chains

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.MessageKeys
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.chains.LeaderElectionActor._
import sss.openstar.chains.QuorumMonitor.QuorumLost
import sss.openstar.common.block.BlockId
import sss.openstar.common.chains.Quorum
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.block._
import sss.openstar.stateactor.{ToPublish, ToSend}

import scala.collection.SortedSet

class LeaderElectionStateSpec extends AnyFlatSpec with Matchers {

  /**
   * Implicit so any implicit Byte chain id needed in scope resolves to 1; the events below also
   * pass it explicitly.
   */
  implicit private val chainId: Byte = 1
  private val myNodeId = "myNodeId"

  private val betterNode = "betterNode"


  /**
   * Fixed BlockId(9, 5), which is why every expected LocalLeader carries 9 and 5.
   */
  def latestBlockId: GetLatestCommittedBlockId = () => BlockId(9, 5)
  /**
   * Returns a factory that always yields the same FindLeader, with 9, 5 and 4 fixed and only the
   * given index and node id varying.
   */
  def createFind(nId: UniqueNodeIdentifier, sigIndx: Int): MakeFindLeader =
    () => FindLeader(9, 5 , 4, sigIndx, nId)

  /**
   * Built with index 5, so the node's own FindLeader in every assertion is FindLeader(9, 5, 4, 5,
   * myNodeId); each test starts its chain from this same value.
   */
  val sut = WaitForQuorum(chainId, createFind(myNodeId, 5), latestBlockId, myNodeId)

  "LeaderActor" should "produce leader if no quorum candidates exist " in {
    // With no members and zero required confirms, the node publishes itself as LocalLeader with no
    // votes and a count of 0.
    var (_, a) = sut.apply(Quorum(chainId, Set(), 0))
    assert (a.asSeq.last == ToPublish(LocalLeader(chainId, myNodeId, 9, 5, Seq(), 0)))

  }

  it should "produce a leader (us) if another candidate with less credentials is connected" in {

      // The quorum needs 1 confirm, so the single vote from betterNode is enough to elect the
      // local node.
      var (_, a) = sut
        .apply(Quorum(chainId, Set(betterNode), 1))
        .apply(IncomingMessage(chainId, MessageKeys.VoteLeader, betterNode, VoteLeader(betterNode)))

      // The expected order is the FindLeader sent to betterNode when the quorum arrived, then the
      // LocalLeader holding the one vote and count 1, then the Leader announcement to the same
      // member.
      assert(a.asSeq === Seq(
        ToSend(MessageKeys.FindLeader, FindLeader(9, 5,4,5, myNodeId), Set(betterNode)),
        ToPublish(LocalLeader(chainId, myNodeId, 9, 5, Seq(VoteLeader(betterNode)), 1)),
        ToSend(MessageKeys.Leader, Leader(myNodeId), Set(betterNode)))
      )
  }

  it should " produce a leader (them) if another candidate with more credentials is connected" in {
    var (_, a) = sut
      .apply(Quorum(chainId, Set(betterNode), 1))
      .apply(IncomingMessage(chainId, MessageKeys.VoteLeader, betterNode, VoteLeader(betterNode)))

    assert(a.asSeq === Seq(
      ToSend(MessageKeys.FindLeader, FindLeader(9,5,4,5,myNodeId), Set(betterNode)),
      ToPublish(LocalLeader(chainId, myNodeId, 9, 5, Seq(VoteLeader(betterNode)), 1)),
      ToSend(MessageKeys.Leader, Leader(myNodeId), Set(betterNode)))
    )
  }

  it should "produce Leader Lost when Quorum is lost" in {
    // Losing quorum after the node has already become leader is expected to end in a LeaderLost
    // publish.
    var (_, a) = sut
      .apply(Quorum(chainId, Set(betterNode), 1))
      .apply(IncomingMessage(chainId, MessageKeys.VoteLeader, betterNode, VoteLeader(betterNode)))
      .apply(QuorumLost(chainId))

    assert(a.asSeq.last === ToPublish(LeaderLost(chainId, myNodeId)))
  }

  it should "produce FindLeader if Quorum is refound" in {

    var (s, _) = sut
      .apply(Quorum(chainId, Set(betterNode), 1))
      .apply(IncomingMessage(chainId, MessageKeys.VoteLeader, betterNode, VoteLeader(betterNode)))
      .apply(QuorumLost(chainId))

    // A new Quorum after QuorumLost restarts the election, so the node sends its FindLeader to the
    // member again.
    val (s2, a2) = s.apply(Quorum(chainId, Set(betterNode), 0))
    assert(a2.asSeq.contains(ToSend(MessageKeys.FindLeader, FindLeader(9,5,4,5,myNodeId), Set(betterNode))))

  }

  it should "handle FindLeader from a 'worse' node" in {
      // The remote FindLeader(9, 4, 4, 4) is compared with the local (9, 5, 4, 5); only the node's
      // own FindLeader to betterNode is asserted.
      var (_, a) = sut
        .apply(Quorum(chainId, Set(betterNode), 1))
        .apply(IncomingMessage(chainId, MessageKeys.FindLeader, betterNode, FindLeader(9,4,4,4, betterNode)))

      assert(a.asSeq.contains(ToSend(MessageKeys.FindLeader, FindLeader(9,5,4,5, myNodeId), Set(betterNode))))

  }

  it should "fire VoteLeader for remote from a slightly 'better' node" in {
    // The remote FindLeader(9, 5, 4, 3) differs from the local (9, 5, 4, 5) only in the fourth
    // value, and the expected result is a vote sent to betterNode after the node's own FindLeader.
    var (_, a) = sut
      .apply(Quorum(chainId,Set(betterNode), 1))
      .apply(IncomingMessage(chainId, MessageKeys.FindLeader, betterNode, FindLeader(9, 5,4,3, betterNode)))

    assert(a.asSeq === Seq(
      ToSend(MessageKeys.FindLeader, FindLeader(9,5,4,5,myNodeId), Set(betterNode)),
      ToSend(MessageKeys.VoteLeader, VoteLeader(myNodeId), Set(betterNode)))
    )

  }

  it should "correctly order FindLeaders" in {

    // Seven FindLeader values are added, two of them equal, so six remain; (2, 2, 1, 1) must sort
    // last, ahead of (1, 1, 2, 1) and (1, 1, 1, 2).
    var sortedSet = SortedSet(FindLeader(1, 1, 1, 1, myNodeId))
    sortedSet = sortedSet.union(Set(FindLeader(2, 1, 1, 1, myNodeId)))
    sortedSet = sortedSet.union(Set(FindLeader(1, 1, 2, 1, myNodeId)))
    sortedSet = sortedSet.union(Set(FindLeader(2, 2, 1, 1, myNodeId)))
    sortedSet = sortedSet.union(Set(FindLeader(1, 2, 1, 1, myNodeId)))
    sortedSet = sortedSet.union(Set(FindLeader(1, 2, 1, 1, myNodeId)))
    sortedSet = sortedSet.union(Set(FindLeader(1, 1, 1, 2, myNodeId)))

    assert(sortedSet.size == 6, "It should remove dups")
    assert(sortedSet.last == FindLeader(2, 2, 1, 1, myNodeId))

  }

  "A 6 member quorum" should "find a leader after 3 external votes" in {

    // Members are named member0 to member5, and the required confirms come from QuorumMonitor
    // rather than a literal.
    val quorumMembers = for( i <- 0  until 6) yield "member" + i

    val minConfirms = QuorumMonitor.calcMinConfirms(quorumMembers.size)

    sut
      .apply(Quorum(chainId, quorumMembers.toSet, minConfirms))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 5, 1, quorumMembers(0))))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(1))))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(2))))
        match {
          // A match with a single case fails the test with a MatchError if the state is not
          // FindingLeader.
          case (_:FindingLeader, actions) =>
            assert(actions.asSeq.contains(ToSend(MessageKeys.VoteLeader, VoteLeader(myNodeId), Set(quorumMembers(0)))))
        }

  }

  it should "not find a leader if quorum lost" in {

    val quorumMembers = for( i <- 0  until 6) yield "member" + i

    val minConfirms = QuorumMonitor.calcMinConfirms(quorumMembers.size)

    sut
      .apply(Quorum(chainId, quorumMembers.toSet, minConfirms))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 5, 1, quorumMembers(0))))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(1))))
      .apply(QuorumLost(chainId))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(2))))
        match {
          // Quorum is lost before member2's FindLeader, so the state must be back at
          // WaitForQuorum, with the node's FindLeader having gone to all six members.
          case (_:WaitForQuorum, actions) =>
            assert(actions.asSeq.contains(ToSend(MessageKeys.FindLeader, FindLeader(9, 5, 4, 5, myNodeId), quorumMembers.toSet)))
        }

  }

  it should "recover to find a leader if bigger quorum found again" in {

    val quorumMembers = for( i <- 0  until 6) yield "member" + i
    // Eight members, so the second quorum has its own confirm count from calcMinConfirms.
    val biggerQuorum = for( i <- 0  until 8) yield "member" + i

    val minConfirms = QuorumMonitor.calcMinConfirms(quorumMembers.size)

    sut
      .apply(Quorum(chainId, quorumMembers.toSet, minConfirms))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 5, 1, quorumMembers(0))))
      .apply(QuorumLost(chainId))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(1))))
      .apply(Quorum(chainId, biggerQuorum.toSet,
        QuorumMonitor.calcMinConfirms(biggerQuorum.size)))
      .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(2))))
    match {
        // x is the FindingLeader state on its own, so the actions checked further down come only
        // from the events applied to x.
        case (x: FindingLeader, actions) =>

          // This is true because FindLeader 4 ordered before FindLeader 5 above.
          assert(!actions.asSeq.contains(ToSend(MessageKeys.VoteLeader, VoteLeader(myNodeId), Set(quorumMembers(0)))))

          x
            .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(0))))
            .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 4, 1, quorumMembers(1)))) match {
              // Repeated (9, 5, 4, 1) messages from member0 and member1 are expected to produce no
              // actions at all.
              case (shouldBeStillFindLeader:FindingLeader, actions) =>

                assert(actions.asSeq.isEmpty) // Still have to find leader from FindLeader5

                shouldBeStillFindLeader
                  .apply( IncomingMessage(chainId, MessageKeys.FindLeader, quorumMembers(0), FindLeader(9, 5, 5, 1, quorumMembers(3)))) match {
                  // Only a FindLeader with 5 in its third value, here from member3, is expected to
                  // make the node vote for that member.
                  case (_, actionsLeaderFound) =>
                    assert(actionsLeaderFound.asSeq.contains(ToSend(MessageKeys.VoteLeader, VoteLeader(myNodeId), Set(quorumMembers(3)))))
                }

            }

      }

  }

  it should "become leader if it gets the votes" in {

    val quorumMembers = for( i <- 0  until 6) yield "member" + i

    // The three required confirms are passed as a literal; six members each vote with their own id
    // in the VoteLeader.
    sut.apply(Quorum(chainId, quorumMembers.toSet, 3))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(0), VoteLeader(quorumMembers(0))))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(1), VoteLeader(quorumMembers(1))))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(2), VoteLeader(quorumMembers(2))))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(3), VoteLeader(quorumMembers(3))))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(4), VoteLeader(quorumMembers(4))))
      .apply( IncomingMessage(chainId, MessageKeys.VoteLeader, quorumMembers(5), VoteLeader(quorumMembers(5)))) match {
        // The chain must end in the LeaderKnown state, otherwise the match throws and the test
        // fails.
        case (_:LeaderKnown, _) =>
      }
  }

}
