package org.opensearch.alerting.opensearchapi

import org.opensearch.action.ActionListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Calls [block] with a listener and suspends until the listener is answered: returns the response, or throws the
 * failure.
 */
suspend fun <C, T> C.suspendUntil(block: C.(ActionListener<T>) -> Unit): T =
    suspendCoroutine { continuation ->
        block(
            object : ActionListener<T> {
                override fun onResponse(response: T) = continuation.resume(response)

                override fun onFailure(e: Exception) = continuation.resumeWithException(e)
            },
        )
    }
