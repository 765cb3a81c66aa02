/*
 * Supplies the required decoder, resolving each message code byte through MessageKeys.messages.
 */
package sss.openstar

import sss.openstar.eventbus.MessageInfo
import sss.openstar.nodebuilder.RequireDecoder

trait DecoderFixture extends RequireDecoder {
  val decoder: Byte => Option[MessageInfo] = code => MessageKeys.messages.find(code)
}
