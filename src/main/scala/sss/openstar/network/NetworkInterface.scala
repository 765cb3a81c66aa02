/*
 * Runs a node's TCP connections inside one actor. Each accepted or dialled connection gets an id,
 * a bounded send queue and a kill switch. Its stream results come back to the actor as Frame and
 * Closed messages, so connections is only changed inside receive. A peer's first frame names it
 * and may publish PeerConnection. Later frames are decoded by message code and published as
 * IncomingMessage. ConnectionLost is published when a node's last connection closes.
 */
package sss.openstar.network

import java.net.InetSocketAddress

import akka.actor.Actor
import akka.stream.{KillSwitches, Materializer, OverflowStrategy, SharedKillSwitch}
import akka.stream.scaladsl.{Flow, Framing, Source, SourceQueueWithComplete, Tcp}
import akka.util.ByteString
import com.typesafe.config.Config
import sss.ancillary.Logging
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.eventbus.MessageInfo
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.network.NetworkInterface._
import sss.openstar.peers.Capabilities
import sss.openstar.peers.PeerManager.PeerConnection

import scala.concurrent.duration.FiniteDuration

object NetworkInterface {

  /**
   * The port is kept as text and converted with toInt at bind time, so a non-numeric value throws.
   */
  case class BindControllerSettings(controlAddress: String, controlPort: String)

  object BindControllerSettings {
    def apply(config: Config): BindControllerSettings =
      BindControllerSettings(config.getString("bind.controlAddress"), config.getString("bind.controlPort"))
  }

  case class Connect(address: InetSocketAddress)
  case class Send(msg: SerializedMessage, nodeIds: Set[UniqueNodeIdentifier])
  case class Disconnect(nodeId: UniqueNodeIdentifier)

  /**
   * Largest frame payload the framing accepts: 1 MiB.
   */
  private val maxFrameLength = 1024 * 1024
}

/**
 * TCP between peers: a connection's first frame is the chain id and node id of the side that
 * writes it, each later frame is chain id, message code and message; empty frames are heartbeats.
 */
class NetworkInterface(myNodeId: UniqueNodeIdentifier,
                       chainId: Byte,
                       bindSettings: BindControllerSettings,
                       heartbeatInterval: FiniteDuration,
                       heartbeatTimeoutWaitFactor: Int,
                       decoder: Byte => Option[MessageInfo])(implicit messageEventBus: MessageEventBus)
    extends Actor with Logging {

  /**
   * Tied to this actor's context, so its streams stop when the actor stops.
   */
  private implicit val materializer: Materializer = Materializer(context)

  /**
   * nodeId stays None until the peer's first frame arrives.
   */
  private case class Connection(queue: SourceQueueWithComplete[ByteString], killSwitch: SharedKillSwitch,
                                nodeId: Option[UniqueNodeIdentifier] = None)
  private case class Frame(connectionId: Int, bytes: ByteString)
  private case class Closed(connectionId: Int)

  /**
   * Ids start at 1 and are never reused, so a late Frame or Closed for a removed id finds nothing.
   */
  private var connections = Map[Int, Connection]()
  private var lastConnectionId = 0

  override def preStart(): Unit =
    // Each accepted connection arrives back at this actor as a Tcp.IncomingConnection.
    Tcp(context.system).bind(bindSettings.controlAddress, bindSettings.controlPort.toInt).runForeach(self ! _)

  /**
   * A node can have more than one live connection, for example when both sides dial each other.
   */
  private def peer(nodeId: UniqueNodeIdentifier) = connections.values.filter(_.nodeId.contains(nodeId))

  private def open(tcp: Flow[ByteString, ByteString, _]): Unit = {
    lastConnectionId += 1
    val id = lastConnectionId
    val killSwitch = KillSwitches.shared(s"connection-$id")
    // The queue holds 256 frames; when it is full, the oldest waiting frame is dropped.
    val (queue, outgoing) = Source.queue[ByteString](256, OverflowStrategy.dropHead).preMaterialize()
    connections += id -> Connection(queue, killSwitch)
    val framed = Framing.simpleFramingProtocol(maxFrameLength).join(tcp)
    val incoming =
      // Input that stays idle for interval times factor fails the stream; for example, 5 s times 3
      // gives 15 s. A factor of 0 or less turns the timeout off.
      if (heartbeatTimeoutWaitFactor > 0) framed.idleTimeout(heartbeatInterval * heartbeatTimeoutWaitFactor) else framed
    // The hello frame, a chain id byte followed by the node id bytes, goes out first. An empty
    // frame is sent after each idle interval, and received empty frames are filtered out. The kill
    // switch sits on both sides, so shutdown ends reading and writing. Completion or failure sends
    // Closed.
    outgoing
      .prepend(Source.single(ByteString(chainId) ++ ByteString(myNodeId)))
      .keepAlive(heartbeatInterval, () => ByteString.empty)
      .via(killSwitch.flow)
      .via(incoming)
      .via(killSwitch.flow)
      .filter(_.nonEmpty)
      .runForeach(self ! Frame(id, _))
      .onComplete(_ => self ! Closed(id))(context.dispatcher)
  }

  override def receive: Receive = {
    case incoming: Tcp.IncomingConnection => open(incoming.flow)

    case Connect(address) => open(Tcp(context.system).outgoingConnection(address))

    case Frame(id, bytes) => connections.get(id).foreach {
      // In the first frame, byte 0 is the peer's chain id and the rest is its node id.
      // PeerConnection is published only if no other connection to that node is already named.
      case connection @ Connection(_, _, None) =>
        val nodeId = bytes.drop(1).utf8String
        if (peer(nodeId).isEmpty) {
          log.info(s"$myNodeId connected to $nodeId")
          messageEventBus.publish(PeerConnection(nodeId, Capabilities(bytes(0))))
        }
        // The id is recorded after the check, so peer saw only the earlier connections.
        connections += id -> connection.copy(nodeId = Some(nodeId))
      case Connection(_, _, Some(nodeId)) =>
        // Byte 0 is the chain id, byte 1 the message code, and the rest the message body. A code
        // the decoder does not know is dropped.
        decoder(bytes(1)).foreach { info =>
          messageEventBus.publish(IncomingMessage(bytes(0), bytes(1), nodeId, info.fromBytes(bytes.drop(2).toArray)))
        }
    }

    case Closed(id) => connections.get(id).foreach { connection =>
      connections -= id
      // ConnectionLost is sent only when no other connection to that node remains.
      connection.nodeId.filter(peer(_).isEmpty).foreach { nodeId =>
        log.info(s"$myNodeId lost the connection to $nodeId")
        messageEventBus.publish(ConnectionLost(nodeId))
      }
    }

    case Send(msg, nodeIds) =>
      // Each named node gets the frame of chain id, message code and data on one of its
      // connections. Nodes with no connection are skipped.
      nodeIds.flatMap(peer(_).headOption).foreach(_.queue.offer(ByteString(msg.chainId, msg.msgCode) ++ ByteString(msg.data)))

    // Shuts down every connection to the node, and each one then reports Closed.
    case Disconnect(nodeId) => peer(nodeId).foreach(_.killSwitch.shutdown())
  }
}
