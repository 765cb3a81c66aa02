/*
 * Moves this node through a system update as a chain of messages to itself: each Future is piped
 * back, and the type of the reply picks the next step. CheckForUpdates reads the last tracked
 * status. From no status or a completed one, the actor looks up the newest ledger proposal, then
 * notes it, downloads it and marks it prepared. A failed Future arrives as Status.Failure and,
 * like a None or a prepared status, only reaches the log line.
 */
package sss.openstar.systemupdates

import akka.actor.{Actor, ActorRef, ActorRefFactory, Props, Timers}
import akka.pattern.pipe
import sss.ancillary.Logging
import sss.db.Db
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.ledger.SendTx
import sss.openstar.network.MessageEventBus
import sss.openstar.systemledger.SystemService
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.systemupdates.SystemUpdateMonitorActor._
import sss.openstar.systemupdates.SystemUpdateTracker._

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

object SystemUpdateMonitorActor {
  case object CheckForUpdates

  /** The updates this build already supports. */
  val supportedUpdates: Set[String] = Set("alphaera")

  def apply(props: Props)(implicit actorContext: ActorRefFactory): ActorRef =
    actorContext.actorOf(props, "systemUpdateMonitor")
}

/**
 * On CheckForUpdates, and every checkInterval, takes the tracker's last status on: the latest
 * proposal is noted, downloaded and prepared, each result coming back here.
 */
class SystemUpdateMonitorActor(systemUpdateTracker: SystemUpdateTracker,
                               currentBlockHeight: () => Long,
                               systemLedgerOwners: () => Set[UniqueNodeIdentifier],
                               systemService: SystemService,
                               checkInterval: FiniteDuration)
                              (implicit messageEventBus: MessageEventBus, sendTx: SendTx, nodeIdentity: NodeIdentity, db: Db)
    extends Actor with Timers with Logging {

  import context.{dispatcher, system}

  /**
   * Only the timer is started here, so the first check comes one checkInterval later.
   */
  override def preStart(): Unit = timers.startTimerWithFixedDelay(CheckForUpdates, CheckForUpdates, checkInterval)

  /** The latest proposal, unless it is the one completed last or one this build supports. */
  private def proposalToActOn(completedId: Option[String]): Future[Option[UpdateProposal]] =
    // Only the newest proposal is looked at. For a list [x, y] where y was completed, the result
    // is None even if x was never acted on.
    systemService.listProposals().map(_.lastOption.filterNot { p =>
      completedId.contains(p.uniqueUpdateIdentifier) || supportedUpdates.contains(p.uniqueUpdateIdentifier)
    })

  override def receive: Receive = {
    case CheckForUpdates => systemUpdateTracker.findLast pipeTo self
    case NoUpdates => proposalToActOn(None) pipeTo self
    case CompletedProposal(id, _, _) => proposalToActOn(Some(id)) pipeTo self
    // A None from proposalToActOn has no case of its own and falls through to the log line, which
    // ends this round until the next tick.
    case Some(proposal: UpdateProposal) => systemUpdateTracker.note(proposal) pipeTo self
    case noted: NotedProposal => systemUpdateTracker.download(noted) pipeTo self
    case DownloadedProposal(id, _, _) => systemUpdateTracker.setPrepared(id) pipeTo self
    case other => log.info(s"${nodeIdentity.idTag.nodeId} system update: $other")
  }
}
