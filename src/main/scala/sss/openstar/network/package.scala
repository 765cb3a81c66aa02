package sss.openstar

package object network {

  /** Sends the message to the named peers. */
  type NetSend = (SerializedMessage, Set[UniqueNodeIdentifier]) => Unit

  case class SerializedMessage(chainId: Byte, msgCode: Byte, data: Array[Byte])

  case class ConnectionLost(nodeId: UniqueNodeIdentifier) extends BusEvent
}
