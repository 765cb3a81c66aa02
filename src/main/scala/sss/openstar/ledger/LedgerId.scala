/*
 * Names a ledger by a single byte id.
 */
package sss.openstar.ledger

case class LedgerId(id: Byte)
