/*
 * Shows in-app messages one at a time, taking them from the repository's message stream and
 * passing them to the UI communicator. Messages are kept in a synchronized, insertion-ordered map.
 * A message is shown only when canShowInAppMessage passes: the app is in the foreground, the user
 * has not stopped in-app, an activity is held, the map is not empty and the UI state is READY. The
 * state moves from READY to IN_APP_SHOWING, then to IN_APP_APPEARED, and back to READY on dismiss.
 * A collector started in init re-runs the check on each new state value, so init must be called
 * before state changes can bring up a message.
 */
package net.dorletia.app.zetacore.inappmessage

import android.app.Activity
import android.content.Context

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedHashMap

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.common.ZTConnectivityObserver
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.common.ZTNetworkConnectivityObserver
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.database.ZTMessageStatus
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig

import org.jetbrains.annotations.VisibleForTesting

/**
 * The repository owns polling and storage. Lifecycle calls from outside flip the flags that gate
 * display, and the communicator reports dialog events back through a listener that is set again
 * before each show.
 */
internal class ZTInAppUseCaseImpl(
    private val context: Context,
    private val dataStore: ZTAndroidDataStore,
    private val repository: ZTInAppRepository,
    private val inAppUICommunicator: ZTInAppMessageUICommunicator,
) : ZTInAppUseCase {
    /**
     * This is true only between onApplicationResume and onApplicationPause, so nothing is shown
     * while the app is in the background.
     */
    private var isAppSafeToShowInApp: Boolean = false
    private var isInAppActive: Boolean = false
    /**
     * A SupervisorJob means one failing collector does not cancel the others launched in init or
     * onApplicationResume.
     */
    private val inAppScope = ZTIOScope(SupervisorJob())
    /**
     * This is written by the network collector and read by the polling callback. It stays
     * UNAVAILABLE until the observer first emits.
     */
    internal var connectivityStatus: ZTConnectivityObserver.STATUS =
        ZTConnectivityObserver.STATUS.UNAVAILABLE
    /**
     * The map is keyed by messageId. A message re-emitted with the same id replaces the stored
     * value but keeps its first insertion position, because LinkedHashMap ordering is by first
     * insert.
     */
    private val inAppMessageLinkedHashMap: MutableMap<String, ZTInAppUIMessage> =
        Collections.synchronizedMap(LinkedHashMap<String, ZTInAppUIMessage>())
    private val appLifeCycleState: MutableStateFlow<InAppUiState> =
        MutableStateFlow(InAppUiState.READY)
    /**
     * This defaults to true, so messages can show without inAppStart ever being called. Only
     * inAppStop turns it off.
     */
    private var isUserReadyToShowInApp: Boolean = true
    private var inAppCallBack: ZTInAppMessageLifeCycle? = null

    override fun init() {
        // A lost network pauses repository polling and a restored one resumes it. The latest
        // status is kept for the polling restart check.
        ZTNetworkConnectivityObserver(context = context).observe().onEach {
            connectivityStatus = it
            if (it == ZTConnectivityObserver.STATUS.AVAILABLE) {
                repository.resumeInAppPollingMessage()
            } else {
                repository.pauseInAppPollingMessage()
            }
        }.launchIn(inAppScope)

        inAppScope.launch {
            // distinctUntilChanged ignores repeated states, so isInAppActive changes only when
            // polling enters or leaves RUNNING.
            repository.inAppPollingState.distinctUntilChanged().collectLatest {
                isInAppActive = it == ZTInAppPollingState.RUNNING
            }
        }

        inAppScope.launch {
            // Expired rows are deleted before the first collection, so they are not loaded into
            // the map.
            repository.deleteExpiredInAppMessages()
            // Messages only enter the map here. Dismiss, click and deleted ids reported by polling
            // remove them.
            repository.inAppMessageObservable.collectLatest { messages ->
                messages.forEach { message ->
                    inAppMessageLinkedHashMap[message.messageId] = message
                }
                if (canShowInAppMessage()) {
                    populateInAppMessage()
                }
            }
        }

        inAppScope.launch {
            // After a dismiss sets READY, this collector runs the check again, which lets the next
            // stored message appear without a new emission.
            appLifeCycleState.asStateFlow().collectLatest {
                if (canShowInAppMessage()) {
                    populateInAppMessage()
                }
            }
        }
    }

    private fun populateInAppMessage() {
        // Picks the last message that has not yet expired. Iterating a synchronized map's values
        // needs its lock.
        val message = synchronized(inAppMessageLinkedHashMap) {
            // Expired entries are skipped but stay in the map. For example, with order A (expiring
            // later) then B (already expired), A is chosen; if every entry has expired, nothing is
            // shown.
            inAppMessageLinkedHashMap.values.lastOrNull { it.expire > System.currentTimeMillis() }
        }
        message?.let { inApp ->
            inAppUICommunicator.setInAppLifeCycle(object : ZTInAppCommunicatorListener {
                override fun onAppeared(inAppMessage: ZTInAppUIMessage) {
                    appLifeCycleState.value = InAppUiState.IN_APP_APPEARED
                    inAppCallBack?.didAppear(
                        inAppMessage.toInnAppDataModel()
                    )
                    updateMessageDeliveryStatus(inAppMessage, "opened")
                }

                override fun onDismissed(inAppMessage: ZTInAppUIMessage) {
                    // The message is removed before the state becomes READY. The collector woken
                    // by READY could otherwise pick this same message again.
                    inAppMessageLinkedHashMap.remove(inAppMessage.messageId)
                    appLifeCycleState.value = InAppUiState.READY
                    handleMessageDismiss(inAppMessage)
                    inAppCallBack?.onDismissed(
                        inAppMessage.toInnAppDataModel()
                    )
                }

                override fun onClicked(inAppMessage: ZTInAppUIMessage) {
                    // A click removes the message and marks it read but leaves the UI state alone;
                    // only onDismissed sets READY again.
                    inAppMessageLinkedHashMap.remove(inAppMessage.messageId)
                    handleMessageClick(inAppMessage)
                    updateMessageDeliveryStatus(inAppMessage, "clicked")
                }
            })

            // Set before the dialog is requested so that canShowInAppMessage() fails for any
            // concurrent trigger and a second dialog is never stacked. Only one of two triggers
            // that both saw READY gets to set it.
            if (!appLifeCycleState.compareAndSet(InAppUiState.READY, InAppUiState.IN_APP_SHOWING)) return
            inAppCallBack?.willAppear(
                message.toInnAppDataModel()
            )
            inAppUICommunicator.showAlertDialog(inApp)
        }
    }

    @VisibleForTesting
    internal fun handleMessageClick(inAppMessage: ZTInAppUIMessage) {
        repository.updateInAppMessageStatus(inAppMessage.messageId, ZTMessageStatus.READ)
        // Only the first action counts. With no actions, the elvis branch at the end reports the
        // click with a null url.
        inAppMessage.content.actions.firstOrNull()?.let { uiAction ->
            when (uiAction.type) {
                "weblink" -> {
                    val androidUrl = uiAction.androidUrl
                    // "webbrowser" and "webview" open the url here and pass null to the callback.
                    // Any other value leaves the url to the host app by passing it through.
                    when (uiAction.androidOnClick) {
                        "webbrowser" -> {
                            androidUrl?.let {
                                inAppUICommunicator.launchExternalBrowser(it)
                            }
                            inAppCallBack?.onClicked(
                                inAppMessage.toInnAppDataModel(), null
                            )
                        }

                        "webview" -> {
                            androidUrl?.let {
                                inAppUICommunicator.launchHtmlActivity(it)
                            }
                            inAppCallBack?.onClicked(
                                inAppMessage.toInnAppDataModel(), null
                            )
                        }

                        else -> {
                            inAppCallBack?.onClicked(
                                inAppMessage.toInnAppDataModel(), androidUrl
                            )
                        }
                    }
                }

                "deeplink" -> {
                    inAppCallBack?.onClicked(
                        inAppMessage.toInnAppDataModel(), uiAction.androidUrl
                    )
                }

                else -> {
                    inAppCallBack?.onClicked(
                        inAppMessage.toInnAppDataModel(), null
                    )
                }
            }
        } ?: inAppCallBack?.onClicked(inAppMessage.toInnAppDataModel(), null)
    }

    private fun handleMessageDismiss(inAppMessage: ZTInAppUIMessage) {
        repository.updateInAppMessageStatus(inAppMessage.messageId, ZTMessageStatus.DISMISSED)
    }

    /**
     * Resuming marks the app as foreground and starts a polling coroutine. Ids in the first
     * lambda's deleted list are dropped from the map. When the repository calls the second lambda,
     * polling is restarted by re-entering this method, but only if polling is not STOPPED and the
     * network is available.
     */
    override fun onApplicationResume() {
        repository.resumeInAppPollingMessage()
        isAppSafeToShowInApp = true
        inAppScope.launch {
            repository.startInAppPollingMessage({ _, deletedMessage ->
                deletedMessage.forEach { messageID ->
                    inAppMessageLinkedHashMap.remove(messageID)
                }
            }, {
                if (repository.getTheInAppPollState() != ZTInAppPollingState.STOPPED &&
                    connectivityStatus == ZTConnectivityObserver.STATUS.AVAILABLE
                ) {
                    onApplicationResume()
                }
            }, {})
        }
        // A message already stored can show at once on resume, without waiting for new data.
        if (canShowInAppMessage()) {
            populateInAppMessage()
        }
    }

    override fun onApplicationPause() {
        isAppSafeToShowInApp = false
        // Pausing stops polling rather than just pausing it, so inAppStart and onApplicationResume
        // start it again.
        repository.stopInAppPollingMessage()
    }

    override fun inAppStart() {
        isUserReadyToShowInApp = true
        // stop() cancelled the polling job: in the foreground start it again, as a resume does.
        if (isAppSafeToShowInApp && repository.getTheInAppPollState() != ZTInAppPollingState.RUNNING) onApplicationResume()
        // READY lets the state collector re-check, unless a dialog is already up; see
        // refreshInAppUiState.
        refreshInAppUiState(InAppUiState.READY)
    }

    override fun inAppStop() {
        isUserReadyToShowInApp = false
        repository.stopInAppPollingMessage()
        // USER_STOP fails the READY check, so nothing new shows until inAppStart.
        refreshInAppUiState(InAppUiState.USER_STOP)
    }

    override fun isActive(): Boolean {
        // This reflects only the last distinct polling state, so it stays false until init's
        // collector sees RUNNING.
        return isInAppActive
    }

    override fun setCallCallBack(inAppCallBack: ZTInAppMessageLifeCycle) {
        this.inAppCallBack = inAppCallBack
    }

    private fun refreshInAppUiState(state: InAppUiState) {
        // A message being shown or on screen keeps its state, so inAppStart() and inAppStop() do
        // not reset the state while that dialog is up.
        if (appLifeCycleState.value == InAppUiState.IN_APP_SHOWING ||
            appLifeCycleState.value == InAppUiState.IN_APP_APPEARED) {
            return
        }
        appLifeCycleState.value = state
    }

    private fun canShowInAppMessage(): Boolean {
        // Each condition must hold. The activity check reads the weak reference, so a collected
        // activity blocks display as well.
        return isUserReadyToShowInApp &&
                isAppSafeToShowInApp &&
                inAppMessageLinkedHashMap.isNotEmpty() &&
                inAppUICommunicator.currentActivityRef?.get() != null &&
                appLifeCycleState.value == InAppUiState.READY
    }

    @VisibleForTesting
    internal fun updateMessageDeliveryStatus(inAppMessage: ZTInAppUIMessage, eventName: String) {
        // A "clicked" event produces {zt_message_id: {message_id, timestamp}, channel:
        // "mobile_inapp", zt_inapp_message: {message_action: "tapped", message_url,
        // message_url_type}}. "opened" omits zt_inapp_message. A missing first action or url gives
        // empty strings.
        val messageDeliveryData = mutableMapOf<String, Any>()
        messageDeliveryData["message_id"] = inAppMessage.messageId
        messageDeliveryData["timestamp"] =
            ZTDeviceUtil.formatDateToIso(ZTSystem.currentTimeMillis())

        val inAppData = if (eventName == "clicked") {
            mutableMapOf<String, Any>().apply {
                this["message_action"] = "tapped"
                this["message_url"] = inAppMessage.content.actions.firstOrNull()?.androidUrl ?: ""
                this["message_url_type"] =
                    inAppMessage.content.actions.firstOrNull()?.androidOnClick ?: ""
            }
        } else {
            null
        }

        val eventData = mutableMapOf<String, Any>()
        eventData["zt_message_id"] = messageDeliveryData
        eventData["channel"] = "mobile_inapp"

        inAppData?.let {
            eventData["zt_inapp_message"] = it
        }
        ZetaClient.event.trackCommunicationTrackerEvent(
            eventName,
            eventData,
            "in_app_event"
        )
    }

    override fun setInAppWebViewConfig(ztInAppWebViewConfig: ZTInAppWebViewConfig) {
        inAppUICommunicator.setInAppWebViewConfig(ztInAppWebViewConfig)
    }

    override fun setActivity(activity: Activity?) {
        // The activity is held weakly so this use case does not keep it alive. Passing null stores
        // a reference to null, which fails the display check.
        inAppUICommunicator.currentActivityRef = WeakReference(activity)
        if (canShowInAppMessage()) {
            populateInAppMessage()
        }
    }
}
