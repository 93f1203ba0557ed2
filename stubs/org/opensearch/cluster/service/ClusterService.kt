// A stand-in for the cluster host's cluster service: one in-memory cluster state, which the stand-in client
// changes.
package org.opensearch.cluster.service

class ClusterService {
    private val state = ClusterState()

    fun state() = state
}

class ClusterState(val metadata: Metadata = Metadata())

class Metadata {
    val indices = mutableListOf<IndexMetadata>()

    // Derived from the indices' own aliases, so that a removal shows at once.
    val indicesLookup: Map<String, IndexAbstraction>
        get() = indices.flatMap { index -> index.aliases.keys.map { it to index } }
            .groupBy({ it.first }, { it.second })
            .mapValues { IndexAbstraction(it.value) }
}

// The indices under one alias name.
class IndexAbstraction(val indices: List<IndexMetadata>?)

class IndexMetadata(name: String, val creationDate: Long, vararg aliases: Pair<String, AliasMetadata>) {
    val index = Index(name)
    val aliases = mutableMapOf(*aliases)
}

// writeIndex is null when the alias has no is_write_index flag on the index.
class AliasMetadata(private val writeIndex: Boolean?) {
    fun writeIndex() = writeIndex
}

class Index(val name: String)
