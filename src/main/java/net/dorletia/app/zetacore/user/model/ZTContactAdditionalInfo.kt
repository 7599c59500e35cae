/*
 * Optional contact details serialized as a flat JSON object with snake_case keys, which ZTContact
 * merges into its own JSON. The list and map are written only when non-empty, and the status is
 * written as its lowercase value string.
 */
package net.dorletia.app.zetacore.user.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONArray
import org.json.JSONObject

data class ZTContactAdditionalInfo (
    val preferences: List<String>? = mutableListOf("standard"),
    val subscriptionStatus: ZTContactSubscriptionStatus? = null,
    val contactProperties: Map<String, String>? = null,
    val inactivityReason: String? = null,
    val signedUpAt: String? = null,
    val doubleOptInStatus: String? = null,
    val phoneType: String? = null,
    val lastSent: String? = null,
    val lastOpened: String? = null,
    val lastClicked: String? = null
): ZTModel {
    // Empty or missing string values are put as null, which leaves the key out of the JSON.
    override fun toJson(): JSONObject = JSONObject().apply json@{
        preferences?.apply {
            if (this.isNotEmpty()) {
                val jsonArray = JSONArray()
                this.forEach {
                    jsonArray.put(it)
                }
                this@json.put("preferences", jsonArray)
            }
        }
        // Writes the enum's wire string, so ACTIVE becomes "active".
        subscriptionStatus?.apply { this@json.put("subscription_status", this.value) }
        contactProperties?.apply {
            // The map is nested as a JSON object, so {"tier": "gold"} appears under
            // contact_properties.
            if (this.isNotEmpty()) this@json.put("contact_properties", JSONObject(this))
        }
        // When the field is null or empty, the chain yields null, yet apply still runs on that
        // null. The put then receives null, and each field below follows the same path.
        inactivityReason?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("inactivity_reason", this) }

        signedUpAt?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("signed_up_at", this) }

        doubleOptInStatus?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("double_opt_in_status", this) }

        phoneType?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("phone_type", this) }

        lastSent?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("last_sent", this) }

        lastOpened?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("last_opened", this) }

        lastClicked?.takeIf { it.isNotEmpty() }
            .apply { this@json.put("last_clicked", this) }
    }
}
