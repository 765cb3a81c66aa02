package sss.openstar.stateactor

import sss.openstar.BusEvent

/** A state machine: each event gives the next state and the actions to carry out. */
trait State {
  def apply(event: BusEvent): (State, Action)
}
