/*
 * Declares the contract for user identifier lookup, device, push and location updates, plus a
 * fluent Builder that collects profile fields. Each Builder setter stores one field and returns
 * the same builder for chaining. submit first forwards any set location to the auto-track event
 * manager, then packs all fields, unset ones as null, into a ZTUser for
 * ZTUserManagerImpl.updateUser.
 */
package net.dorletia.app.zetacore.user

import android.content.Context
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.user.model.ZTLocation
import net.dorletia.app.zetacore.user.model.ZTUser
import net.dorletia.app.zetacore.user.model.ZTUserEmail
import net.dorletia.app.zetacore.user.model.ZTUserPhone
import net.dorletia.app.zetacore.user.model.ZTUserPushContact

interface ZTUserManager {

    suspend fun getBsin(): String?
    suspend fun getCachedBsin(): String?
    fun syncDeviceDetails(activityContext: Context)
    fun updatePushToken(token: String)
    fun setAdvertisementId(advertisementId: String)
    fun setAppSetId(appSetId: String)
    fun trackLocation(latitude: Double, longitude: Double, foreground: Boolean)
    fun clear()
    fun updateUser(user: ZTUser)

    class Builder {
        // Every field starts null and stays null unless its setter runs; calling a setter twice
        // keeps the last value.
        private var uid: String? = null
        private var name: String? = null
        private var firstName: String? = null
        private var lastName: String? = null
        private var signedUpAt: String? = null
        private var email: ZTUserEmail? = null
        private var phone: ZTUserPhone? = null
        private var pushContact: ZTUserPushContact? = null
        private var source: String? = null
        private var location: ZTLocation? = null
        private var additionalProperties: Map<String, Any>? = null

        fun setUid(uid: String) = apply { this.uid = uid }
        fun setName(name: String) = apply { this.name = name }
        fun setFirstName(firstName: String) = apply { this.firstName = firstName }
        fun setLastName(lastName: String) = apply { this.lastName = lastName }
        fun setSignedUpAt(signedUpAt: String) = apply { this.signedUpAt = signedUpAt }
        fun setEmail(email: ZTUserEmail) = apply { this.email = email }
        fun setPhone(phone: ZTUserPhone) = apply { this.phone = phone }
        fun setSource(source: String) = apply { this.source = source }
        // The coordinates are wrapped into a ZTLocation at once; foreground defaults to false, so
        // setLocation(1.0, 2.0) stores ZTLocation(1.0, 2.0, false).
        fun setLocation(latitude: Double, longitude: Double, foreground: Boolean = false) = apply { this.location = ZTLocation(latitude, longitude, foreground) }
        fun setAdditionalProperties(properties: Map<String, Any>) = apply { this.additionalProperties = properties }

        fun submit() {
            // Location is tracked only when setLocation was called; otherwise the user is still
            // sent, with location null.
            location?.let {
                ZetaClient.autoTrackEventManager.trackLocation(it.latitude, it.longitude, it.isForeground)
            }
            // firstName and lastName are passed before name here, not in field order.
            val user = ZTUser(uid, firstName, lastName, name, signedUpAt, email, phone, pushContact, source, location, additionalProperties)
            ZTUserManagerImpl.updateUser(user)
        }
    }

    fun builder(): Builder

}
