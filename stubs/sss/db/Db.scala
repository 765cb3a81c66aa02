// Replacement for the maker's sss.db library, which is not fetched: the members this project calls,
// over plain JDBC. A FutureTx runs in one transaction on its own connection.
package sss.db

import java.sql.{Connection, DriverManager}

import scala.concurrent.{ExecutionContext, Future, blocking}

class Db(val url: String) {

  def select(sql: String): Query = new Query(sql)

  def executeSql(sql: String, params: Any*): FutureTx[Int] =
    FutureTx(conn => Db.prepare(conn, sql, params).executeUpdate())

  def run[T](tx: FutureTx[T]): T = {
    val conn = DriverManager.getConnection(url, "SA", "")
    try {
      conn.setAutoCommit(false)
      val result = tx.run(conn)
      conn.commit()
      result
    } catch {
      case e: Throwable => conn.rollback(); throw e
    } finally conn.close()
  }

  def runAsync[T](tx: FutureTx[T]): Future[T] = Future(blocking(run(tx)))(ExecutionContext.global)
}

object Db {
  def apply(url: String): Db = new Db(url)

  private[db] def prepare(conn: Connection, sql: String, params: Seq[Any]) = {
    val st = conn.prepareStatement(sql)
    params.zipWithIndex.foreach { case (p, i) => st.setObject(i + 1, p) }
    st
  }
}

case class FutureTx[+T](run: Connection => T) {
  def map[B](f: T => B): FutureTx[B] = FutureTx(conn => f(run(conn)))
  def flatMap[B](f: T => FutureTx[B]): FutureTx[B] = FutureTx(conn => f(run(conn)).run(conn))
}

case class Where(clause: String, params: Seq[Any])

class Row(values: Map[String, Any]) {
  def apply[T](column: String): T = values(column.toUpperCase).asInstanceOf[T]
  def longOpt(column: String): Option[Long] = Option(values(column.toUpperCase)).map(_.asInstanceOf[Number].longValue)
}

class Query(sql: String) {

  def getRows(where: Where): FutureTx[Seq[Row]] = FutureTx { conn =>
    val rs = Db.prepare(conn, s"$sql WHERE ${where.clause}", where.params).executeQuery()
    val columns = (1 to rs.getMetaData.getColumnCount).map(rs.getMetaData.getColumnLabel(_).toUpperCase)
    Iterator.continually(rs).takeWhile(_.next()).map(r => new Row(columns.map(c => c -> r.getObject(c)).toMap)).toList
  }

  def getRow(where: Where): FutureTx[Option[Row]] = getRows(where).map(_.headOption)
}
