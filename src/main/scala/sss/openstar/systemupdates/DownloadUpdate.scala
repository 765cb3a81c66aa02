/*
 * Fetches an update with a single Akka HTTP request and streams the body into a file in the given
 * folder. It then hashes the whole written file with SHA-256, so callers can compare the digest
 * with a published checksum. A response that is not a success fails the Future.
 */
package sss.openstar.systemupdates

import java.nio.file.{Files, Path}
import java.security.MessageDigest

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, Uri}
import akka.stream.scaladsl.FileIO
import sss.openstar.hash.Digest32

import scala.concurrent.Future

trait DownloadUpdate {
  /** Saves the file at uri in the folder; gives its SHA-256. */
  def download(uri: Uri, pathToFolder: Path)(implicit ac: ActorSystem): Future[Digest32]
}

object DownloadUpdate extends DownloadUpdate {

  override def download(uri: Uri, pathToFolder: Path)(implicit ac: ActorSystem): Future[Digest32] = {
    import ac.dispatcher
    // The file is named after the last segment of the path, so /a/b/app.zip gives app.zip. An
    // empty path, or one that is only /, gives update.
    val file = pathToFolder.resolve(uri.path.toString.split('/').lastOption.filter(_.nonEmpty).getOrElse("update"))
    Files.createDirectories(pathToFolder)
    Http().singleRequest(HttpRequest(uri = uri)).flatMap { response =>
      if (response.status.isSuccess)
        response.entity.dataBytes.runWith(FileIO.toPath(file))
          .map(_ => Digest32(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))))
      else {
        // The entity is drained before the failure so that the response body does not hold the
        // connection.
        response.discardEntityBytes()
        Future.failed(new IllegalStateException(s"Download of $uri failed: ${response.status}"))
      }
    }
  }
}
