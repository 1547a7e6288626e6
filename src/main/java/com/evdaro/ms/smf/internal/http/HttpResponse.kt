package com.evdaro.ms.smf.internal.http

/**
 * The status, headers and body of one HTTP exchange.
 */
class HttpResponse(val code: Int, private val headers: Map<String?, List<String>>, val body: String?) {

    val isSuccessful: Boolean
        get() = code in 200..299

    fun getHeaderValue(name: String): String? =
        headers.entries.firstOrNull { name.equals(it.key, ignoreCase = true) }?.value?.firstOrNull()
}
