/*
 * Checks that Actions joined with + flatten through asSeq into a sequence holding only the
 * non-NoAction members, duplicates kept, and that NoAction alone or combined gives an empty
 * sequence.
 */
package sss.openstar.stateactor

import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.BusEvent

class ActionSpec extends AnyFlatSpec with Matchers {

  /**
   * One shared event instance, so expected sequences can reuse it.
   */
  object DummyPublish extends BusEvent

  "Actions" should "compose" in {
    val s: Seq[Action] = (ToPublish(DummyPublish) + ToPublish(DummyPublish)).asSeq
    assert(s === Seq(ToPublish(DummyPublish), ToPublish(DummyPublish)))
  }

  it should "allow NoAction in all positions" in {
    // NoAction at start, middle and end is dropped, leaving two publishes.
    val s: Seq[Action] = (NoAction + ToPublish(DummyPublish) + NoAction + NoAction + ToPublish(DummyPublish) + NoAction).asSeq
    assert(s === Seq(ToPublish(DummyPublish), ToPublish(DummyPublish)))
  }

  it should "allow NoAction only" in {
    val s: Seq[Action] = NoAction.asSeq
    assert(s === Seq.empty)
  }

  it should "allow NoAction combined" in {
    val s: Seq[Action] = (NoAction + NoAction).asSeq
    assert(s === Seq.empty)
  }
}
