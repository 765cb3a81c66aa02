/*
 * Builder traits for the node: the decoder and event bus it requires, a bus built on the actor
 * system's event stream, table naming and partition counts, the Flyway schema migration, the node
 * identity and a transaction sender. The self-types name the other builder each trait must be
 * mixed with.
 */
package sss.openstar.nodebuilder

import org.flywaydb.core.Flyway
import sss.openstar.account.{NodeIdTag, NodeIdentity}
import sss.openstar.chains.Chains.GlobalChainIdBuilder
import sss.openstar.common.builders.ActorSystemBuilder
import sss.openstar.db.Builder.RequireDb
import sss.openstar.eventbus.MessageInfo
import sss.openstar.ledger.SendTx
import sss.openstar.network.MessageEventBus
import sss.openstar.schemamigration.dynamic.{BlockMigration, MerkleMigration}

trait RequireDecoder {
  def decoder: Byte => Option[MessageInfo]
}

trait RequireMessageEventBus {
  implicit def messageEventBus: MessageEventBus
}

trait MessageEventBusBuilder extends RequireMessageEventBus {
  self: ActorSystemBuilder =>
  implicit lazy val messageEventBus: MessageEventBus = new MessageEventBus(actorSystem.eventStream)
}

trait BlockHeightToTableBuilder {
  protected val blocksPerTable: Int = 1000
}

trait GlobalTableNameTagBuilder {
  self: GlobalChainIdBuilder =>
  /**
   * Tables carry the chain id as text, so chain 1 gives names such as block_1_0.
   */
  lazy val globalTableNameTag: String = globalChainId.toString
}

/** Migrates the schema: the SQL migrations, then tablePartitionsCount block and merkle tables. */
trait BlockFactoriesAndMerklePersisterBuilder {
  self: RequireDb =>
  protected val tablePartitionsCount: Int = 10

  /**
   * Runs the Java migrations, versions 2 and 3, against db.url. Flyway records the versions it has
   * applied, so running this again adds nothing.
   */
  def migrateSqlSchema(tag: String): Unit =
    Flyway.configure()
      .dataSource(db.url, "SA", "")
      .javaMigrations(new BlockMigration(tag, tablePartitionsCount), new MerkleMigration(tag, tablePartitionsCount))
      .load()
      .migrate()
}

trait NodeIdentityBuilder {
  def nodeIdTag: NodeIdTag
  val phrase: Option[String]
  lazy val nodeIdentity: NodeIdentity = NodeIdentity(nodeIdTag)
}

trait SendTxBuilder {
  lazy val sendTx: SendTx = new SendTx {}
}
