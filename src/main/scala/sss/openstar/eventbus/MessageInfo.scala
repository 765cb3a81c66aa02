package sss.openstar.eventbus

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

/** How the message sent under code is read from, and written to, the bytes of a frame. */
case class MessageInfo(code: Byte, read: DataInputStream => Any) {

  def fromBytes(bytes: Array[Byte]): Any = read(new DataInputStream(new ByteArrayInputStream(bytes)))

  def toBytes(msg: Product): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val out = new DataOutputStream(bytes)
    msg.productIterator.foreach {
      case b: Byte => out.writeByte(b)
      case i: Int => out.writeInt(i)
      case l: Long => out.writeLong(l)
      case s: String => out.writeUTF(s)
    }
    bytes.toByteArray
  }
}
