package sss.openstar.stateactor

import akka.actor.Actor
import sss.ancillary.Logging
import sss.openstar.{BusEvent, UniqueNodeIdentifier}
import sss.openstar.eventbus.MessageInfo
import sss.openstar.network.MessageEventBus._
import sss.openstar.network.{MessageEventBus, NetSend, SerializedMessage}

/** Holds a state, feeds it the bus events it subscribes to and carries out the actions. */
class StateActor(chainId: Byte,
                 initial: State,
                 subscriptions: Seq[Class[_ <: BusEvent]],
                 messages: Byte => Option[MessageInfo],
                 netSend: NetSend,
                 disconnect: UniqueNodeIdentifier => Unit)(implicit messageEventBus: MessageEventBus)
    extends Actor with Logging {

  private var state = initial
  private var lastPublished: Any = None

  override def preStart(): Unit = subscriptions.subscribe(self)

  override def receive: Receive = {
    case event: BusEvent =>
      val (next, actions) = state(event)
      // What a state publishes again, unchanged, on a timer is not logged again.
      val changed = next ne state
      state = next
      actions.asSeq.foreach {
        case ToPublish(e, _) =>
          if (changed || e != lastPublished) log.info(s"${self.path.root.address.system} publishes $e")
          lastPublished = e
          messageEventBus.publish(e)
        case ToSend(code, msg, nodeIds, _) =>
          messages(code).foreach(info => netSend(SerializedMessage(chainId, code, info.toBytes(msg)), nodeIds))
        case ToDisconnect(nodeId, _) => disconnect(nodeId)
        case NoAction =>
      }
  }
}
