/*
 * Builds a Volley retry policy: timeout seconds times 1000 as milliseconds, zero retries.
 */
package br.com.lanbero.qfome.util

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RetryPolicy

fun getRetryPolicy(timeout: Int): RetryPolicy {
    return DefaultRetryPolicy(
        timeout * 1000,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    )
}
