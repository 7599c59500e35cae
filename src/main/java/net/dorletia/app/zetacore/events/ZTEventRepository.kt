/*
 * Contract for submitting one event for a site and user; type defaults to ZTEventType.EVENT and
 * the result carries a Boolean success flag.
 */
package net.dorletia.app.zetacore.events

import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.events.model.ZTEventData

internal interface ZTEventRepository {
    suspend fun sendEvent(
        siteId: String,
        uid: String,
        bsin: String,
        data: ZTEventData,
        type: ZTEventType = ZTEventType.EVENT,
        eventKey: String,
    ): Result<Boolean>
}
