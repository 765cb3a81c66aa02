package sss.openstar

package object stateactor {

  /** Runs the state of a pair on the event and adds its actions to those of the pair. */
  implicit class StateOps(val stateAndActions: (State, Action)) extends AnyVal {
    def apply(event: BusEvent): (State, Action) = {
      val (state, actions) = stateAndActions
      val (next, more) = state(event)
      (next, actions + more)
    }
  }
}
