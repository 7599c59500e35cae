package net.dorletia.app.zetacore.push

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.components.ZTPushComponent
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONArray
import java.util.Objects

object ZTPush : ZTPushComponent() {

    private val notificationPriorityMap = mapOf(
        "PRIORITY_DEFAULT" to NotificationCompat.PRIORITY_DEFAULT,
        "PRIORITY_HIGH" to NotificationCompat.PRIORITY_HIGH,
        "PRIORITY_LOW" to NotificationCompat.PRIORITY_LOW,
        "PRIORITY_MAX" to NotificationCompat.PRIORITY_MAX,
        "PRIORITY_MIN" to NotificationCompat.PRIORITY_MIN,
        "PRIORITY_NONE" to NotificationCompat.PRIORITY_DEFAULT
    )

    private val notificationVisibilityMap = mapOf(
        "PRIVATE" to NotificationCompat.VISIBILITY_PRIVATE,
        "PUBLIC" to NotificationCompat.VISIBILITY_PUBLIC,
        "SECRET" to NotificationCompat.VISIBILITY_SECRET
    )
    
    internal var notificationConfiguration: ZTNotificationConfig? = null

    internal var onZTNotificationCallBack: ((Map<String, String>) -> Unit)? = null

    internal var onNonZtNotificationCallBack: ((RemoteMessage) -> Unit)? = null

    const val NOTIFICATION_ACTION = "net.dorletia.app.push.ACTION"

    const val NOTIFICATION_ACTION_DISMISS = "net.dorletia.app.push.ACTION_DELETE"

    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default"

    const val DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default"

    const val DEFAULT_NOTIFICATION_CHANNEL_DESC = "Default notifications channel"

    internal var onBackGroundActionCallBack: ((ZTNotificationInfo) -> Unit)? = null

    /**
     * The configuration is read on every post, so a later call affects only the notifications
     * posted after it.
     */
    fun initConfig(config: ZTNotificationConfig) {
        notificationConfiguration = config
    }

    /**
     * Handles the incoming remote message and determines whether it is a ZT notification.
     * If it is a ZT notification, it processes and shows it using the provided context.
     *
     * @param context The context of the application or service.
     * @param remoteMessage The FCM remote message to be processed.
     * @param smallIcon The resource ID of the small icon to be used in the notification. If not provided, uses the configured small icon or the app's icon.
     * @return true if the message was handled as a ZT notification, false otherwise.
     */
    fun handleMessage(
        context: Context,
        remoteMessage: RemoteMessage,
        @DrawableRes smallIcon: Int = notificationConfiguration?.smallIcon ?: context.applicationInfo.icon
    ): Boolean {
        // The ZT callback fires as soon as posting has started. When ZetaClient must first be
        // initialized or a media image is loading, the notification can appear after the callback.
        // If initialization fails, it does not appear at all.
        return if (isZTRemoteMessage(remoteMessage)) {
            handleZtNotification(context, remoteMessage.data, smallIcon)
            onZTNotificationCallBack?.invoke(remoteMessage.data)
            true
        } else {
            handleNonZtNotification(remoteMessage)
            false
        }
    }

    /**
     * Triggers the registered callback for non-ZT notifications.
     *
     * @param message The RemoteMessage received from FCM that is not a ZT notification.
     */
    private fun handleNonZtNotification(message: RemoteMessage) {
        onNonZtNotificationCallBack?.invoke(message)
    }

    /**
     * Handles a ZT notification by extracting its data and displaying it as a visual notification.
     *
     * @param context The context from which the notification is generated.
     * @param remoteMessage The FCM remote message containing the notification data.
     * @param smallIcon The resource ID of the small icon to be used in the notification.
     */
    private fun handleZtNotification(
        context: Context,
        remoteMessage: Map<String, String>,
        @DrawableRes smallIcon: Int
    ) = when {
        // When ZetaClient is not initialized, it is first initialized from the stored
        // configuration and the notification is posted from onCompleted. On failure this is only
        // logged and no notification is shown.
        ZetaClient.isInitialized() -> {
            val notificationData = prepareNotificationData(remoteMessage)
            postTheNotification(
                context = context,
                notificationData = notificationData,
                smallIcon = smallIcon,
                largeIcon = null
            )
        }

        else -> ZetaClient.initializeWithStoredConfiguration(
            context = context,
            onCompleted = {
                val notificationData = prepareNotificationData(remoteMessage)
                postTheNotification(
                    context = context,
                    notificationData = notificationData,
                    smallIcon = smallIcon,
                    largeIcon = null
                )
            },
            onError = { message ->
                ZTLogger.log(
                    message = "ZetaClient not initialized. Please initialize ZetaClient with a valid configuration. $message",
                )
            }
        )
    }

