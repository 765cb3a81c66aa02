/*
 * Starts two nodes, bob and alice, on separate local ports, each subscribed to peer connection,
 * synced quorum and chain-ready events. It waits until both nodes report BlockChainReady, and
 * shuts both down afterwards.
 */
package sss.openstar.smoke

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.time.{Millis, Minutes, Span}
import sss.openstar.chains.QuorumFollowersSyncedMonitor.{BlockChainReady, SyncedQuorum}
import sss.openstar.peers.PeerManager.PeerConnection

import scala.concurrent.duration._

class NodeLayerSmokeSpec extends AnyFlatSpec with ScalaFutures {

  /**
   * futureValue waits up to one scaled minute, polling every 20 ms.
   */
  implicit override val patienceConfig: PatienceConfig =
    PatienceConfig(timeout = scaled(Span(1, Minutes)), interval = scaled(Span(20, Millis)))

  "Alice and Bob" should "find each other and start the chain" in {

    val maxWaitTime = 30.seconds

    val subs = List(
      classOf[PeerConnection],
      classOf[SyncedQuorum],
      classOf[BlockChainReady]
    )

    val bob = new Node("bob_test", 7072, subs, maxWaitTime)
    val alice = new Node("alice_test", 7073, subs, maxWaitTime)

    // Both schemas are migrated before either node layer starts.
    bob.migrateSqlSchema()
    alice.migrateSqlSchema()

    bob.startNodeLayer()
    alice.startNodeLayer()

    try {
      // Blocks until each node's future completes, then checks the collected events.
      val seqAlice = alice.future.futureValue
      val seqBob = bob.future.futureValue

      assert(seqBob.exists(_.isInstanceOf[BlockChainReady]))
      assert(seqAlice.exists(_.isInstanceOf[BlockChainReady]))
    } finally {
      // Runs even when waiting or an assertion fails, so neither node keeps running.
      bob.nodeLayerShutdown()
      alice.nodeLayerShutdown()
    }
  }

}
