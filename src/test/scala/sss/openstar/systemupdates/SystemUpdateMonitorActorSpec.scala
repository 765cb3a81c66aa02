/*
 * Tests the system update monitor actor against a migrated database and an HTTP server on
 * loopback. Each test builds a fixture whose actor copies every message it receives to a probe, so
 * assertions follow the message flow: the check request, the tracker's replies and the proposal
 * lookups. The happy path inserts a proposal, expects it to be noted, downloaded and prepared,
 * marks it complete, and then expects a second check to report completion. The other test checks
 * that a proposal with another identifier ends at NoUpdates and None.
 */
package sss.openstar.systemupdates

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpEntity, HttpResponse}
import akka.testkit.{ImplicitSender, TestKit, TestProbe}
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.DecoderFixture
import sss.openstar.account.NodeIdentityManagerFixture

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.chains.Chains.GlobalChainIdBuilder
import sss.openstar.common.builders._
import sss.openstar.db.DbWithMigrationFixture
import sss.openstar.hash.Digest32
import sss.openstar.nodebuilder._
import sss.openstar.schemamigration.SqlSchemaNames
import sss.openstar.systemledger.{SystemService, SystemServiceTestHelper}
import sss.openstar.systemupdates.SystemUpdateMonitorActor.CheckForUpdates
import sss.openstar.systemupdates.SystemUpdateTracker.CompletedProposal

import java.nio.file.Path
import java.security.MessageDigest
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Members that build the tracker, probe and actor are lazy, so each is created on first use inside
 * the test body.
 */
abstract class SystemUpdateMonitorActorFixture(implicit
    val db: Db
) extends MessageEventBusBuilder
    with DecoderFixture
    with SendTxBuilder
    with NodeIdentityManagerFixture
    with NodeIdentityBuilder
    with GlobalChainIdBuilder
    with AutoUpdateConfig
    with ActorSystemBuilder
    with RootActorContextBuilder
    with CpuBoundExecutionContextFixture {

  /**
   * Block height is held at 1, while the proposal below asks for 9999.
   */
  val currentBlockHeight: () => Long = () => 1

  val systemService = new SystemService(db)

  lazy val updateDownloadFolder: String = "."

  override val rootAutoUpdateFolder: Path = Path.of(".")
  override val rootTargetFolder: Path = Path.of(".")

  val systemLedgerOwners: () => Set[UniqueNodeIdentifier] = () => Set()
  lazy val systemUpdateTracker = new SystemUpdateTracker(
    DownloadUpdate,
    folderContainingAutoUpdates,
    updateDownloadFolder
  )

  /**
   * The result is awaited with futureValue in the happy path, so the later check sees the
   * completion already recorded.
   */
  override lazy val markUpdateComplete: MarkUpdateComplete = { () =>
    systemUpdateTracker.setLastCompleted()
  }

  val proposingNodeId = "sdfsdfsdfszzxzc"
  val requiredFromBlockHeight: Long = 9999
  val updatePreparationComplete = false
  // The update is served from a server that the test starts on loopback.
  val servedBytes: Array[Byte] = "update assembly".getBytes
  /**
   * Port 0 lets the OS pick a free port. The handler answers every request with servedBytes
   * whatever the path, so the file name in the URL is never checked. Construction blocks for up to
   * 10 seconds while binding and throws if binding fails.
   */
  val realUrl = {
    val binding = Http()(actorSystem).newServerAt("127.0.0.1", 0).bindSync(_ => HttpResponse(entity = HttpEntity(servedBytes)))
    s"http://127.0.0.1:${Await.result(binding, 10.seconds).localAddress.getPort}/update-assembly.zip"
  }
  /**
   * The checksum is taken over exactly the bytes the server returns, so a downloaded file matches
   * the proposal.
   */
  val byteAry: Array[Byte] = MessageDigest.getInstance("SHA-256").digest(servedBytes)
  val actualChecksum: Digest32 = new Digest32(byteAry)

  val uniqueProposal = "V1"
  val newProposal = SystemService.UpdateProposal(
    proposingNodeId,
    uniqueProposal,
    realUrl,
    actualChecksum,
    requiredFromBlockHeight,
    updatePreparationComplete
  )

  /**
   * Built on the fixture's actorSystem, not the TestKit system.
   */
  lazy val probe = TestProbe()(actorSystem)

  def deleteAllUpdates(): Unit = {
    db.executeSql(
      s"TRUNCATE TABLE ${SqlSchemaNames.TableNames.systemUpdateTableName};"
    )
      .dbRunSyncGet
  }

  /**
   * Being a lazy val, both sends in the happy path reach the same actor instance.
   */
  lazy val startSystemUpdateMonitorActor: ActorRef =
    SystemUpdateMonitorActor(
      Props(
        new SystemUpdateMonitorActor(
          systemUpdateTracker,
          currentBlockHeight,
          systemLedgerOwners,
          systemService,
          1000.minutes
        )( messageEventBus, sendTx, nodeIdentity, db) {
          // Every message is copied to the probe before normal handling
          override def receive: Receive = { case m =>
            // Forwarding before super.receive keeps the probe's message order equal to the order
            // the actor handles them.
            probe.testActor ! m
            super.receive(m)
          }
        }
      )
    )
}

