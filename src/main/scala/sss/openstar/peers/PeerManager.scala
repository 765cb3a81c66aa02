/*
 * Turns AddQuery events from the bus into Connect requests to the network actor. Only queried
 * peers that have a configured address are dialled, and ids without one are skipped. Capabilities
 * carries the chain id a peer announced in its first frame.
 */
package sss.openstar.peers

import java.net.InetSocketAddress

import akka.actor.{Actor, ActorRef}
import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.network.MessageEventBus
import sss.openstar.network.MessageEventBus.EventSubscriptionsClassOps
import sss.openstar.network.NetworkInterface.Connect
import sss.openstar.peers.PeerManager._

case class Capabilities(chainId: Byte)

object PeerManager {
  case class PeerConnection(nodeId: UniqueNodeIdentifier, capabilities: Capabilities) extends BusEvent
  case class IdQuery(ids: Set[UniqueNodeIdentifier])
  case class AddQuery(query: IdQuery) extends BusEvent
}

/** Answers a query for peers by connecting to the configured addresses of those peers. */
class PeerManager(addresses: Map[UniqueNodeIdentifier, InetSocketAddress], network: ActorRef)
                 (implicit messageEventBus: MessageEventBus) extends Actor {

  /**
   * Subscribes on start, so queries published before then never reach this actor.
   */
  override def preStart(): Unit = Seq(classOf[AddQuery]).subscribe(self)

  override def receive: Receive = {
    case AddQuery(IdQuery(ids)) => ids.flatMap(addresses.get).foreach(network ! Connect(_))
  }
}
