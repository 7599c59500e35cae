package net.dorletia.app.zetacore.inappmessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.database.ZTDatabase
import net.dorletia.app.zetacore.database.ZTMessageStatus
import net.dorletia.app.zetacore.database.toInAppMessage
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppDataModel
import net.dorletia.app.zetacore.inappmessage.model.ZTMessageRequest
import net.dorletia.app.zetacore.inappmessage.model.ZTMessageResp
import net.dorletia.app.zetacore.inappmessage.model.ZTUIImage
import net.dorletia.app.zetacore.inappmessage.model.toMessageEntity
import net.dorletia.app.zetacore.logger.ZTLogLevel
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.network.ZTHttpMethod
import net.dorletia.app.zetacore.network.ZTNetworkClient
import net.dorletia.app.zetacore.network.ZTRequest
import net.dorletia.app.zetacore.network.ZTRequestBody
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.user.ZTUserManager
import org.jetbrains.annotations.VisibleForTesting

/**
 * Provides the implementation of [ZTInAppRepository] for fetching and handling in-app messages.
 *
 * This class is responsible for polling the server for new in-app messages at regular intervals,
 * storing them locally, and providing mechanisms to start, stop, pause, and resume the polling process.
 *
 * @property userManager An instance of [ZTUserManager] for accessing user-specific information.
 * @property authManager An instance of [ZTAuthManager] for handling user authentication.
 * @property dataBase An instance of [ZTDatabase] for local data persistence.
 * @property dataStore An instance of [ZTAndroidDataStore] for key-value data storage.
 * @property networkClient An instance of [ZTNetworkClient] for making network requests.
 */