class SystemUpdateMonitorActorSpec
    extends TestKit(ActorSystem("SystemUpdateMonitorActorSpec"))
    with ImplicitSender
    with AnyWordSpecLike
    with Matchers
    with ScalaFutures
    with DbWithMigrationFixture {

  "SystemUpdateMonitorActor" must {
    "succeed on happy path" in new SystemUpdateMonitorActorFixture {

      try {
        SystemServiceTestHelper.Ops(systemService).insertUpdateProposal(newProposal)

        startSystemUpdateMonitorActor.!(CheckForUpdates)

        // expectMsgAllOf accepts these three messages in any order.
        probe.expectMsgAllOf(
          SystemUpdateMonitorActor.CheckForUpdates,
          SystemUpdateTracker.NoUpdates,
          Some(newProposal)
        )

        // Download and preparation get up to 100 seconds in all.
        probe.expectMsgAllConformingOf(
          100 seconds,
          classOf[SystemUpdateTracker.NotedProposal],
          classOf[SystemUpdateTracker.DownloadedProposal],
          classOf[SystemUpdateTracker.PreparedForProposal]
        )

        probe.expectNoMessage()

        markUpdateComplete().futureValue

        startSystemUpdateMonitorActor.!(
          SystemUpdateMonitorActor.CheckForUpdates
        )
        // The second check goes to the same actor after completion was recorded.
        probe
          .expectMsgAllOf(SystemUpdateMonitorActor.CheckForUpdates)
        probe.expectMsgClass(classOf[CompletedProposal])
        probe.expectMsg(None)

        probe.expectNoMessage()

      } finally {
        // Cleanup runs even when an assertion fails: downloads, then the update table, then stored
        // proposals, so the next test starts empty.
        systemUpdateTracker.deleteDownloads(newProposal.uniqueUpdateIdentifier)
        deleteAllUpdates()
        SystemServiceTestHelper.Ops(systemService).deleteExistingProposals()
      }
    }

    "don't download already supported proposals" in new SystemUpdateMonitorActorFixture {
      val proposal = newProposal.copy(uniqueUpdateIdentifier = "alphaera")
      SystemServiceTestHelper.Ops(systemService).insertUpdateProposal(proposal)
      // Confirms the proposal is stored before the actor starts.
      systemService.listProposals().futureValue shouldEqual List(proposal)

      startSystemUpdateMonitorActor.!(CheckForUpdates)

      // expectMsg checks strict order, unlike expectMsgAllOf in the happy path.
      probe.expectMsg(SystemUpdateMonitorActor.CheckForUpdates)

      probe.expectMsg(SystemUpdateTracker.NoUpdates)

      probe.expectMsg(None)
      probe.expectNoMessage()

    }

  }

  /**
   * The TestKit system is shut down even if super.afterAll throws.
   */
  override def afterAll(): Unit = {
    try super.afterAll()
    finally {
      TestKit.shutdownActorSystem(system)
    }
  }

}
