/*
 * Checks QuorumState, which takes one event at a time through apply and returns a pair of the next
 * state and the actions to publish. Each test builds a state from a chain id, this node's id and a
 * member set. It then feeds CheckStatus, NewQuorumCandidates, PeerConnection or ConnectionLost
 * events, chaining apply so each event reaches the state produced by the previous one. Assertions
 * check isQuorum and the published Quorum, QuorumLost or peer-query actions.
 */
package sss.openstar.chains

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.DummySeedBytes
import sss.openstar.chains.QuorumMonitor.{CheckStatus, QuorumLost}
import sss.openstar.common.chains.Quorum
import sss.openstar.ledger.LedgerId
import sss.openstar.network.ConnectionLost
import sss.openstar.peers.PeerManager._
import sss.openstar.peers.Capabilities
import sss.openstar.quorumledger.QuorumLedger.NewQuorumCandidates
import sss.openstar.stateactor._

class QuorumStateSpec extends AnyFlatSpec with Matchers {

  private val chainId: Byte = 1
  private val otherNodeId = "test"
  /**
   * This node's own id; the member sets in published Quorum values leave it out, as the
   * single-member and multi-member tests expect.
   */
  private val myNodeId = "myNodeId"

  "QuorumMonitor" should "not quorum if no one in membership" in {
    // An empty member set yields no quorum and no actions at all, not even QuorumLost.
    val sut = new QuorumState(chainId, myNodeId, Set())
    sut(CheckStatus) match {
      case (newState: QuorumState, events) =>
        assert(!newState.isQuorum, "No candidates, should not have quorum")
        assert(events.isEmpty)
    }
  }

  it should "have a quorum if only this node is a member" in {
    val sut = new QuorumState(chainId, myNodeId, Set(myNodeId))
    sut(CheckStatus) match {
      case (newState: QuorumState, events) =>
        assert(newState.isQuorum, "Only us as candidate, should have quorum")
        // Being the only member counts as a quorum, published with an empty peer set and 0.
        assert(events === ToPublish(Quorum(chainId, Set(), 0)))
    }
  }

  it should "not have a quorum if only one other node is a member and not connected " in {

    val sut = new QuorumState(chainId, myNodeId, Set(myNodeId))
    val fakeTxId = DummySeedBytes(16)
    // Adding a member that is not connected drops the quorum: the expected actions are a query for
    // that peer's id, followed by a nested QuorumLost.
    sut(NewQuorumCandidates(fakeTxId, chainId,  Set(myNodeId, otherNodeId), LedgerId(1))) match {
      case (newState: QuorumState, events) =>
        assert(!newState.isQuorum)
        assert(events === ToPublish(

          AddQuery(IdQuery(Set(otherNodeId))),
          Some(ToPublish(QuorumLost(chainId))))
        )

    }
  }

  it should "indicate we are not in the quorum if we query when a member and member not connected" in {

    val (sut, events) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId)).apply(CheckStatus)

    // With a member that is not connected, CheckStatus only requests a peer query for that id.
    assert(events == ToPublish(AddQuery(IdQuery(Set(otherNodeId)))))

  }

  it should "produce correct correct quorum members in a many member scenario" in {

    val (sut, actions) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId,"third","fourth", "fifth"))
        .apply(PeerConnection(otherNodeId, Capabilities(chainId)))
        .apply(PeerConnection("third", Capabilities(chainId)))

    // Five members with two of the four others connected: the expected Quorum lists exactly those
    // two, with 2.
    assert(actions == ToPublish(Quorum(chainId, Set(otherNodeId, "third"), 2)))

  }

  it should "indicate we are in the quorum if quorum membership changes but we were already and still are in the quorum" in {

    val (sut, actions) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId, "thirdNode"))
        .apply(PeerConnection(otherNodeId, Capabilities(chainId)))
        .apply(PeerConnection("thirdNode", Capabilities(chainId)))

    // Three members with both others connected: the last action lists both, with the number 1.
    assert(actions.asSeq.last === ToPublish(Quorum(chainId, Set(otherNodeId, "thirdNode"), 1)))

  }

  it should "maintain a quorum if member gets disconnected" in {

    val (sut, actions) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId, "thirdNode"))
        .apply(PeerConnection(otherNodeId, Capabilities(chainId)))
        .apply(PeerConnection("thirdNode", Capabilities(chainId)))
        .apply(ConnectionLost(otherNodeId))

    // Losing one of two connected members keeps the quorum; only the remaining peer is listed,
    // still with 1.
    assert(actions.asSeq.last === ToPublish(Quorum(chainId, Set("thirdNode"), 1)))

  }

  it should "maintain a quorum if non member gets disconnected" in {

    val (sut, actions: Action) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId))
        .apply(PeerConnection(otherNodeId, Capabilities(chainId)))
        .apply(ConnectionLost(otherNodeId + "random"))

    assert(actions.asSeq.last == ToPublish(Quorum(chainId, Set(otherNodeId), 1)))

  }

  it should "indicate we have lost quorum if member gets disconnected" in {

    val (sut, actions: Action) =
      new QuorumState(chainId, myNodeId, Set(myNodeId, otherNodeId))
        .apply(PeerConnection(otherNodeId, Capabilities(chainId)))
        .apply(ConnectionLost(otherNodeId))

    // With two members, losing the only other one ends with QuorumLost.
    assert(actions.asSeq.last == ToPublish(QuorumLost(chainId)))

  }

}
