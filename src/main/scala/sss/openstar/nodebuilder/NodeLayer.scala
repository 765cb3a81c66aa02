/*
 * Builds one node from the config section named by its node id and starts it. StartNode runs the
 * schema migration, then startNodeLayer. startNodeLayer creates the quorum, election and
 * follower-sync state actors, then the network and peer manager, a periodic status check and the
 * update monitor. The state actors reach each other only through the bus: connection events feed
 * the quorum monitor, Quorum feeds the election, and LocalLeader feeds the sync monitor. Sends and
 * disconnects from every state go to the single network actor.
 */
package sss.openstar.nodebuilder

import java.net.InetSocketAddress
import java.nio.file.Path

import akka.actor.{ActorRef, ActorSystem, Props}
import com.typesafe.config.Config
import sss.ancillary.Logging
import sss.db.Db
import sss.openstar.{BusEvent, MessageKeys}
import sss.openstar.block.FindLeader
import sss.openstar.chains.Chains.GlobalChainIdBuilder
import sss.openstar.chains.LeaderElectionActor.{LeaderLost, LocalLeader, WaitForQuorum}
import sss.openstar.chains.QuorumFollowersSyncedMonitor.SyncedQuorum
import sss.openstar.chains.QuorumMonitor.{CheckStatus, QuorumLost}
import sss.openstar.chains.{QuorumState, WaitForLeader}
import sss.openstar.common.block.BlockId
import sss.openstar.common.builders.{ActorSystemBuilder, ConfigBuilder, RootActorContextBuilder}
import sss.openstar.common.chains.Quorum
import sss.openstar.db.Builder.RequireDb
import sss.openstar.eventbus.MessageInfo
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.network.NetworkInterface.{BindControllerSettings, Disconnect, Send}
import sss.openstar.network.{ConnectionLost, NetSend, NetworkInterface}
import sss.openstar.peers.PeerManager
import sss.openstar.peers.PeerManager.PeerConnection
import sss.openstar.quorumledger.QuorumLedger.NewQuorumCandidates
import sss.openstar.stateactor.{State, StateActor}
import sss.openstar.systemledger.SystemService
import sss.openstar.systemupdates.SystemUpdateMonitorActor.CheckForUpdates
import sss.openstar.systemupdates.{AutoUpdateConfig, DownloadUpdate, SystemUpdateMonitorActor, SystemUpdateTracker}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}
import scala.jdk.CollectionConverters._

/**
 * A node of one chain, built from its section of the config: the db, the bus, the network and peer
 * manager, the quorum, leader and sync monitors and the system update monitor.
 */
