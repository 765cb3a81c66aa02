/*
 * Exercises the update tracker through one proposal's life: nothing recorded, then noted, a
 * rejected duplicate, a download with a checksum check, prepared, completed, and then a second
 * proposal. Each test builds a fresh fixture, but the database is shared, so later tests expect
 * records left by earlier ones and the order of the tests matters. The two download tests start
 * their own actor system and terminate it at the end.
 */
package sss.openstar.systemupdates

import java.nio.file.Path
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpEntity, HttpResponse, Uri}
import org.scalatest.RecoverMethods.recoverToSucceededIf
import org.scalatest.concurrent.PatienceConfiguration.Timeout
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import sss.openstar.db.DbWithMigrationFixture
import sss.openstar.hash.Digest32
import sss.openstar.systemupdates.SystemUpdateTracker.{DownloadedProposal, NoUpdates}

import java.security.MessageDigest
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

class SystemUpdateTrackerSpec extends AnyFlatSpec with Matchers with ScalaFutures with DbWithMigrationFixture {

  "A systemUpdatetracker" should "initially have no updates" in new SystemUpdateTrackerFixture {

    systemUpdateTracker.findLast.futureValue shouldBe NoUpdates
    systemUpdateTracker.findLastCompleted.futureValue shouldBe None
  }

  it should "allow the addition of a proposal" in new SystemUpdateTrackerFixture {

    systemUpdateTracker.note(newProposal).futureValue shouldBe noted
    systemUpdateTracker.findLast.futureValue shouldBe noted

  }
  it should "prevent the addition of a proposal with the same id" in new SystemUpdateTrackerFixture {

    // This keeps the V1 id but takes V2's other fields, so the note must fail and leave V1 as the
    // latest record.
    val sameId = otherProposal.copy(uniqueUpdateIdentifier = newProposal.uniqueUpdateIdentifier)
    systemUpdateTracker.note(sameId).failed.futureValue shouldBe an[Exception]
    systemUpdateTracker.findLast.futureValue shouldBe noted

  }

  it should "download the proposal url and fail if checksum bad" in new SystemUpdateTrackerFixture {

    implicit val as: ActorSystem = ActorSystem()
    import as.dispatcher

    val realUrl = "https://github.com/input-output-hk/psg-cardano-wallet-api/releases/download/v0.2.4/psg-cardano-wallet-api-assembly.zip"

    val notedWithRealUrl = noted.copy(url = realUrl)

    // The stub skips the network fetch and reports another digest than the noted checksum.
    override def getDownloadUpdate: DownloadUpdate = new DownloadUpdate {
      override def download(uri: Uri, pathToFolder: Path)(implicit ac: ActorSystem): Future[Digest32] = {
        Future.successful(otherChkSum)
      }
    }

    // Succeeds only if the future fails with IllegalStateException, which the test expects because
    // the stub's digest differs from the noted checksum.
    recoverToSucceededIf[IllegalStateException] {
      systemUpdateTracker.download(notedWithRealUrl)
    }.futureValue
    as.terminate().futureValue(Timeout(10.seconds))
  }


  it should "download the proposal url and update the status" in new SystemUpdateTrackerFixture {

    implicit val as: ActorSystem = ActorSystem()

    // The file is served from a server that the test starts on loopback.
    val servedBytes = "update assembly".getBytes
    // Port 0 lets the system pick a free port, which is read back from the binding to build the
    // url.
    val binding = Http().newServerAt("127.0.0.1", 0).bindSync(_ => HttpResponse(entity = HttpEntity(servedBytes))).futureValue
    val realUrl = s"http://127.0.0.1:${binding.localAddress.getPort}/update-assembly.zip"

    // The SHA-256 of the served bytes is the checksum the download must reproduce for the proposal
    // to pass.
    val byteAry = MessageDigest.getInstance("SHA-256").digest(servedBytes)
    val actualChecksum = Digest32(byteAry)

    val notedWithRealUrl = noted.copy(url = realUrl, checksum = actualChecksum)
    // The expected record carries the url and checksum from when V1 was noted, not the ones passed
    // to download.
    val downloadedShouldBe = DownloadedProposal(newProposal.uniqueUpdateIdentifier, newProposal.url, newProposal.checksum)

    whenReady(systemUpdateTracker.download(notedWithRealUrl), Timeout(1.minute)) { result =>
      result shouldBe (downloadedShouldBe)
    }
    as.terminate().futureValue(Timeout(10.seconds))

  }

  it should "allow the proposal to be marked prepared" in new SystemUpdateTrackerFixture {

    systemUpdateTracker.setPrepared(noted.uniqueProposalId).futureValue shouldEqual prepared
  }

  it should "allow the proposal to be marked completed" in new SystemUpdateTrackerFixture {

    // No id is passed, and the test expects the proposal prepared just before to become the latest
    // record, now completed.
    systemUpdateTracker.setLastCompleted().futureValue
    val latest = systemUpdateTracker.findLast.futureValue
    latest shouldBe completed

  }

  it should "allow the addition of a second proposal" in new SystemUpdateTrackerFixture {

    systemUpdateTracker.note(otherProposal).futureValue shouldBe otherNoted
    systemUpdateTracker.findLast.futureValue shouldBe otherNoted

  }

  it should "find last completed proposal" in new SystemUpdateTrackerFixture {

    // V1 stays the last completed proposal until V2, noted but never downloaded here, is prepared
    // and completed, and then V2 takes over.
    systemUpdateTracker.findLastCompleted.futureValue shouldBe Some(completed)

    systemUpdateTracker.setPrepared(otherProposal.uniqueUpdateIdentifier).futureValue
    systemUpdateTracker.setLastCompleted().futureValue
    systemUpdateTracker.findLastCompleted.futureValue shouldBe Some(otherCompleted)

  }


}
