package sss.openstar

/** Every event that goes on the node's MessageEventBus. */
trait BusEvent
