/*
 * Gives tests the fixed node tag testNode and no phrase.
 */
package sss.openstar.account

trait NodeIdentityManagerFixture {
  lazy val nodeIdTag: NodeIdTag = NodeIdTag("testNode")
  val phrase: Option[String] = None
}
