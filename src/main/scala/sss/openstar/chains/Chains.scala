/*
 * Gives the node's builders the id of its single global chain, 1.
 */
package sss.openstar.chains

object Chains {
  trait GlobalChainIdBuilder {
    val globalChainId: Byte = 1
  }
}
