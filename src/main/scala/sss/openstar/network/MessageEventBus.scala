/*
 * Wraps Akka's event stream so that only BusEvents are published, and subscribes actors by event
 * class. The stream also delivers subclasses, so subscribing to a trait covers every event that
 * extends it.
 */
package sss.openstar.network

import akka.actor.ActorRef
import akka.event.EventStream
import sss.openstar.{BusEvent, UniqueNodeIdentifier}

/** Publishes events to the actors subscribed to their classes. */
class MessageEventBus(eventStream: EventStream) {
  def publish(event: BusEvent): Unit = eventStream.publish(event)
  def subscribe(eventClass: Class[_ <: BusEvent], subscriber: ActorRef): Unit = eventStream.subscribe(subscriber, eventClass)
}

object MessageEventBus {

  case class IncomingMessage(chainId: Byte, msgCode: Byte, fromNodeId: UniqueNodeIdentifier, msg: Any) extends BusEvent

  /**
   * Subscribes one actor to a list of event classes in a single call, through the implicit bus.
   */
  implicit class EventSubscriptionsClassOps(val eventClasses: Seq[Class[_ <: BusEvent]]) extends AnyVal {
    def subscribe(subscriber: ActorRef)(implicit messageEventBus: MessageEventBus): Unit =
      eventClasses.foreach(messageEventBus.subscribe(_, subscriber))
  }
}
