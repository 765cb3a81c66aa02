package sss.openstar.ledger

/** What sends a transaction to a ledger; no job here sends one. */
trait SendTx
