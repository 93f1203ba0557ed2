// A stand-in for the cluster host's client: it applies alias requests to the stand-in cluster service's state.
package org.opensearch.transport.client

import org.opensearch.action.ActionListener
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest
import org.opensearch.action.support.clustermanager.AcknowledgedResponse
import org.opensearch.cluster.service.ClusterService

// Its admin and indices clients are the client itself.
open class Client(private val clusterService: ClusterService) {
    fun admin() = this

    fun indices() = this

    // Fails with no change when an index isn't there, or an alias that must exist isn't on it.
    open fun aliases(request: IndicesAliasesRequest, listener: ActionListener<AcknowledgedResponse>) {
        val indices = clusterService.state().metadata.indices
        val actions = request.aliasActions.map { action -> action to indices.find { it.index.name == action.index } }
        val failed = actions.firstOrNull { (action, index) -> index == null || (action.mustExist && action.alias !in index.aliases) }
        if (failed != null) {
            listener.onFailure(IllegalStateException("Alias [${failed.first.alias}] is not on index [${failed.first.index}]"))
            return
        }
        actions.forEach { (action, index) -> index!!.aliases.remove(action.alias) }
        listener.onResponse(AcknowledgedResponse(true))
    }
}
