// Replacement for the maker's sss.db library, which is not fetched: runs a transaction on a Db.
package sss.db.ops

import sss.db.{Db, FutureTx}

import scala.concurrent.Future

object DbOps {
  implicit class DbRunOps[T](val tx: FutureTx[T]) extends AnyVal {
    def dbRunSyncGet(implicit db: Db): T = db.run(tx)
    def dbRun(implicit db: Db): Future[T] = db.runAsync(tx)
  }
}
