// A stand-in for the cluster host's listener, through which its client answers a request once.
package org.opensearch.action

interface ActionListener<T> {
    fun onResponse(response: T)

    fun onFailure(e: Exception)
}