class ZTInAppRepositoryImpl(
    private val userManager: ZTUserManager,
    private val authManager: ZTAuthManager,
    private val dataBase: ZTDatabase,
    private val dataStore: ZTAndroidDataStore,
    private val networkClient: ZTNetworkClient,
) : ZTInAppRepository {
    private var pollingJob: Job? = null
    private val _inAppPollingState = MutableStateFlow(ZTInAppPollingState.STOPPED)
    override val inAppPollingState: StateFlow<ZTInAppPollingState> = _inAppPollingState.asStateFlow()
    /**
     * SupervisorJob keeps a failing child, such as a status update, from cancelling the scope and
     * with it the polling job.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob())

    override fun startInAppPollingMessage(
        onFetch: (List<String>, List<String>) -> Unit,
        onError: (Exception) -> Unit,
        onJobCompleted: () -> Unit,
    ) {
        // A collector left by a pause or an error ends here, so only one loop polls.
        pollingJob?.cancel()
        // Set before launching so the collector's first value is RUNNING and the first poll starts
        // immediately.
        _inAppPollingState.value = ZTInAppPollingState.RUNNING
        val channelList: MutableList<String> = mutableListOf("mobile_inapp")
        pollingJob =
            coroutineScope.launch(Dispatchers.IO) {
                // collectLatest cancels the block running for the previous state whenever a new
                // state value arrives, so a pause or stop interrupts a pending request or delay
                // instead of waiting for it to finish.
                inAppPollingState.collectLatest {
                    // Any state other than RUNNING returns at once, leaving the collector idle
                    // until the next value. A StateFlow does not re-emit an equal value, so
                    // setting RUNNING while already RUNNING starts nothing new.
                    if (it != ZTInAppPollingState.RUNNING) {
                        return@collectLatest
                    }
                    try {
                        ZTLogger.log(
                            message =
                                "InApp polling started:${_inAppPollingState.value == ZTInAppPollingState.RUNNING && isActive}",
                        )
                        while (_inAppPollingState.value == ZTInAppPollingState.RUNNING && isActive) {
                            val bearerToken = authManager.getBearerToken()
                            // Without a token or a bsin the request is skipped, but the delay
                            // still runs, so the loop keeps retrying every 30 seconds.
                            if (bearerToken.isNotEmpty()) {
                                val bsinValue = userManager.getBsin()
                                if (!bsinValue.isNullOrEmpty()) {
                                    val reqData =
                                        ZTMessageRequest(
                                            bsin = userManager.getBsin().orEmpty(),
                                            channelNames = channelList,
                                        )
                                    val request =
                                        ZTRequest(
                                            url = ZTEndPoint.getInAppMessageUrl(),
                                            method = ZTHttpMethod.POST,
                                            body =
                                                ZTRequestBody.Json(
                                                    reqData.toJson().toString(),
                                                ),
                                            headers =
                                                mapOf("Authorization" to "Bearer ${authManager.getBearerToken()}")
                                                    .plus(ZTRequestManager.commonHeader),
                                        )
                                    val resp = networkClient.execute(request)
                                    // Network errors are only logged and the loop goes on. Only a
                                    // thrown exception, such as a parse failure in
                                    // handleInAppDataResp, ends polling.
                                    if (resp is ZTResult.Success) {
                                        resp.data.response?.let {
                                            handleInAppDataResp(
                                                it,
                                                onFetch,
                                            )
                                        } ?: ZTLogger.log(
                                            message = "InApp Message response is empty",
                                        )
                                    } else if (resp is ZTResult.Error) {
                                        ZTLogger.log(
                                            message =
                                                "InApp Message failed, due to :${resp.exception}",
                                        )
                                    }
                                }
                            }
                            // POLL_DELAY gives 30 seconds between polls, counted after each pass.
                            // The delay is cancellable, which lets a state change interrupt the
                            // wait.
                            delay(POLL_DELAY)
                        }
                    } catch (e: Exception) {
                        // Cancellation from a state change, a restart or stop is no error: it is
                        // passed on. The log level depends on whether the state was set to STOPPED.
                        if (e is CancellationException) throw e
                        if (_inAppPollingState.value != ZTInAppPollingState.STOPPED) {
                            ZTLogger.log(
                                level = ZTLogLevel.DEBUG,
                                message = "InApp Message Polling Error:${e.message}",
                            )
                        } else {
                            ZTLogger.log(
                                message = "InApp Message Polling Error:${e.message}",
                            )
                        }
                        // onError is called after logging and before the finally block marks
                        // polling as STOPPED.
                        onError(e)
                    } finally {
                        ZTLogger.log(message = "InApp polling ended")
                        // A pause, restart or stop cancels this block and has set the state
                        // itself. Any other end, such as an error, leaves polling STOPPED and
                        // fires onJobCompleted.
                        if (currentCoroutineContext().isActive) {
                            _inAppPollingState.value = ZTInAppPollingState.STOPPED
                            onJobCompleted()
                        }
                    }
                }
            }
    }

    /**
     * Handles the response from the in-app message polling network call.
     *
     * This function parses the response, processes each in-app message, and stores it in the local database.
     * It also handles the loading of any associated images before storing the message.
     *
     * @param responseData The JSON string response from the server.
     * @param onFetch A callback to be invoked with a list of new message IDs and a list of deleted message IDs.
     */
    @VisibleForTesting
    internal fun handleInAppDataResp(
        responseData: String,
        onFetch: (List<String>, List<String>) -> Unit,
    ) {
        val resp = ZTMessageResp.fromJson(responseData)
        resp.inAppMessages.forEach { inAppMessage ->
            val componentsList =
                inAppMessage.content?.components?.filterIsInstance<ZTUIImage>()
            if (!componentsList.isNullOrEmpty()) {
                // With several images, processAndStoreMessage runs once per image callback, on
                // success and failure alike. For two images it runs twice, and the duplicate check
                // below turns the second call into a no-op.
                for (component in componentsList) {
                    ZetaClient.imageLoader.loadImage(
                        url = component.url,
                        onSuccess = { _ ->
                            processAndStoreMessage(
                                inAppMessage,
                                resp.bsin,
                                onFetch,
                            )
                        },
                        onError = {
                            processAndStoreMessage(
                                inAppMessage,
                                resp.bsin,
                                onFetch,
                            )
                        },
                    )
                }
            } else {
                processAndStoreMessage(
                    inAppMessage,
                    resp.bsin,
                    onFetch,
                )
            }
        }
    }

    /**
     * Processes and stores a received in-app message in the local database.
     *
     * @param inAppMessage The [ZTInAppDataModel] to store.
     * @param bsin The user's BSIN.
     * @param onFetch The callback to be invoked with message IDs.
     */
    private fun processAndStoreMessage(
        inAppMessage: ZTInAppDataModel,
        bsin: String,
        onFetch: (List<String>, List<String>) -> Unit,
    ) {
        // A null entity drops the message without logging.
        inAppMessage.toMessageEntity(bsin = bsin)?.run {
            // An id of "IN_APP:" is treated as an empty message id and the message is skipped.
            if (messageId != "IN_APP:") {
                val nonDeletedMessageList = dataBase.getMessageEntityDao().getMessage(messageId)
                // Stores only ids not yet in the database, so a message returned by every poll
                // fires onFetch and the delivered event just once.
                if (nonDeletedMessageList.isEmpty()) {
                    // Unread in-app messages are deleted before the insert, so the new message
                    // replaces them and is not itself caught by the delete. Their ids go to
                    // onFetch as the deleted list.
                    val deletedMsgIds =
                        dataBase.getMessageEntityDao().deleteUnReadInAppMessages()
                    // onFetch is called before the row is inserted, so the callback cannot yet
                    // read the new message from the database.
                    onFetch(listOf(messageId), deletedMsgIds)
                    dataBase.getMessageEntityDao().insert(this)
                    updateMessageDeliveryStatus(inAppMessage)
                }
            } else {
                ZTLogger.log(
                    level = ZTLogLevel.DEBUG,
                    message =
                        "Getting Empty MessageId for In-App Message from the server",
                )
            }
        }
    }

    /**
     * Updates the delivery status of a message by sending a tracker event.
     *
     * @param inAppMessage The message that has been delivered.
     */
    @VisibleForTesting
    internal fun updateMessageDeliveryStatus(inAppMessage: ZTInAppDataModel) {
        ZetaClient.event.trackCommunicationTrackerEvent(
            eventName = "delivered",
            params =
                mapOf(
                    "zt_message_id" to
                        mapOf(
                            "message_id" to inAppMessage.messageUid,
                            "timestamp" to
                                ZTDeviceUtil.formatDateToIso(
                                    ZTSystem.currentTimeMillis(),
                                ),
                        ),
                    "channel" to "mobile_inapp",
                ),
            pushId = "in_app_event",
        )
    }

    /**
     * These only set the state. Without a launched job nothing polls.
     */
    override fun resumeInAppPollingMessage() {
        _inAppPollingState.value = ZTInAppPollingState.RUNNING
    }

    override fun pauseInAppPollingMessage() {
        _inAppPollingState.value = ZTInAppPollingState.PAUSED
    }

    override fun stopInAppPollingMessage() {
        _inAppPollingState.value = ZTInAppPollingState.STOPPED
        // The state is set to STOPPED before cancelling, and the cancelled block leaves it so.
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * The DAO flow is narrowed to messageType "IN_APP" before mapping to UI messages.
     */
    override val inAppMessageObservable: Flow<List<ZTInAppUIMessage>> get() {
        return dataBase
            .getMessageEntityDao()
            .getInAppMessageFlow()
            .map { messages ->
                messages.filter { it.messageType == "IN_APP" }.map { it.toInAppMessage() }
            }
    }

    override fun updateInAppMessageStatus(
        messageId: String,
        status: ZTMessageStatus,
    ) {
        // Fire and forget on IO: the caller does not wait for the update, and a failure stays
        // within this child.
        coroutineScope.launch(Dispatchers.IO) {
            dataBase.getMessageEntityDao().updateMessageStatus(
                messageId,
                status,
            )
        }
    }

    /**
     * Runs in the caller's coroutine context, and no dispatcher is chosen here.
     */
    override suspend fun deleteExpiredInAppMessages() {
        dataBase.getMessageEntityDao().deleteExpiredInAppMessages()
    }

    override fun getTheInAppPollState(): ZTInAppPollingState {
        return _inAppPollingState.value
    }
}
