// A stand-in for the cluster host's account of a finished snapshot restore.
package org.opensearch.snapshots

import org.opensearch.cluster.service.Index

class RestoreContext(private val snapshot: String, private val restoredIndices: List<Index>) {
    fun restoredIndices() = restoredIndices

    fun snapshot() = snapshot
}
