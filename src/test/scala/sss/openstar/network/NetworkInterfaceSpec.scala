/*
 * Starts real NetworkInterface actors on loopback ports, with testActor subscribed to connection,
 * message and loss events. One test connects two interfaces and checks three things: both sides
 * see their peer, a serialized Leader arrives decoded, and Disconnect loses both sides. The other
 * test talks to an interface over a raw socket and expects it to drop the peer once heartbeats are
 * missed.
 */
package sss.openstar.network

import java.io.DataOutputStream
import java.net.{InetSocketAddress, ServerSocket, Socket}

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestKit
import org.scalatest.BeforeAndAfterAll
import org.scalatest.wordspec.AnyWordSpecLike
import sss.openstar.{BusEvent, MessageKeys}
import sss.openstar.block.Leader
import sss.openstar.network.MessageEventBus._
import sss.openstar.network.NetworkInterface._
import sss.openstar.peers.Capabilities
import sss.openstar.peers.PeerManager.PeerConnection

import scala.concurrent.duration._

class NetworkInterfaceSpec extends TestKit(ActorSystem("NetworkInterfaceSpec")) with AnyWordSpecLike with BeforeAndAfterAll {

  private implicit val messageEventBus: MessageEventBus = new MessageEventBus(system.eventStream)
  Seq[Class[_ <: BusEvent]](classOf[PeerConnection], classOf[IncomingMessage], classOf[ConnectionLost]).subscribe(testActor)

  private def start(nodeId: String, heartbeatTimeoutWaitFactor: Int) = {
    // Binding port 0 lets the OS pick a free port, which is closed again so that the interface can
    // bind it.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val ref = system.actorOf(Props(new NetworkInterface(nodeId, 1, BindControllerSettings("127.0.0.1", port.toString),
      200.millis, heartbeatTimeoutWaitFactor, MessageKeys.messages.find)))
    // The pause gives the interface time to bind before a connection is attempted.
    Thread.sleep(500)
    (ref, new InetSocketAddress("127.0.0.1", port))
  }

  "NetworkInterface" must {
    "name peers, deliver their messages and lose both sides of a connection it closes" in {
      val (a, _) = start("a", 0)
      val (_, bAddress) = start("b", 0)
      a ! Connect(bAddress)
      expectMsgAllOf(PeerConnection("b", Capabilities(1)), PeerConnection("a", Capabilities(1)))

      val leader = MessageKeys.messages.find(MessageKeys.Leader).get.toBytes(Leader("a"))
      a ! Send(SerializedMessage(1, MessageKeys.Leader, leader), Set("b"))
      expectMsg(IncomingMessage(1, MessageKeys.Leader, "a", Leader("a")))

      a ! Disconnect("b")
      expectMsgAllOf(ConnectionLost("b"), ConnectionLost("a"))
    }

    "drop a peer silent for longer than its heartbeats allow" in {
      val (_, address) = start("c", 2)
      val silent = new Socket(address.getHostString, address.getPort)
      // This is a length-prefixed frame of the byte 1 followed by the id silent, after which the
      // interface announces the peer silent with Capabilities(1).
      val hello = Array[Byte](1) ++ "silent".getBytes
      val out = new DataOutputStream(silent.getOutputStream)
      out.writeInt(hello.length)
      out.write(hello)
      out.flush()
      expectMsg(PeerConnection("silent", Capabilities(1)))
      // With 200ms heartbeats and a wait factor of 2, the loss is expected within two seconds.
      expectMsg(2.seconds, ConnectionLost("silent"))
      silent.close()
    }
  }

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)
}
