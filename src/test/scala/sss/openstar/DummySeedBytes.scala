/*
 * Fills a new array of size bytes from the shared scala.util.Random.
 */
package sss.openstar

import scala.util.Random

object DummySeedBytes {
  def apply(size: Int): Array[Byte] = {
    val bytes = new Array[Byte](size)
    Random.nextBytes(bytes)
    bytes
  }
}
