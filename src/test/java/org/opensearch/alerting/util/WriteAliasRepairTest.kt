package org.opensearch.alerting.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.opensearch.alerting.util.WriteAliasRepair.AliasedIndex
import org.opensearch.alerting.util.WriteAliasRepair.Companion.indicesToDetach

class WriteAliasRepairTest {

    @Test
    fun `indicesToDetach keeps the greatest unflagged index by counter, then creation date, then name`() {
        // A true flag, or every flag false, leaves nothing to detach.
        assertEquals(emptyList<String>(), indicesToDetach(listOf(AliasedIndex("a-1", 1, true), AliasedIndex("a-2", 2, null))))
        assertEquals(emptyList<String>(), indicesToDetach(listOf(AliasedIndex("a-1", 1, false), AliasedIndex("a-2", 2, false))))
        // The counter outranks the creation date, an unparseable suffix ranks lowest, a false flag is never kept, and
        // the result is sorted.
        assertEquals(
            listOf("a-000002", "a-000009", "a-000099", "a-x"),
            indicesToDetach(
                listOf(
                    AliasedIndex("a-x", 9, null),
                    AliasedIndex("a-000012", 1, null),
                    AliasedIndex("a-000009", 5, null),
                    AliasedIndex("a-000002", 3, null),
                    AliasedIndex("a-000099", 9, false),
                ),
            ),
        )
        // Equal counters fall to the creation date, then the name.
        assertEquals(listOf("b-1"), indicesToDetach(listOf(AliasedIndex("a-1", 2, null), AliasedIndex("b-1", 1, null))))
        assertEquals(listOf("a-1"), indicesToDetach(listOf(AliasedIndex("a-1", 2, null), AliasedIndex("b-1", 2, null))))
    }
}
