/*
 * Requires a builder to supply the implicit database other traits use.
 */
package sss.openstar.db

import sss.db.Db

object Builder {
  trait RequireDb {
    implicit def db: Db
  }
}