    /**
     * Displays a notification with the given data.
     *
     * @param context The context from which the notification is generated.
     * @param notificationData The data of the notification.
     * @param smallIcon The resource ID of the small icon to be used in the notification.
     * @param largeIcon The resource ID of the large icon to be used in the notification.
     */
    internal fun postTheNotification(
        context: Context,
        notificationData: ZTNotificationData,
        @DrawableRes smallIcon: Int,
        @DrawableRes largeIcon: Int?
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The same id goes to the builder on all versions. Below O no channel is created and the
        // id is ignored.
        val notificationChannelId = notificationConfiguration?.notificationChannel?.id ?: DEFAULT_NOTIFICATION_CHANNEL_ID

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelName = notificationConfiguration?.notificationChannel?.name ?: DEFAULT_NOTIFICATION_CHANNEL_NAME
            val notificationChannelDesc = notificationConfiguration?.notificationChannel?.description ?: DEFAULT_NOTIFICATION_CHANNEL_DESC
            val channel = NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Badges are shown unless the configuration turns them off. A null configuration uses
            // every default.
            val shouldShowBadge = notificationConfiguration?.notificationChannel?.showBadge ?: true
            channel.setShowBadge(shouldShowBadge)
            channel.description = notificationChannelDesc
            notificationConfiguration?.notificationChannel?.notificationSound?.let { sound ->
                if (sound != 0) {
                    val attributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build()
                    val soundUri = "android.resource://" + context.applicationInfo.packageName + "/" + sound
                    channel.setSound(Uri.parse(soundUri), attributes)
                }
            }

            // On O and later this runs on every post. When the channel id already exists, the
            // system updates only name and description. Sound and badge settings take effect only
            // when the channel is first created, and users can change them afterwards.
            notificationManager.createNotificationChannel(channel)
        }