trait NodeLayer extends ConfigBuilder
  with ActorSystemBuilder
  with RootActorContextBuilder
  with MessageEventBusBuilder
  with RequireDecoder
  with RequireDb
  with GlobalChainIdBuilder
  with GlobalTableNameTagBuilder
  with BlockHeightToTableBuilder
  with BlockFactoriesAndMerklePersisterBuilder
  with NodeIdentityBuilder
  with SendTxBuilder
  with AutoUpdateConfig
  with Logging {

  /**
   * Decodes the four block messages by their code.
   */
  override def decoder: Byte => Option[MessageInfo] = MessageKeys.messages.find
  /**
   * Every setting is read under the node id's own section, so node a reads a.db.url.
   */
  lazy val prefixedConf: Config = config.getConfig(nodeIdTag.nodeId)
  lazy val bindSettings: BindControllerSettings = BindControllerSettings(prefixedConf)
  val phrase: Option[String] = None
  val heartbeatInterval: FiniteDuration = 5.seconds
  val heartbeatTimeoutWaitFactor: Int = 3

  /**
   * The actor system takes the node's name instead of the builder's fixed name.
   */
  override lazy val actorSystem: ActorSystem = ActorSystem(nodeIdTag.nodeId)
  implicit lazy val db: Db = Db(prefixedConf.getString("db.url"))
  lazy val cpuOnlyEc: ExecutionContext = actorSystem.dispatcher

  override lazy val rootAutoUpdateFolder: Path = Path.of(prefixedConf.getString("autoUpdateFolder"))
  override lazy val rootTargetFolder: Path = Path.of("updates")
  lazy val systemUpdateTracker = new SystemUpdateTracker(DownloadUpdate, folderContainingAutoUpdates, "downloads")
  override lazy val markUpdateComplete: MarkUpdateComplete = () => systemUpdateTracker.setLastCompleted()

  /**
   * Tags the partitioned tables with the global chain id.
   */
  def migrateSqlSchema(): Unit = migrateSqlSchema(globalTableNameTag)

  /** No job stores blocks: the latest committed block is the empty chain's. */
  val latestBlockId: () => BlockId = () => BlockId(0, 0)

  /**
   * Lazy, so the network actor exists only once something first refers to it.
   */
  private lazy val network: ActorRef = actorSystem.actorOf(Props(new NetworkInterface(nodeIdTag.nodeId, globalChainId,
    bindSettings, heartbeatInterval, heartbeatTimeoutWaitFactor, decoder)), "network")

  private def runState(state: State, subscriptions: Class[_ <: BusEvent]*): ActorRef = {
    // The closures read network only when a state sends or disconnects, so runState does not
    // create the network actor.
    val netSend: NetSend = (msg, nodeIds) => network ! Send(msg, nodeIds)
    actorSystem.actorOf(Props(new StateActor(globalChainId, state, subscriptions, decoder, netSend, network ! Disconnect(_))))
  }

  def startNodeLayer(): Unit = {
    val myNodeId = nodeIdTag.nodeId
    val members = prefixedConf.getStringList("chain.members").asScala.toSet
    // peers maps each node id to host:port. An entry without exactly one colon fails the pattern
    // and throws.
    val peers = prefixedConf.getConfig("peers").root.unwrapped.asScala.map { case (nodeId, address) =>
      val Array(host, port) = address.toString.split(':')
      nodeId -> new InetSocketAddress(host, port.toInt)
    }.toMap

    // Only the quorum monitor's reference is kept, so that CheckStatus can be scheduled to it.
    val quorumMonitor = runState(new QuorumState(globalChainId, myNodeId, members),
      classOf[PeerConnection], classOf[ConnectionLost], classOf[NewQuorumCandidates])
    // Every bid carries the latest block's height and index, with txIndex 0 and sigIndex 0, so
    // bids that are otherwise equal are ordered by node id.
    runState(WaitForQuorum(globalChainId, () => {
      val blockId = latestBlockId()
      FindLeader(blockId.height, blockId.index, 0, 0, myNodeId)
    }, latestBlockId, myNodeId), classOf[Quorum], classOf[QuorumLost], classOf[IncomingMessage])
    runState(WaitForLeader(Map.empty, None, globalChainId, myNodeId),
      classOf[LocalLeader], classOf[LeaderLost], classOf[SyncedQuorum], classOf[IncomingMessage])
    // The network starts after the monitors that its events go to.
    val networkRef = network
    actorSystem.actorOf(Props(new PeerManager(peers, networkRef)))
    // The first check comes after 1 s, then 5 s after each one ends.
    actorSystem.scheduler.scheduleWithFixedDelay(1.second, 5.seconds, quorumMonitor, CheckStatus)(cpuOnlyEc)

    SystemUpdateMonitorActor(Props(new SystemUpdateMonitorActor(systemUpdateTracker, () => latestBlockId().height,
      () => members, new SystemService(db), 10.minutes)(messageEventBus, sendTx, nodeIdentity, db))) ! CheckForUpdates
    log.info(s"$myNodeId listens on ${bindSettings.controlAddress}:${bindSettings.controlPort} for chain $globalChainId")
  }

  /**
   * Waits up to 10 s for the actor system to stop; Await.ready throws a TimeoutException if it
   * takes longer.
   */
  def nodeLayerShutdown(): Unit = Await.ready(actorSystem.terminate(), 10.seconds)
}
