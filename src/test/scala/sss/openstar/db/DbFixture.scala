package sss.openstar.db

import java.util.UUID

import org.scalatest.{BeforeAndAfterAll, Suite}
import sss.db.Db
import sss.db.ops.DbOps.DbRunOps

/** A fresh in-memory db for each suite, dropped after it. */
trait DbFixture extends Builder.RequireDb with BeforeAndAfterAll {
  self: Suite =>

  implicit lazy val db: Db = Db(s"jdbc:hsqldb:mem:${UUID.randomUUID}")

  override def afterAll(): Unit =
    try super.afterAll()
    finally db.executeSql("DROP SCHEMA PUBLIC CASCADE").dbRunSyncGet
}
