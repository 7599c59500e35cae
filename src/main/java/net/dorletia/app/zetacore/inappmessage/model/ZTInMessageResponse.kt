/*
 * Turns one in-app message model into a ZTMessageEntity row for storage, and gives null instead of
 * a row when the message has no content.
 */
package net.dorletia.app.zetacore.inappmessage.model

import net.dorletia.app.zetacore.common.isoToMilliSeconds
import net.dorletia.app.zetacore.database.ZTMessageEntity
import net.dorletia.app.zetacore.database.ZTMessageStatus

internal fun ZTInAppDataModel.toMessageEntity(
    uid: String = "",
    bsin: String,
    status: ZTMessageStatus = ZTMessageStatus.NEW,
): ZTMessageEntity? {
    val messageContent = content ?: return null // return null if content is null
    // The id is left null and createdDate is the time of conversion. The uid gets a prefix in
    // messageId, so uid "m1" becomes "IN_APP:m1".
    return ZTMessageEntity(
        id = null,
        createdDate = System.currentTimeMillis(),
        messageType = "IN_APP",
        messageData = messageContent.toJson().toString(),
        uid = uid,
        bsin = bsin,
        messageId = "IN_APP:$messageUid",
        status = status,
        tags = "",
        expiry = messageContent.expireDate.isoToMilliSeconds()
    )
}
