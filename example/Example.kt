// The start: does the cluster host's part on the stand-in, then runs both repairs through WriteAliasRepair.
import kotlinx.coroutines.runBlocking
import org.opensearch.alerting.util.WriteAliasRepair
import org.opensearch.cluster.service.AliasMetadata
import org.opensearch.cluster.service.ClusterService
import org.opensearch.cluster.service.IndexMetadata
import org.opensearch.snapshots.RestoreContext
import org.opensearch.transport.client.Client

fun main() = runBlocking {
    // The host's logging setting, so that WARN and INFO lines show too.
    System.setProperty("log4j2.level", "INFO")
    val alerts = ".opendistro-alerting-alert-history-write"
    val findings = ".opensearch-alerting-finding-history-write"
    val clusterService = ClusterService()
    val indices = clusterService.state().metadata.indices
    indices += IndexMetadata("alert-history-000002", 2, alerts to AliasMetadata(null))
    indices += IndexMetadata("finding-history-000001", 1, findings to AliasMetadata(null))
    indices += IndexMetadata("finding-history-000002", 2, findings to AliasMetadata(null))
    // The restore brings back an older index that carries the same alias.
    val restored = IndexMetadata("alert-history-000001", 1, alerts to AliasMetadata(null))
    indices += restored
    val repair = WriteAliasRepair(Client(clusterService), clusterService)
    repair.repair(RestoreContext("nightly", listOf(restored.index)))
    repair.repair(findings)
    clusterService.state().metadata.indicesLookup.forEach { (alias, abstraction) ->
        println("$alias names ${abstraction.indices.orEmpty().map { it.index.name }}")
    }
}