        // The payload icon name is looked up as a drawable. A blank or unknown name gives 0, and
        // then smallIcon is used.
        val iconResourceId = getDrawableId(context, notificationData.icon).takeIf { it != 0 } ?: smallIcon
        // Below O the per-message priority decides how intrusive the notification is. On O and
        // later the channel importance takes over, which is always IMPORTANCE_DEFAULT here, and
        // setPriority has no effect.
        val builder = NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(iconResourceId)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.body)
            .setPriority(notificationData.priority)
            .setVisibility(notificationData.visibility)
            .setOngoing(notificationData.isSticky)
            .setAutoCancel(notificationConfiguration?.notificationChannel?.autoCancel ?: true)
        // 0 means no color. A fully transparent black such as "#00000000" also parses to 0 and is
        // skipped.
        if (notificationData.color != 0)
            builder.setColor(notificationData.color)

        if (largeIcon != null) {
            builder.setLargeIcon(IconCompat.createWithResource(context, largeIcon).toIcon(context))
        }
        if (notificationData.count > 0) {
            builder.setNumber(notificationData.count)
        }
        // This is taken before any PendingIntent is built because the same value serves in the
        // request codes, the LOCAL_ID extra and the notify id. An intent handler can therefore pass
        // it to removeNotification.
        val notificationLocalId = getNotificationNextId()
        setNotificationContentIntent(
            notificationData = notificationData,
            localId = notificationLocalId,
            context = context,
            builder = builder
        )

        notificationData.actions?.forEach { action ->
            builder.addAction(
                prepareNotificationAction(
                    context = context,
                    localId = notificationLocalId,
                    action = action,
                    notificationData = notificationData
                )
            )
        }

        // The image loads asynchronously and the builder is finished in the callback. On success
        // the bitmap is the collapsed large icon, and bigLargeIcon(null) hides it in the expanded
        // view. On failure the notification is still posted, without the picture.
        if (!notificationData.mediaUrl.isNullOrEmpty()) {
            ZetaClient.imageLoader.loadImage(
                url = notificationData.mediaUrl ?: "",
                onSuccess = { bitmap ->
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                    )
                    buildNotification(
                        notificationData,
                        notificationManager,
                        notificationLocalId,
                        builder
                    )
                },
                onError = {
                    buildNotification(
                        notificationData,
                        notificationManager,
                        notificationLocalId,
                        builder
                    )
                }
            )
        } else {
            buildNotification(
                notificationData,
                notificationManager,
                notificationLocalId,
                builder
            )
        }
    }

    /**
     * Builds and displays the notification.
     *
     * @param notificationData The data of the notification.
     * @param notificationManager The NotificationManager to display the notification.
     * @param notificationLocalId The local ID of the notification.
     * @param builder The NotificationCompat.Builder used to build the notification.
     */
    private fun buildNotification(
        notificationData: ZTNotificationData,
        notificationManager: NotificationManager,
        notificationLocalId: Int,
        builder: NotificationCompat.Builder
    ) {
        // The system keys a notification by tag plus id. removeNotification must get the same tag
        // to cancel a tagged one.
        if (notificationData.tag != null) {
            notificationManager.notify(
                notificationData.tag,
                notificationLocalId,
                builder.build()
            )
        } else {
            notificationManager.notify(
                notificationLocalId,
                builder.build()
            )
        }
        // Delivery is tracked only after notify. For media messages it waits until the image load
        // finishes or fails.
        trackNotificationDelivered(notificationData.id)
    }

    /**
     * Sets the content intent for the notification.
     *
     * @param notificationData The data of the notification.
     * @param localId The local ID of the notification.
     * @param context The context where the notification is generated.
     * @param builder The NotificationCompat.Builder used to build the notification.
     */
    private fun setNotificationContentIntent(
        notificationData: ZTNotificationData,
        localId: Int,
        context: Context,
        builder: NotificationCompat.Builder
    ) {
        if (notificationData.deepLink.isNullOrEmpty().not()) {
            val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(notificationData.deepLink))
            setNotificationDataToIntent(localId, deepLinkIntent, notificationData)
            deepLinkIntent.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val deepLinkPendingIntent = PendingIntent.getActivity(
                context,
                localId,
                deepLinkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            deepLinkIntent.putExtra("com.zmp.android.push.LOCAL_ID", localId)
            builder.setContentIntent(deepLinkPendingIntent)
        }
        // This runs after the deep link block, so when a message carries both, the click action
        // intent replaces the deep link as the content intent. The launcher below is used only
        // when both are empty.
        if (notificationData.clickAction.isNullOrEmpty().not()) {
            // This is an implicit intent whose action is the click action string. The tap opens
            // something only if an activity declares that action in an intent filter.
            val clickActionIntent = Intent(notificationData.clickAction)
            setNotificationDataToIntent(
                localId = localId,
                intent = clickActionIntent,
                notificationData = notificationData
            )
            val clickActionPendingIntent = PendingIntent.getActivity(
                context,
                localId,
                clickActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(clickActionPendingIntent)
        }

        val notificationReceiverIntent = Intent(context, ZTNotificationActionProxyReceiver::class.java).apply {
            action = NOTIFICATION_ACTION_DISMISS
            putExtra("com.zmp.android.push.LOCAL_ID", localId)
        }
        setNotificationDataToIntent(
            intent = notificationReceiverIntent,
            notificationData = notificationData,
            localId = localId
        )
        // The dismiss broadcast uses NOTIFICATION_ACTION_DISMISS, so it stays separate from the
        // NOTIFICATION_ACTION button broadcasts even with the same request code.
        // getNotificationActionIdentifier maps this action to "dismissed".
        val deleteIntent = PendingIntent.getBroadcast(
            context,
            localId,
            notificationReceiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setDeleteIntent(deleteIntent)

        // This is true only when both deep link and click action are empty and the configuration
        // allows app launch; a null configuration allows it. If the package has no launch intent,
        // no content intent is set here.
        if (shouldSetLauncher(notificationData)) {
            val packageManager = context.applicationContext.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage(context.applicationInfo.packageName)
            if (launchIntent != null) {
                launchIntent.apply {
                    // Assignment replaces the flags returned by getLaunchIntentForPackage instead
                    // of adding to them.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    setNotificationDataToIntent(
                        intent = this,
                        localId = localId,
                        notificationData = notificationData
                    )
                }
                val launchPendingIntent = PendingIntent.getActivity(
                    context,
                    localId,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                builder.setContentIntent(launchPendingIntent)
            }
        }
    }

    /**
     * Prepares a NotificationCompat.Action based on the provided action data.
     * If the action is a foreground action, it creates an implicit activity intent with the action ID as its action.
     * Otherwise, it creates a broadcast intent targeted at [ZTNotificationActionProxyReceiver].
     *
     * @param context The context used to create the pending intents.
     * @param localId The local ID of the notification.
     * @param action The action data containing information about the action.
     * @param notificationData The notification data associated with the action.
     * @return The prepared NotificationCompat.Action.
     */
    internal fun prepareNotificationAction(
        context: Context,
        localId: Int,
        action: ZTNotificationActionData,
        notificationData: ZTNotificationData
    ): NotificationCompat.Action {
        val pendingIntent: PendingIntent? = when {
            action.isForeGround -> {
                // The action id becomes the intent action. getNotificationActionIdentifier later
                // reports this id because it equals the action_value extra.
                val intent = Intent(action.actionId)
                setNotificationDataToIntent(localId, intent, notificationData)
                setNotificationDataToActionIntent(intent, action)
                PendingIntent.getActivity(
                    context,
                    localId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            else -> {
                val receiverIntent = Intent(context, ZTNotificationActionProxyReceiver::class.java).apply {
                    this.action = NOTIFICATION_ACTION
                }
                setNotificationDataToIntent(localId, receiverIntent, notificationData)
                setNotificationDataToActionIntent(receiverIntent, action)
                // Android matches PendingIntents by request code and intent filter fields (action,
                // data, component), not by extras. FLAG_UPDATE_CURRENT overwrites the extras of a
                // match with those of the newest intent, so each button's request code also
                // carries its action id.
                PendingIntent.getBroadcast(
                    context,
                    Objects.hash(localId, action.actionId),
                    receiverIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        }

        val iconId = getDrawableId(context, action.icon)

        return NotificationCompat.Action(
            iconId,
            action.name,
            pendingIntent
        )
    }

    /**
     * Determines if the given RemoteMessage is a ZT (Zeta) remote message.
     *
     * @param remoteMessage The RemoteMessage to check.
     * @return true if the message is a ZT remote message, false otherwise.
     */
    internal fun isZTRemoteMessage(remoteMessage: RemoteMessage): Boolean {
        val data = remoteMessage.data

        // A message counts as ZT when it has both title and body, or when it has a message id. A
        // title without a body and without an id goes to the non-ZT callback.
        val hasTitleAndBody = data.containsKey("com.zmp.android.title") && data.containsKey("com.zmp.android.body")

        val hasMessageId = data.containsKey("com.zmp.android.message_id")

        return hasTitleAndBody || hasMessageId
    }

    /**
     * Prepares the notification data from the given remote message data.
     *
     * @param remoteMessage The remote message data to be processed.
     * @return The prepared ZTNotificationData object.
     */
    internal fun prepareNotificationData(
        remoteMessage: Map<String, String>
    ): ZTNotificationData {
        // Missing keys become "" or null. A malformed color or actions value throws:
        // Color.parseColor rejects unknown formats and JSONArray rejects invalid JSON. The
        // exception propagates out of handleMessage.
        return ZTNotificationData(
            id = remoteMessage["com.zmp.android.message_id"] ?: "",
            title = remoteMessage["com.zmp.android.title"] ?: "",
            body = remoteMessage["com.zmp.android.body"] ?: "",
            icon = remoteMessage["com.zmp.android.icon"] ?: "",
            isSticky = remoteMessage["com.zmp.android.sticky"]?.toBoolean() ?: false,
            clickAction = remoteMessage["com.zmp.android.click_action"] ?: "",
            deepLink = remoteMessage["com.zmp.android.deeplink"] ?: "",
            color = getColor(remoteMessage["com.zmp.android.color"] ?: ""),
            extra = remoteMessage["com.zmp.android.extra"],
            image = remoteMessage["com.zmp.android.image"],
            sound = remoteMessage["com.zmp.android.sound"] ?: "",
            priority = getNotificationPriority(remoteMessage["com.zmp.android.notification_priority"] ?: ""),
            count = remoteMessage["com.zmp.android.notification_count"]?.toIntOrNull() ?: 0,
            visibility = getNotificationVisibility(remoteMessage["com.zmp.android.visibility"] ?: ""),
            tag = remoteMessage["com.zmp.android.tag"],
            actions = getNotificationActions(remoteMessage["com.zmp.android.actions"]),
            collapseKey = remoteMessage["com.zmp.android.collapse"],
            mediaType = remoteMessage["com.zmp.android.media_type"],
            mediaUrl = remoteMessage["com.zmp.android.media_url"],
            mediaExtension = remoteMessage["com.zmp.android.media_extension"]
        )
    }

    /**
     * Returns the list of notification actions parsed from a JSON string.
     *
     * @param actionsJson The JSON string containing the array of notification actions.
     * @return A list of ZTNotificationActionData objects parsed from the JSON string.
     */
    private fun getNotificationActions(actionsJson: String?): List<ZTNotificationActionData> {
        val actionsList = mutableListOf<ZTNotificationActionData>()

        if (!actionsJson.isNullOrEmpty()) {
            val jsonArray = JSONArray(actionsJson)

            // Each element must be a JSON object, otherwise getJSONObject throws. Elements that
            // fromJson cannot parse are skipped. Null or empty input gives an empty list.
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val actionData = ZTNotificationActionData.fromJson(jsonObject.toString())
                actionData?.let {
                    actionsList.add(it)
                }
            }
        }

        return actionsList
    }

    /**
     * Retrieves the drawable resource ID from the given context and icon name.
     *
     * @param context The context used to access resources.
     * @param icon The name of the icon.
     * @return The drawable resource ID if found, otherwise 0.
     */
    @SuppressLint("DiscouragedApi")
    internal fun getDrawableId(context: Context, icon: String?): Int {
        // getIdentifier returns 0 when no drawable has that name.
        return if (!icon.isNullOrEmpty()) {
            context.resources.getIdentifier(
                icon,
                "drawable", ZTDeviceUtil.getApplicationId(context)
            )
        } else 0
    }

    /**
     * Returns the corresponding [NotificationCompat] priority for the given [priority] string.
     * If the provided [priority] does not match any known priority, returns [NotificationCompat.PRIORITY_DEFAULT].
     */
    private fun getNotificationPriority(priority: String): Int {
        // Unknown or empty strings and "PRIORITY_NONE" all give PRIORITY_DEFAULT.
        return notificationPriorityMap[priority] ?: NotificationCompat.PRIORITY_DEFAULT
    }

    /**
     * Returns the corresponding [NotificationCompat] visibility for the given [visibility] string.
     * If the provided [visibility] does not match any known visibility, returns [NotificationCompat.VISIBILITY_PUBLIC].
     */
    private fun getNotificationVisibility(visibility: String): Int {
        // An empty or unknown value gives VISIBILITY_PUBLIC, so the content shows on the lock
        // screen unless the payload says otherwise.
        return notificationVisibilityMap[visibility] ?: NotificationCompat.VISIBILITY_PUBLIC
    }

    /**
     * Parses the given [colorValue] to retrieve the corresponding color as an integer.
     *
     * If the [colorValue] is not empty, it is parsed to an integer color code. A bare hex code is prefixed with "#"
     * before parsing; any other value, such as "#FF0000" or a color name, is parsed as it is by [Color.parseColor].
     *
     * If the [colorValue] is empty, it retrieves the color from the notification configuration.
     */
    private fun getColor(colorValue: String): Int {
        return if (colorValue.isNotEmpty()) {
            // "FF0000" becomes "#FF0000" and parses to 0xFFFF0000. An empty value falls back to
            // the configured color, and 0 means no color.
            Color.parseColor(
                if (colorValue.matches(Regex("[0-9a-fA-F]+"))) {
                    "#$colorValue"
                } else {
                    colorValue
                }
            )
        } else {
            notificationConfiguration?.color ?: 0
        }
    }

    /**
     * Determines whether the app should be launched for the given notification data.
     *
     * @param notificationData The notification data to check.
     * @return true if the app should be launched, false otherwise.
     */
    internal fun shouldLaunchTheApp(notificationData: ZTNotificationData): Boolean {
        // Unlike shouldSetLauncher, this looks only at the deep link and ignores the click action
        // and the configuration.
        return notificationData.deepLink.isNullOrEmpty()
    }

    /**
     * Sets the notification data to the given intent.
     *
     * @param localId The local ID of the notification.
     * @param intent The intent to set the data to.
     * @param notificationData The notification data to set.
     */
    internal fun setNotificationDataToIntent(
        localId: Int,
        intent: Intent,
        notificationData: ZTNotificationData
    ) {
        // LOCAL_ID, message id and sticky are always written. The other fields are written only
        // when non-empty, so readers see null for absent ones.
        intent.putExtra("com.zmp.android.push.LOCAL_ID", localId)
        intent.putExtra("com.zmp.android.message_id", notificationData.id)
        if (!notificationData.clickAction.isNullOrEmpty()) {
            intent.putExtra("com.zmp.android.click_action", notificationData.clickAction)
        }
        if (!notificationData.deepLink.isNullOrEmpty()) {
            intent.putExtra("com.zmp.android.deeplink", notificationData.deepLink)
        }
        if(!notificationData.tag.isNullOrEmpty()) {
            intent.putExtra("com.zmp.android.tag", notificationData.tag)
        }
        if (!notificationData.extra.isNullOrEmpty()) {
            intent.putExtra("com.zmp.android.extra", notificationData.extra)
        }
        if (notificationData.body.isNotEmpty()) {
            intent.putExtra("com.zmp.android.body", notificationData.body)
        }
        if (notificationData.title.isNotEmpty()) {
            intent.putExtra("com.zmp.android.title", notificationData.title)
        }
        if (!notificationData.collapseKey.isNullOrEmpty()) {
            intent.putExtra("com.zmp.android.collapse", notificationData.collapseKey)
        }
        intent.putExtra("com.zmp.android.sticky", notificationData.isSticky)
    }

    /**
     * Sets the notification action data to the given intent.
     *
     * @param intent The intent to set the data to.
     * @param action The notification action data to set.
     */
    private fun setNotificationDataToActionIntent(
        intent: Intent,
        action: ZTNotificationActionData
    ) {
        intent.putExtra("action_value", action.actionId)
        intent.putExtra("action_title", action.name)
        if (!action.description.isNullOrEmpty()) {
            intent.putExtra("action_description", action.description)
        }
        intent.putExtra("action_is_foreground", action.isForeGround)
    }

    /**
     * Sets a callback to be invoked when the notification performs a background action.
     *
     * @param onBackGroundActionCallBack The callback to be invoked with the associated [ZTNotificationInfo].
     */
    fun setActionBackgroundCallback(onBackGroundActionCallBack: (ZTNotificationInfo) -> Unit) {
        this.onBackGroundActionCallBack = onBackGroundActionCallBack
    }

    /**
     * Sets a callback to be invoked when a non-ZT (Zeta) notification is received.
     *
     * @param onNonZtNotificationCallBack The callback to be invoked with the associated [RemoteMessage] if Zeta notification is not received.
     */
    fun setNonZtNotificationCallback(onNonZtNotificationCallBack: (RemoteMessage) -> Unit) {
        this.onNonZtNotificationCallBack = onNonZtNotificationCallBack
    }

    /**
     * Retrieves the notification information from the provided [intent].
     * Returns null if the intent does not contain valid notification information.
     */
    fun getNotificationInfo(intent: Intent): ZTNotificationInfo? {
        var notificationInfo: ZTNotificationInfo? = null
        val intentAction = intent.action
        val messageId = intent.getStringExtra("com.zmp.android.message_id") ?: ""
        val clickAction = intent.getStringExtra("com.zmp.android.click_action")
        // The deep link is read from the intent data, which only the deep link content intent
        // sets. The "com.zmp.android.deeplink" extra is not read here, so taps through a click
        // action, a button or the launcher give a null deep link.
        val deepLink = intent.data?.toString()
        val title = intent.getStringExtra("com.zmp.android.title") ?: ""
        val body = intent.getStringExtra("com.zmp.android.body") ?: ""
        val extra = intent.getStringExtra("com.zmp.android.extra")
        val localId = intent.getIntExtra("com.zmp.android.push.LOCAL_ID", 0)
        val actionTitle = intent.getStringExtra("action_title") ?: ""
        val actionDescription = intent.getStringExtra("action_description")
        val actionValue = intent.getStringExtra("action_value") ?: ""
        val isForeGround = intent.getBooleanExtra("action_is_foreground", false)
        val tag = intent.getStringExtra("com.zmp.android.tag")
        // Action info is built only when both title and value are present. Intents created without
        // a button carry neither.
        val actionInfo = when {
            actionTitle.isNotEmpty() &&
                    actionValue.isNotEmpty() -> ZTNotificationActionInfo(
                name = actionTitle,
                description = actionDescription,
                actionValue = actionValue,
                isForeGround = isForeGround
            )

            else -> null
        }
        when {
            // Without a message id the intent is not treated as a notification intent, and null is
            // returned. A missing LOCAL_ID reads as 0.
            messageId.isNotEmpty() -> {
                notificationInfo = ZTNotificationInfo(
                    id = messageId,
                    localNotificationId = localId,
                    title = title,
                    body = body,
                    intentAction = intentAction,
                    clickAction = clickAction,
                    deepLink = deepLink,
                    extra = extra,
                    actionInfo = actionInfo,
                    tag = tag
                )
            }
        }
        return notificationInfo
    }

    /**
     * Determines whether the application launcher should be opened based on the provided notification data.
     *
     * @param notificationData The ZTNotificationData object containing information about the notification.
     * @return true, if the deep link and click action of the notification data are both empty
     *         and the application launcher is enabled in the notification configuration; otherwise, false.
     */
    internal fun shouldSetLauncher(notificationData: ZTNotificationData): Boolean {
        return notificationData.deepLink.isNullOrEmpty() && notificationData.clickAction.isNullOrEmpty() && (notificationConfiguration?.enableAppLaunch ?: true)
    }

    /**
     * Removes a notification identified by the given [localId].
     *
     * @param context  The application context.
     * @param localId  The local ID of the notification to be removed.
     * @param tag      Optional tag associated with the notification. Default is null.
     *
     * @see [NotificationManager.cancel]
     */
    fun removeNotification(context: Context, localId: Int, tag: String? = null) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(
            tag,
            localId
        )
        ZTLogger.log(
            message = "Notification removed:$localId",
        )
    }

    /**
     * Generates the next notification ID based on the current time.
     *
     * @return The next notification ID.
     */
    internal fun getNotificationNextId(): Int {
        // The id is the current time in milliseconds cut to its low 32 bits, so it can be negative
        // and it wraps. For example, 4_294_967_297 ms gives 1. Two posts in the same millisecond
        // get the same id, and with the same tag the second replaces the first.
        return ZTSystem.currentTimeMillis().toInt()
    }

    /**
     * Tracks the delivery of a notification with the given ID.
     *
     * @param notificationId The ID of the delivered notification.
     */
    fun trackNotificationDelivered(notificationId: String) {
        ZetaClient.event.trackPushEvent(
            "delivered",
            mapOf(
                "zt_message_id" to mapOf(
                    "message_id" to notificationId,
                    "timestamp" to
                            ZTDeviceUtil.formatDateToIso(ZTSystem.currentTimeMillis())
                ),
                "channel" to "push-notification"
            )
        )
    }

    /**
     * Tracks the occurrence of an event associated with a notification.
     *
     * @param notificationInfo The notification information containing the details of the event.
     */
    fun trackEvent(notificationInfo: ZTNotificationInfo) {
        ZetaClient.event.trackPushEvent(
            "clicked",
            mutableMapOf(
                "zt_message_id" to mapOf(
                    "message_id" to notificationInfo.id,
                    "timestamp" to
                            ZTDeviceUtil.formatDateToIso(ZTSystem.currentTimeMillis())
                ),
                "channel" to "push-notification",
                "zt_click_action" to mutableMapOf<String, Any>(
                    "action_identifier" to getNotificationActionIdentifier(
                        notificationInfo
                    )
                ).apply {
                    if (notificationInfo.deepLink != null) {
                        put("deeplink", notificationInfo.deepLink)
                    }
                    if (notificationInfo.actionInfo != null) {
                        put("category", notificationInfo.actionInfo.name)
                        put("is_foreground", notificationInfo.actionInfo.isForeGround)
                    }
                }
            ).apply {
                // The deep link is sent twice: as "url" at the top level and as "deeplink" inside
                // zt_click_action.
                if (notificationInfo.deepLink != null) {
                    put("url", notificationInfo.deepLink)
                }
            }
        )
    }

    /**
     * Returns the notification action identifier associated with the provided notification information.
     *
     * @param notificationInfo The notification information from which to retrieve the action identifier.
     * @return The notification action identifier.
     */
    private fun getNotificationActionIdentifier(notificationInfo: ZTNotificationInfo): String {
        // A background button gives its action_value, and a swipe gives "dismissed". A foreground
        // button gives its action id, because its intent action equals action_value. A deep link
        // tap (ACTION_VIEW) or a launcher tap gives "tapped".
        return when {
            notificationInfo.intentAction == NOTIFICATION_ACTION -> {
                notificationInfo.actionInfo?.actionValue ?: "tapped"
            }

            notificationInfo.intentAction == NOTIFICATION_ACTION_DISMISS -> "dismissed"
            notificationInfo.intentAction.isNullOrEmpty().not() -> {
                if (notificationInfo.intentAction == notificationInfo.actionInfo?.actionValue)
                    notificationInfo.intentAction!!
                else
                    "tapped"
            }

            else -> "tapped"
        }
    }

    /**
     * Fetches the device token from FCM (Firebase Cloud Messaging).
     *
     * @param onDeviceToken Callback function that receives the device token.
     *                     If the token fetch is successful, the token is provided.
     *                     If the token fetch fails, null is provided as the token value.
     */
    override fun fetchDeviceToken(onDeviceToken: (String?) -> Unit) {
        // The listener runs asynchronously when the token task completes. On failure the caller
        // gets null rather than an exception.
        (runCatching { FirebaseMessaging.getInstance() }.getOrNull() ?: return onDeviceToken(null)).token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token: String = task.result
                onDeviceToken(token)
            } else {
                onDeviceToken(null)
            }
        }
    }

    /**
     * Checks the status of Google Play Services on the device.
     * @param context The application context used to access device information.
     * @param result The callback function to receive the result of the status check as a [PlayServicesStatus] enum.
     *               It is not invoked when Google Play Services is enabled and up to date.
     */
    fun checkGooglePlayServicesStatus(context: Context, result: (PlayServicesStatus) -> Unit) {
        // The callback runs only when there is a problem: any exception (such as the package not
        // being found), a disabled package, or a version code below the threshold. An enabled
        // package at or above the threshold produces no call.
        try {
            val packageInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
            val isEnabled = context.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
            if (isEnabled) {
                // longVersionCode exists from P onward. Earlier versions only have the int
                // versionCode.
                val versionCode: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode
                if (versionCode.toLong() < ZTPushConstants.MINIMUM_GPS_VERSION) result(PlayServicesStatus.UPDATE_GPS)
            } else result(PlayServicesStatus.ENABLE_GPS)
        } catch (exception: Exception) {
            result(PlayServicesStatus.MISSING_GPS)
        }
    }

    /**
     * Sets a callback to be invoked when a Zeta notification is received.
     *
     * @param onZTNotificationCallBack The callback to be invoked with the associated data map.
     */
    fun setZtNotificationCallback(onZTNotificationCallBack: (Map<String, String>) -> Unit) {
        this.onZTNotificationCallBack = onZTNotificationCallBack
    }
}
