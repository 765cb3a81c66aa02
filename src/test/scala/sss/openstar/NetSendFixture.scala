/*
 * Captures outgoing network traffic for tests: each sent message is decoded, added to a shared
 * atomic list and published on the event bus as TestIncoming.
 */
package sss.openstar

import java.util.concurrent.atomic.AtomicReference

import sss.ancillary.Logging
import sss.openstar.network.{NetSend, SerializedMessage}
import sss.openstar.nodebuilder.{RequireDecoder, RequireMessageEventBus}

case class TestIncoming(msg: Any) extends BusEvent

trait NetSendFixture { this: RequireDecoder with RequireMessageEventBus with Logging =>

  val receivedNetworkMessages = new AtomicReference(Seq[Any]())

  // Decodes each outgoing message, records it and republishes it on the bus instead of sending it
  val netSend: NetSend = (p: SerializedMessage, _: Set[String]) =>
    decoder(p.msgCode) match {
      // An unknown message code is only logged, so that message is neither recorded nor published.
      case None =>
        log.warn(s"No decoding info found for ${p.msgCode}")
      case Some(info) =>
        val msg = info.fromBytes(p.data)
        // getAndUpdate applies the append atomically, so concurrent sends each keep their message.
        receivedNetworkMessages.getAndUpdate(msgs => msgs :+ msg)
        messageEventBus publish TestIncoming(msg)
    }

}
