/*
 * Wraps hash bytes so that equality and hashing compare their content rather than array identity.
 * toString prints the bytes as lowercase hex, two digits for each byte.
 */
package sss.openstar.hash

import java.util.Arrays

/** 32 bytes of a hash, equal by content. */
class Digest32(val value: Array[Byte]) {
  override def equals(other: Any): Boolean = other match {
    case d: Digest32 => Arrays.equals(value, d.value)
    case _ => false
  }
  override def hashCode: Int = Arrays.hashCode(value)
  override def toString: String = value.map("%02x".format(_)).mkString
}

object Digest32 {
  def apply(value: Array[Byte]): Digest32 = new Digest32(value)
}
