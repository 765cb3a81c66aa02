/*
 * Reads every row of the update proposal table in ascending id order and builds an UpdateProposal
 * from each, as one db transaction that completes a Future. The update monitor takes the last
 * proposal in this list as the newest, so the order matters.
 */
package sss.openstar.systemledger

import sss.db._
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.hash.Digest32
import sss.openstar.schemamigration.SqlSchemaNames.TableNames.updateProposalTableName
import sss.openstar.systemledger.SystemService.UpdateProposal

import scala.concurrent.Future

object SystemService {
  case class UpdateProposal(proposingNodeId: UniqueNodeIdentifier,
                            uniqueUpdateIdentifier: String,
                            url: String,
                            checksum: Digest32,
                            requiredFromBlockHeight: Long,
                            updatePreparationComplete: Boolean)
}

/** The system ledger's update proposals, in the order they were made. */
class SystemService(val db: Db) {

  def listProposals(): Future[Seq[UpdateProposal]] =
    // The where clause is TRUE so that no row is filtered out; ORDER BY has to ride inside it
    // because getRows adds the clause after WHERE.
    db.select(s"SELECT * FROM $updateProposalTableName")
      .getRows(where("TRUE ORDER BY id"))
      .map(_.map { row =>
        UpdateProposal(row("proposing_node_id"), row("unique_id"), row("url"), Digest32(row("checksum")),
          row("required_from_block_height"), row("update_preparation_complete"))
      })
      .dbRun(db)
}
