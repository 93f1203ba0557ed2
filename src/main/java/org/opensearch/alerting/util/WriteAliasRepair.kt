package org.opensearch.alerting.util

import org.apache.logging.log4j.LogManager
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest
import org.opensearch.action.support.clustermanager.AcknowledgedResponse
import org.opensearch.alerting.opensearchapi.suspendUntil
import org.opensearch.cluster.service.ClusterService
import org.opensearch.snapshots.RestoreContext
import org.opensearch.transport.client.Client

/**
 * Corrects history write aliases that point at more than one index while none of them is marked
 * as the write index, by removing the alias from all but one of those indices.
 */
class WriteAliasRepair(
    private val client: Client,
    private val clusterService: ClusterService,
) {

    /**
     * isWriteIndex is null when the alias has no is_write_index flag on that index.
     */
    data class AliasedIndex(val index: String, val creationDate: Long, val isWriteIndex: Boolean?)

    /**
     * Repairs every history write alias that contains an index restored by [context]'s snapshot.
     * A failure on one alias is logged and the remaining aliases are still checked.
     */
    suspend fun repair(context: RestoreContext) {
        val restored = context.restoredIndices().map { it.name }.toSet()
        WRITE_ALIASES_TO_REPAIR.forEach { alias ->
            try {
                val aliasedIndices = aliasedIndices(alias)
                // Aliases with no restored index are left untouched, even if they name several
                // indices.
                if (aliasedIndices.any { restored.contains(it.index) }) {
                    repairAlias(alias, aliasedIndices)
                }
            } catch (e: Exception) {
                log.error("Failed to repair write alias [$alias] after restoring snapshot [${context.snapshot()}]", e)
            }
        }
    }

    /**
     * Repairs [alias] if it names more than one index. [alias] must be one of the history write
     * aliases; failures during the repair itself are logged, not thrown.
     */
    suspend fun repair(alias: String) {
        // Thrown outside the try, so an unknown alias reaches the caller instead of being logged.
        require(alias in WRITE_ALIASES_TO_REPAIR) { "Write alias [$alias] is not one of $WRITE_ALIASES_TO_REPAIR" }
        try {
            repairAlias(alias, aliasedIndices(alias))
        } catch (e: Exception) {
            log.error("Failed to repair write alias [$alias]", e)
        }
    }

    // Each index the alias resolves to, with its creation date and its is_write_index flag for the alias.
    private fun aliasedIndices(alias: String): List<AliasedIndex> {
        // An alias that doesn't exist gives an empty list, which repairAlias ignores.
        val abstraction = clusterService.state().metadata.indicesLookup[alias] ?: return emptyList()
        return abstraction.indices.orEmpty().map {
            AliasedIndex(it.index.name, it.creationDate, it.aliases[alias]?.writeIndex())
        }
    }

    private suspend fun repairAlias(alias: String, aliasedIndices: List<AliasedIndex>) {
        if (aliasedIndices.size <= 1) {
            return
        }
        // indicesToDetach would return empty here too; this branch exists to log what the operator
        // must do.
        if (allMarkedNotWrite(aliasedIndices)) {
            log.error(
                "Write alias [$alias] names ${aliasedIndices.map { it.index }.sorted()} and each has is_write_index set to " +
                    "false, so writes through it fail. Set is_write_index to true on one of them, or remove the alias from all but one."
            )
            return
        }
        val detach = indicesToDetach(aliasedIndices)
        if (detach.isEmpty()) {
            return
        }
        // detach holds every index but one, so exactly one remains and first always finds it.
        val keep = aliasedIndices.first { it.index !in detach }.index
        log.warn(
            "Write alias [$alias] names ${aliasedIndices.size} indices and none is the write index. Removing it from $detach."
        )
        val request = IndicesAliasesRequest()
        detach.forEach {
            // mustExist(false) keeps one alias already gone from an index from failing the whole
            // request.
            request.addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(it).alias(alias).mustExist(false))
        }
        val response: AcknowledgedResponse = client.admin().indices().suspendUntil { aliases(request, it) }
        // An unacknowledged request may still have been applied, so check what this node sees.
        if (!response.isAcknowledged) {
            val remaining = aliasedIndices(alias).map { it.index }
            // Compares the whole list, so any extra index left on the alias counts as not
            // repaired.
            if (remaining != listOf(keep)) {
                log.warn(
                    "Could not confirm the repair of write alias [$alias]: the request was not acknowledged and this node still " +
                        "sees it on more than one index. The next history rollover checks it again."
                )
                return
            }
        }
        log.info("Repaired write alias [$alias]. It now names only [$keep].")
    }

    companion object {
        /**
         * The indices to remove the write alias from, leaving one.
         *
         * - Empty: some index is marked as the write index, or every index is marked not-write.
         * - Otherwise all but one: the one kept is the greatest of the indices with no
         *   is_write_index flag, ordered by rollover counter, then creation date, then name.
         */
        fun indicesToDetach(aliasedIndices: List<AliasedIndex>): List<String> {
            if (aliasedIndices.any { it.isWriteIndex == true } || allMarkedNotWrite(aliasedIndices)) {
                return emptyList()
            }
            // Never empty here: none is true and not all are false, so at least one has no flag,
            // and maxWith would throw only on an empty list.
            val keep = aliasedIndices
                .filter { it.isWriteIndex == null }
                .maxWith(compareBy({ rolloverCounter(it.index) }, { it.creationDate }, { it.index }))
            return aliasedIndices.map { it.index }.filter { it != keep.index }.sorted()
        }

        /**
         * True when every index in [aliasedIndices] has is_write_index explicitly set to false.
         */
        fun allMarkedNotWrite(aliasedIndices: List<AliasedIndex>): Boolean =
            aliasedIndices.all { it.isWriteIndex == false }

        // The number after the last '-', or -1 for unparseable names so they sort as oldest.
        private fun rolloverCounter(index: String): Long {
            // "x-000012" gives 12, so it outranks "x-000009" whatever their creation dates are;
            // "x-abc" gives -1.
            return index.substringAfterLast('-').toLongOrNull() ?: -1L
        }

        private val log = LogManager.getLogger(WriteAliasRepair::class.java)

        /**
         * The history write aliases this class checks and repairs.
         */
        private val WRITE_ALIASES_TO_REPAIR = listOf(
            ".opendistro-alerting-alert-history-write",
            ".opensearch-alerting-finding-history-write",
            ".opensearch-alerting-comments-history-write",
        )
    }
}
