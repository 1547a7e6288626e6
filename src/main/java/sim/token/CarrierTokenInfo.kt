/*
 * Turns a SIM's carrier token details into JSON by wrapping key-value TokenElement entries in a
 * Token and serializing it with Gson.
 */
package sim.token

import com.google.gson.Gson
import dat.session.Token
import dat.session.TokenElement

data class CarrierTokenInfo(
    val imsi: String,
    var carrierToken: String = "",
    var slotIndex: Int = -1,
    var simType: String = "SIM",
    var carrierName: String = ""
) {
    fun toJson(): String {
        var list = mutableListOf<TokenElement>()
        // The id is slotIndex plus one, so the default -1 becomes "0" and slot 0 becomes "1".
        list.add(
            TokenElement(
            "id",(slotIndex+1).toString()
        ))
        list.add(
            TokenElement(
                "carrier_token",carrierToken
            )
        )
        list.add(
            TokenElement(
                "sim_type",simType
            )
        )
        list.add(
            TokenElement(
                "carrier",carrierName
            )
        )
        // The list is passed in insertion order: id, carrier_token, sim_type, carrier.
        return Gson().toJson(Token(list))
    }
}
