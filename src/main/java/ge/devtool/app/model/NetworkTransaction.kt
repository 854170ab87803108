package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** One captured HTTP exchange. */
@Serializable
data class NetworkTransaction(
    val id: String,
    val timestampMs: Long = 0L,
    val method: String = "GET",
    val url: String = "",
    /** Zero or below while no response has come. */
    val responseCode: Int = 0,
    val isError: Boolean = false,
    val errorMessage: String = "",
    val durationMs: Long = 0L,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
    /** The mock that answered it, or null when the real server did. */
    val mockId: String? = null,
)

/**
 * Depends on mockId alone; responseCode and isError play no part.
 */
val NetworkTransaction.wasMocked: Boolean get() = mockId != null

/** The response body's size in bytes. */
val NetworkTransaction.shownResponseSize: Long get() = responseBody?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L
