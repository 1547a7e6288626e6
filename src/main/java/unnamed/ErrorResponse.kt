/*
 * Holds the three strings of an error reply; @Keep stops shrinking from removing it.
 */
package unnamed

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
    val error: String,
    val error_description: String,
    val errorReason: String
)
