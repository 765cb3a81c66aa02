/*
 * Supplies sample proposals and a tracker for the system-update tests. The noted, prepared and
 * completed records that the tests expect back are derived from each proposal's id, url and
 * checksum. The tracker is built lazily, on the implicit Db the fixture receives, from a download
 * hook that a test may override.
 */
package sss.openstar.systemupdates

import sss.db.Db
import sss.openstar.hash.Digest32
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.systemupdates.SystemUpdateTracker.{CompletedProposal, NotedProposal, PreparedForProposal}

import java.nio.file.Path

abstract class SystemUpdateTrackerFixture(implicit val db: Db) {

  val uniqueProposal = "V1"
  val otherUniqueProposal = "V2"
  /**
   * The two checksums differ in every byte, so a stub can report a digest that never matches the
   * noted one.
   */
  val chkSum = Digest32(Array.fill(32)(9: Byte))
  val otherChkSum = Digest32(Array.fill(32)(8: Byte))
  val url = "https://asdasdasdasdad.com?here"
  val otherUrl = "https://asdasdasdasdad.com?here"
  val proposingNodeId = "sdfsdfsdfs"
  val requiredFromBlockHeight = 9999L
  val updatePreparationComplete: Boolean = false

  val newProposal = UpdateProposal(proposingNodeId, uniqueProposal, url, chkSum, requiredFromBlockHeight, updatePreparationComplete)
  val otherProposal = UpdateProposal(proposingNodeId, otherUniqueProposal, otherUrl, otherChkSum, requiredFromBlockHeight, updatePreparationComplete)

  val otherNoted = NotedProposal(otherProposal.uniqueUpdateIdentifier, otherProposal.url, otherProposal.checksum)
  val otherCompleted = CompletedProposal(otherProposal.uniqueUpdateIdentifier, otherProposal.url, otherProposal.checksum)

  val noted = NotedProposal(newProposal.uniqueUpdateIdentifier, newProposal.url, newProposal.checksum)
  val prepared = PreparedForProposal(newProposal.uniqueUpdateIdentifier, newProposal.url, newProposal.checksum)
  val completed = CompletedProposal(newProposal.uniqueUpdateIdentifier, newProposal.url, newProposal.checksum)


  lazy val updateDestinationFolder = "."
  lazy val folderContainingAutoUpdates: Path = Path.of(".")

  def getDownloadUpdate: DownloadUpdate = DownloadUpdate

  /**
   * Lazy, and the hook is a def, so a test's override of getDownloadUpdate is already in place
   * when the tracker is first used.
   */
  lazy val systemUpdateTracker = new SystemUpdateTracker(
    getDownloadUpdate,
    folderContainingAutoUpdates,
    updateDestinationFolder
  )

}
