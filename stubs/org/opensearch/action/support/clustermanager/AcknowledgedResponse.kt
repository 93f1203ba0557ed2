// A stand-in for the cluster host's answer to a request that changes the cluster state.
package org.opensearch.action.support.clustermanager

class AcknowledgedResponse(val isAcknowledged: Boolean)
