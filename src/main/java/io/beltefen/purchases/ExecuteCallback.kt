/*
 * Bridges OkHttp's asynchronous callbacks to a suspended coroutine, resuming it with either the
 * response or a wrapped error.
 */
package io.beltefen.purchases

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp [Callback] that resumes a [kotlin.coroutines.Continuation] with the response or failure.
 */
class ExecuteCallback(private val cont: Continuation<Response>) : Callback {
    /**
     * Transport failures become a NETWORK_ERROR PurchasesError that keeps the IOException as
     * cause, with a fallback message when it has none.
     */
    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(
            PurchasesError(
                e.message ?: "Network request failed",
                PurchaseErrorCode.NETWORK_ERROR,
                cause = e,
            ),
        )
    }

    /**
     * Every HTTP status resumes normally, because this callback never inspects the response code.
     */
    override fun onResponse(call: Call, response: Response) {
        cont.resume(response)
    }
}
