/*
 * Height and index of a committed block; (0, 0) is the empty chain's.
 */
package sss.openstar.common.block

case class BlockId(height: Long, index: Long)
