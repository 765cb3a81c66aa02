/*
 * The actions a state returns: publish to the bus, send to peers, disconnect a peer, or nothing.
 * They are linked into an immutable chain that + extends and asSeq flattens.
 */
package sss.openstar.stateactor

import sss.openstar.{BusEvent, UniqueNodeIdentifier}

/** Actions form a chain through next; NoAction drops out of any chain. */
sealed trait Action {
  def next: Option[Action]
  protected def withNext(next: Option[Action]): Action

  def +(other: Action): Action =
    // Appends other at the end by rebuilding each link, so A + B + C gives A then B then C. An
    // empty other leaves the chain as it is.
    if (other.isEmpty) this else withNext(Some(next.fold(other)(_ + other)))

  /**
   * Flattens the chain into single actions with next cleared, in chain order.
   */
  def asSeq: Seq[Action] = withNext(None) +: next.fold(Seq.empty[Action])(_.asSeq)

  def isEmpty: Boolean = false
}

case object NoAction extends Action {
  val next: Option[Action] = None
  protected def withNext(next: Option[Action]): Action = this
  /**
   * NoAction + x is x, so an empty start disappears from the chain.
   */
  override def +(other: Action): Action = other
  override def asSeq: Seq[Action] = Seq.empty
  override def isEmpty: Boolean = true
}

case class ToPublish(event: BusEvent, next: Option[Action] = None) extends Action {
  protected def withNext(next: Option[Action]): Action = copy(next = next)
}

case class ToSend(msgCode: Byte, msg: Product, nodeIds: Set[UniqueNodeIdentifier], next: Option[Action] = None)
    extends Action {
  protected def withNext(next: Option[Action]): Action = copy(next = next)
}

case class ToDisconnect(nodeId: UniqueNodeIdentifier, next: Option[Action] = None) extends Action {
  protected def withNext(next: Option[Action]): Action = copy(next = next)
}

object ToSend {
  /** A send to nobody is no action. */
  def to(msgCode: Byte, msg: Product, nodeIds: Set[UniqueNodeIdentifier]): Action =
    if (nodeIds.isEmpty) NoAction else ToSend(msgCode, msg, nodeIds)
}
