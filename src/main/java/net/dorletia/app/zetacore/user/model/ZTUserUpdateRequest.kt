/*
 * Builds the JSON body of a subscriber update request. The body holds a "subscriber" object with
 * bsin, the user's non-empty profile fields, contacts and properties, plus an optional
 * clear_session flag and app_instance_id. Each serialized contact first gets app_instance_id
 * merged into its contact properties. Companion helpers work on already-serialized JSON strings:
 * one writes a bsin into the subscriber object, the other reports whether a non-empty bsin is
 * present.
 */
package net.dorletia.app.zetacore.user.model

import net.dorletia.app.zetacore.network.ZTModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Model to represent user update request to Zeta
 */
data class ZTUserUpdateRequest(
    val bsin: String = "",
    val appInstanceId: String,
    val user: ZTUser?,
    val clearSession: Boolean?=null
) : ZTModel {
    override fun toJson(): JSONObject {
        val jsonData = JSONObject()

        val subscriberObject = JSONObject()
        // Starts from the user's properties map, or empty when the user or the map is null;
        // location coordinates are added to it later.
        val propertiesObject = user?.properties?.let { JSONObject(it) } ?: JSONObject()

        // Always written, even as the default empty string, so isBsinAvailable later treats this
        // request as lacking a bsin.
        subscriberObject.put("bsin", bsin)

        user?.let {
            if (!it.uid.isNullOrEmpty()) subscriberObject.put("uid", it.uid)
            if (!it.firstName.isNullOrEmpty()) subscriberObject.put("first_name", it.firstName)
            if (!it.lastName.isNullOrEmpty()) subscriberObject.put("last_name", it.lastName)
            if (!it.name.isNullOrEmpty()) subscriberObject.put("name", it.name)
            if (!it.signedUpAt.isNullOrEmpty()) subscriberObject.put("signed_up_at", it.signedUpAt)
            if (!it.source.isNullOrEmpty()) subscriberObject.put("source", it.source)

            val contactsArray = JSONArray()
            // A contact is skipped when its email, phone or device identifier is empty; the order
            // is email, phone, then push.
            it.email?.let { email ->
                if ((email.email.length) > 0) {
                    contactsArray.put(
                        email.copy(additionalInfo = addAppInstanceIdToContactProperties(email))
                            .toJson()
                    )
                }
            }
            it.phone?.let { phone ->
                if (phone.phone.isNotEmpty()) {
                    contactsArray.put(
                        phone.copy(additionalInfo = addAppInstanceIdToContactProperties(phone))
                            .toJson()
                    )
                }
            }
            it.pushContact?.let { pushContact ->
                if (pushContact.deviceIdentifier.isNotEmpty()) {
                    contactsArray.put(pushContact.copy(additionalInfo = addAppInstanceIdToContactProperties(pushContact))
                        .toJson())
                }
            }
            // The contacts key is left out entirely when no contact qualified.
            if (contactsArray.length() > 0) {
                subscriberObject.put("contacts", contactsArray)
            }

            it.location?.let { location ->
                propertiesObject.put("ns_longitude", location.longitude)
                propertiesObject.put("ns_latitude", location.latitude)
            }

            // With no properties and no location, the properties key is omitted.
            if (propertiesObject.length() != 0) {
                subscriberObject.put("properties", propertiesObject)
            }
        }

        jsonData.put("subscriber", subscriberObject)
        // A null flag leaves clear_session out rather than sending false.
        clearSession?.let {
            jsonData.put("clear_session", it)
        }
        jsonData.put("app_instance_id", appInstanceId)

        return jsonData
    }

    private fun addAppInstanceIdToContactProperties(contact: ZTContact): ZTContactAdditionalInfo {
        // Existing contact properties are kept, but this request's appInstanceId replaces any
        // app_instance_id already there.
        val additionalInfo = contact.additionalInfo ?: ZTContactAdditionalInfo()
        val propertiesMap = mutableMapOf<String, String>()
        additionalInfo.contactProperties?.let { properties ->
            propertiesMap.putAll(properties)
        }
        propertiesMap["app_instance_id"] = appInstanceId
        return additionalInfo.copy(contactProperties = propertiesMap)
    }

    companion object {

        /**
         * Converting JSON with no BSIN to JSON with BSIN
         */
        fun updateJsonWithBsin(jsonData: String, bsin: String): JSONObject {
            val jsonObject = JSONObject(jsonData)
            // Without a subscriber object the JSON is returned unchanged; an unparsable string
            // makes the constructor throw.
            if (jsonObject.has("subscriber")) {
                val subscriberObject: JSONObject = jsonObject.getJSONObject("subscriber")
                subscriberObject.put("bsin", bsin)
            }
            return jsonObject
        }

        fun isBsinAvailable(jsonData: String): Boolean {
            return try {
                val jsonObject = JSONObject(jsonData)
                // optString yields an empty string for a missing bsin, so missing, empty and
                // unparsable input all give false.
                jsonObject.optJSONObject("subscriber")?.optString("bsin")?.isNotEmpty() == true
            } catch (e: Exception) {
                false
            }
        }
    }
}
