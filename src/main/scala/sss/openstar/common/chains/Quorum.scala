package sss.openstar.common.chains

import sss.openstar.{BusEvent, UniqueNodeIdentifier}

/** The chain's connected quorum members (this node aside) and the confirms a decision needs. */
case class Quorum(chainId: Byte, members: Set[UniqueNodeIdentifier], minConfirms: Int) extends BusEvent
