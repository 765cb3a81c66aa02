package sss.openstar.ledger

case class LedgerId(id: Byte)

/** What sends a transaction to a ledger; no job here sends one. */
trait SendTx
