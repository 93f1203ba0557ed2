// A stand-in for the cluster host's alias request; it holds remove actions only.
package org.opensearch.action.admin.indices.alias

class IndicesAliasesRequest {
    val aliasActions = mutableListOf<AliasActions>()

    fun addAliasAction(action: AliasActions) = apply { aliasActions += action }

    class AliasActions {
        var index = ""
        var alias = ""
        var mustExist = true

        fun index(index: String) = apply { this.index = index }

        fun alias(alias: String) = apply { this.alias = alias }

        fun mustExist(mustExist: Boolean) = apply { this.mustExist = mustExist }

        companion object {
            fun remove() = AliasActions()
        }
    }
}
