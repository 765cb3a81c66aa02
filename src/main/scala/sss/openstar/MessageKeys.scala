/*
 * Maps each one-byte message code to a reader that rebuilds its block message from a frame's
 * bytes. The fields are read in the order they were written.
 */
package sss.openstar

import sss.openstar.eventbus.MessageInfo

object MessageKeys {

  val FindLeader: Byte = 1
  val VoteLeader: Byte = 2
  val Leader: Byte = 3
  val Synchronized: Byte = 4

  object messages {
    private val all = Seq(
      MessageInfo(FindLeader, in => block.FindLeader(in.readLong, in.readLong, in.readLong, in.readInt, in.readUTF)),
      MessageInfo(VoteLeader, in => block.VoteLeader(in.readUTF)),
      MessageInfo(Leader, in => block.Leader(in.readUTF)),
      MessageInfo(Synchronized, in => block.Synchronized(in.readByte, in.readLong, in.readLong, in.readUTF))
    )

    /**
     * This is a linear search over four entries. An unknown code gives None, and the network then
     * drops that frame.
     */
    def find(code: Byte): Option[MessageInfo] = all.find(_.code == code)
  }
}
