package sss.openstar.systemupdates

import java.nio.file.Path

import scala.concurrent.Future

trait AutoUpdateConfig {
  /** Marks the prepared update completed once the node runs it. */
  type MarkUpdateComplete = () => Future[_]

  def rootAutoUpdateFolder: Path
  def rootTargetFolder: Path
  lazy val folderContainingAutoUpdates: Path = rootAutoUpdateFolder.resolve(rootTargetFolder)
  def markUpdateComplete: MarkUpdateComplete
}
