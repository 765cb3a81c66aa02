package sss.openstar

import sss.openstar.account.NodeIdTag
import sss.openstar.nodebuilder.NodeLayer

/** Starts the node named by the first argument from its section of application.conf. */
object StartNode {
  def main(args: Array[String]): Unit = {
    val node = new NodeLayer {
      override lazy val nodeIdTag: NodeIdTag = NodeIdTag(args.head)
    }
    node.migrateSqlSchema()
    node.startNodeLayer()
    sys.addShutdownHook(node.nodeLayerShutdown())
  }
}
