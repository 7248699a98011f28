/*
 * Gson model of a resolve reply, whose Answer list may be absent.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class IpResponse(
    @SerializedName("Answer")
    val answer: List<Answer>? = null
)
