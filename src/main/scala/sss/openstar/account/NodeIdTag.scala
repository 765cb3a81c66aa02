package sss.openstar.account

import sss.openstar.UniqueNodeIdentifier

case class NodeIdTag(nodeId: UniqueNodeIdentifier)

/** Who this node is; no job signs anything, so it holds no keys. */
case class NodeIdentity(idTag: NodeIdTag)
