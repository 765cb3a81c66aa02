package sss.openstar.smoke

import akka.actor.{Actor, Props}
import sss.openstar.nodebuilder.NodeLayer

import sss.openstar.{BusEvent, MessageKeys}
import sss.openstar.account.NodeIdTag
import sss.openstar.eventbus.MessageInfo
import sss.openstar.network.MessageEventBus.EventSubscriptionsClassOps
import sss.openstar.network.NetworkInterface.BindControllerSettings
import sss.openstar.chains.QuorumFollowersSyncedMonitor.BlockChainReady

import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.FiniteDuration

class Node(aNodeId: String, aPort: Int,
           subscribes: Seq[Class[_ <: BusEvent]], maxWaitTime: FiniteDuration,
          ) extends NodeLayer {

  override def decoder: Byte => Option[MessageInfo] = MessageKeys.messages.find
  override lazy val nodeIdTag: NodeIdTag = NodeIdTag(aNodeId)
  override lazy val bindSettings: BindControllerSettings =
    BindControllerSettings(prefixedConf).copy(controlAddress = "127.0.0.1", controlPort = aPort.toString)

  override protected val tablePartitionsCount: Int = 100
  override val phrase: Option[String] = Some("Password10!")
  override protected val blocksPerTable: Int = 100
  override val heartbeatTimeoutWaitFactor: Int = 0

  override def migrateSqlSchema(): Unit = migrateSqlSchema(globalTableNameTag)

  private val exitPromise = Promise[Seq[BusEvent]]()
  def future: Future[Seq[BusEvent]] = exitPromise.future

  actorContext.actorOf(Props(CatchPeers))

  object CatchPeers extends Actor {
    case object OutOfTime

    override def preStart(): Unit = {
      super.preStart()
      (subscribes :+ classOf[BlockChainReady]).subscribe(self)
      // The timeout races BlockChainReady. Because tryFailure and trySuccess are used, whichever
      // message arrives first settles the promise and the later one is ignored.
      context.system.scheduler.scheduleOnce(maxWaitTime, self, OutOfTime)(cpuOnlyEc, self)
    }

    var events = Seq[BusEvent] ()
    override val receive: Receive = {

      case OutOfTime => exitPromise.tryFailure(new RuntimeException("Out of time"))
      case e@ BlockChainReady(_) =>
        events = events :+ e
        // The ready event is appended before completing, so a successful result always ends with
        // it.
        exitPromise.trySuccess(events)

      case e: BusEvent =>
        events = events :+ e
    }
  }
}
