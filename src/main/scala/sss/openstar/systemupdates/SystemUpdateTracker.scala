/*
 * Records this node's progress on update proposals as rows of the system update table. Each row
 * holds a status index that note, download, setPrepared and setLastCompleted move from noted to
 * completed. Every read takes the row with the highest id, so the most recent insert counts as the
 * current update. Each public method runs as one transaction and returns the resulting status as a
 * Future.
 */
package sss.openstar.systemupdates

import java.nio.file.{Files, Path}
import java.util.Comparator

import akka.actor.ActorSystem
import akka.http.scaladsl.model.Uri
import sss.db._
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.hash.Digest32
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.systemUpdateTableName
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.systemupdates.SystemUpdateTracker._

import scala.concurrent.Future

object SystemUpdateTracker {
  sealed trait UpdateStatus
  case object NoUpdates extends UpdateStatus
  case class NotedProposal(uniqueProposalId: String, url: String, checksum: Digest32) extends UpdateStatus
  case class DownloadedProposal(uniqueProposalId: String, url: String, checksum: Digest32) extends UpdateStatus
  case class PreparedForProposal(uniqueProposalId: String, url: String, checksum: Digest32) extends UpdateStatus
  case class CompletedProposal(uniqueProposalId: String, url: String, checksum: Digest32) extends UpdateStatus

  /** The status column holds the index of its status here. */
  private val statuses: Seq[(String, String, Digest32) => UpdateStatus] =
    // The position of each companion is the number stored in the status column, so reordering this
    // Seq would change how existing rows read back.
    Seq(NotedProposal, DownloadedProposal, PreparedForProposal, CompletedProposal)
  private val (noted, downloaded, prepared, completed) = (0, 1, 2, 3)
}

/** Tracks the update proposal this node acts on, from noted to completed, in the db. */
class SystemUpdateTracker(downloadUpdate: DownloadUpdate,
                          folderContainingAutoUpdates: Path,
                          updateDestinationFolder: String)(implicit db: Db) {

  private def status(row: Row): UpdateStatus =
    // A status index outside 0 to 3 throws, and that fails the surrounding transaction.
    statuses(row[Int]("status"))(row("unique_id"), row("url"), Digest32(row("checksum")))

  /**
   * Gives the newest row matching the clause, with params bound to its ?s, or None when no row
   * matches.
   */
  private def last(clause: String, params: Any*): FutureTx[Option[UpdateStatus]] =
    db.select(s"SELECT * FROM $systemUpdateTableName")
      .getRow(where(s"$clause ORDER BY id DESC LIMIT 1", params: _*))
      .map(_.map(status))

  private def setStatus(uniqueProposalId: String, statusIndex: Int): Future[UpdateStatus] =
    // Updates every row with that unique_id and then rereads the newest one. If no row has the id,
    // the .get throws and the Future fails.
    db.executeSql(s"UPDATE $systemUpdateTableName SET status = ? WHERE unique_id = ?", statusIndex, uniqueProposalId)
      .flatMap(_ => last("unique_id = ?", uniqueProposalId))
      .map(_.get)
      .dbRun

  private def downloadFolder(uniqueProposalId: String): Path =
    // For example, a root of r, a destination of u and the id p1 give r/u/p1; download and
    // deleteDownloads share this path.
    folderContainingAutoUpdates.resolve(updateDestinationFolder).resolve(uniqueProposalId)

  def note(proposal: UpdateProposal): Future[UpdateStatus] =
    db.executeSql(s"INSERT INTO $systemUpdateTableName (unique_id, url, checksum, status) VALUES (?, ?, ?, ?)",
        proposal.uniqueUpdateIdentifier, proposal.url, proposal.checksum.value, noted)
      .map(_ => NotedProposal(proposal.uniqueUpdateIdentifier, proposal.url, proposal.checksum))
      .dbRun

  /**
   * NoUpdates comes back only when the table has no rows.
   */
  def findLast: Future[UpdateStatus] = last("TRUE").map(_.getOrElse(NoUpdates)).dbRun

  def findLastCompleted: Future[Option[CompletedProposal]] =
    last("status = ?", completed).map(_.collect { case c: CompletedProposal => c }).dbRun

  /** Downloads the noted url; fails with IllegalStateException unless its digest is the noted checksum. */
  def download(proposal: NotedProposal)(implicit actorSystem: ActorSystem): Future[UpdateStatus] = {
    import actorSystem.dispatcher
    downloadUpdate.download(Uri(proposal.url), downloadFolder(proposal.uniqueProposalId)).flatMap { digest =>
      // On a mismatch the row stays noted and the downloaded file stays in its folder.
      if (digest != proposal.checksum)
        Future.failed(new IllegalStateException(s"Download of ${proposal.url} does not match its checksum"))
      else setStatus(proposal.uniqueProposalId, downloaded)
    }
  }

  def setPrepared(uniqueProposalId: String): Future[UpdateStatus] = setStatus(uniqueProposalId, prepared)

  def setLastCompleted(): Future[UpdateStatus] =
    // Marks the highest-id row completed whatever its status was. With no rows nothing changes,
    // and the result is NoUpdates.
    db.executeSql(s"UPDATE $systemUpdateTableName SET status = ? WHERE id = (SELECT MAX(id) FROM $systemUpdateTableName)", completed)
      .flatMap(_ => last("TRUE"))
      .map(_.getOrElse(NoUpdates))
      .dbRun

  def deleteDownloads(uniqueProposalId: String): Unit = {
    val folder = downloadFolder(uniqueProposalId)
    // The reverse order puts each child path before its parent folder, so every folder is already
    // empty when it is deleted.
    if (Files.exists(folder)) Files.walk(folder).sorted(Comparator.reverseOrder[Path]()).forEach(Files.delete(_))
  }
}
