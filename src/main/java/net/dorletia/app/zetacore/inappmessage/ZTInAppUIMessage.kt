package net.dorletia.app.zetacore.inappmessage

import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessage
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppMessageContent
import net.dorletia.app.zetacore.inappmessage.model.ZTUIImage
import net.dorletia.app.zetacore.inappmessage.model.ZTUILabel

/**
 * A stored in-app message as the UI shows it; expire is in epoch milliseconds.
 */
data class ZTInAppUIMessage(
    val messageId: String,
    val expire: Long,
    val content: ZTInAppMessageContent
) {

    /**
     * Maps to the app-facing model: title and body come from the "title" and "body" labels, and
     * the URLs from the first "deeplink" and "weblink" actions.
     */
    fun toInnAppDataModel(): ZTInAppMessage {
        val labels = content.components.filterIsInstance<ZTUILabel>()
        return ZTInAppMessage(
            messageId = messageId,
            title = labels.firstOrNull { it.subtype == "title" }?.text,
            body = labels.firstOrNull { it.subtype == "body" }?.text,
            images = content.components.filterIsInstance<ZTUIImage>().map { it.url },
            deeplinkUrl = content.actions.firstOrNull { it.type == "deeplink" }?.androidUrl,
            webLinkUrl = content.actions.firstOrNull { it.type == "weblink" }?.androidUrl,
            additionalValues = content.additionalValues
        )
    }
}
