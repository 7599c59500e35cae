/*
 * Serializes event data to a JSON POST request for the site's event URL and passes it, with bsin,
 * uid, type and eventKey, to requestManager.addRequest.
 */
package net.dorletia.app.zetacore.events

import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.events.model.ZTEventData
import net.dorletia.app.zetacore.network.ZTHttpMethod
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRequestBody
import net.dorletia.app.zetacore.network.ZTRequestManager

internal class ZTEventRepositoryImpl(private val requestManager: ZTRequestManager) :
    ZTEventRepository {

    override suspend fun sendEvent(
        siteId: String,
        uid: String,
        bsin: String,
        data: ZTEventData,
        type: ZTEventType,
        eventKey: String
    ): Result<Boolean> {
        val request =
            ZTRequest(
                ZTEndPoint.getEventUrl(siteId),
                ZTHttpMethod.POST,
                ZTRequestBody.Json(data.toJson().toString()),
                emptyMap(),
                false
            )
        val result =
            requestManager.addRequest(
                bsin,
                uid,
                request,
                type,
                eventKey
            )
        // This never builds a Result.failure: a null return from addRequest, or one without an id,
        // gives Result.success(false), and any exception thrown by addRequest propagates to the
        // caller rather than being wrapped.
        return Result.success(result?.id != null)
    }
}
