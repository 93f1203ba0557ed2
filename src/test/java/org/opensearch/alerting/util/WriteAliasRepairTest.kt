/*
 * Checks WriteAliasRepair against an in-memory cluster state. Each test adds indices under write
 * aliases, runs a repair through a client whose alias calls change that state, and reads back
 * which indices each alias still names. The last test calls indicesToDetach directly to pin down
 * its ranking. JUnit builds a fresh instance per test, so each test starts with an empty cluster
 * that its repair shares.
 */
package org.opensearch.alerting.util

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.opensearch.action.ActionListener
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest
import org.opensearch.action.support.clustermanager.AcknowledgedResponse
import org.opensearch.alerting.util.WriteAliasRepair.AliasedIndex
import org.opensearch.alerting.util.WriteAliasRepair.Companion.indicesToDetach
import org.opensearch.cluster.service.AliasMetadata
import org.opensearch.cluster.service.ClusterService
import org.opensearch.cluster.service.IndexMetadata
import org.opensearch.snapshots.RestoreContext
import org.opensearch.transport.client.Client

class WriteAliasRepairTest {
    private val alerts = ".opendistro-alerting-alert-history-write"
    private val findings = ".opensearch-alerting-finding-history-write"
    private val comments = ".opensearch-alerting-comments-history-write"
    private val cluster = ClusterService()

    // Fails each request on alerts, and answers the others, once applied, as [acknowledged] says.
    private fun client(acknowledged: Boolean) = object : Client(cluster) {
        override fun aliases(request: IndicesAliasesRequest, listener: ActionListener<AcknowledgedResponse>) {
            // Returning before super.aliases leaves the state untouched, so the alerts alias keeps
            // both indices, and the test still expects the repair to go on to the other aliases.
            if (request.aliasActions[0].alias == alerts) return listener.onFailure(IllegalStateException())
            super.aliases(
                request,
                object : ActionListener<AcknowledgedResponse> by listener {
                    // super.aliases has already removed the alias by now; only the acknowledged
                    // flag of the answer is replaced.
                    override fun onResponse(response: AcknowledgedResponse) = listener.onResponse(AcknowledgedResponse(acknowledged))
                },
            )
        }
    }

    /**
     * Every added index gets creation date 1, so among these indices the ranking falls to the
     * numeric name suffix.
     */
    private fun add(name: String, alias: String, writeIndex: Boolean? = null) =
        IndexMetadata(name, 1, alias to AliasMetadata(writeIndex)).also { cluster.state().metadata.indices += it }.index

    /**
     * getValue throws if no index carries the alias any more.
     */
    private fun names(alias: String) = cluster.state().metadata.indicesLookup.getValue(alias).indices!!.map { it.index.name }

    @Test
    fun `repair after a restore keeps one index on each alias with a restored index, past a failing alias`() = runBlocking {
        val restored = listOf(add("a-1", alerts), add("a-2", alerts), add("c-1", comments))
        listOf(add("f-1", findings), add("f-2", findings), add("c-2", comments))
        // Only a-1, a-2 and c-1 are in the restore context; f-1, f-2 and c-2 are in the cluster
        // but were not restored.
        WriteAliasRepair(client(true), cluster).repair(RestoreContext("snapshot", restored))
        assertEquals(listOf("a-1", "a-2"), names(alerts))
        // No index of findings was restored.
        assertEquals(listOf("f-1", "f-2"), names(findings))
        // c-1 and c-2 share a creation date, so the greater suffix 2 keeps c-2 and c-1 is
        // detached.
        assertEquals(listOf("c-2"), names(comments))
    }

    @Test
    fun `repair of one alias throws on an unknown one, leaves all-false flags and takes an unacknowledged answer`() = runBlocking {
        listOf(add("c-1", comments), add("c-2", comments), add("f-1", findings, false), add("f-2", findings, false))
        val repair = WriteAliasRepair(client(false), cluster)
        // A nested runBlocking is needed because assertThrows takes a non-suspending block.
        assertThrows<IllegalArgumentException> { runBlocking { repair.repair(".other-write") } }
        repair.repair(findings)
        assertEquals(listOf("f-1", "f-2"), names(findings))
        // Under client(false) the removal still lands, so c-2 alone remains even though the answer
        // is unacknowledged.
        repair.repair(comments)
        assertEquals(listOf("c-2"), names(comments))
    }

    @Test
    fun `indicesToDetach keeps the greatest unflagged index by counter, then creation date, then name`() {
        // A true flag, or every flag false, leaves nothing to detach.
        assertEquals(emptyList<String>(), indicesToDetach(listOf(AliasedIndex("a-1", 1, true), AliasedIndex("a-2", 2, null))))
        assertEquals(emptyList<String>(), indicesToDetach(listOf(AliasedIndex("a-1", 1, false), AliasedIndex("a-2", 2, false))))
        // The counter outranks the name and creation date, an unparseable suffix ranks lowest, a false flag is never
        // kept, and the result is sorted.
        val aliased = listOf(AliasedIndex("a-x", 9, null), AliasedIndex("a-12", 1, null), AliasedIndex("a-9", 5, null))
        // a-99 has the largest counter but a false flag, so a-12 with counter 12 is kept over a-9,
        // and a-x, with no number, is detached.
        assertEquals(listOf("a-9", "a-99", "a-x"), indicesToDetach(aliased + AliasedIndex("a-99", 9, false)))
        // Equal counters fall to the creation date, then the name.
        assertEquals(listOf("b-1"), indicesToDetach(listOf(AliasedIndex("a-1", 2, null), AliasedIndex("b-1", 1, null))))
        // With equal counters and dates, b-1 outranks a-1 by name, so a-1 is detached.
        assertEquals(listOf("a-1"), indicesToDetach(listOf(AliasedIndex("a-1", 2, null), AliasedIndex("b-1", 2, null))))
    }
}
