package net.dorletia.app.zetacore.inappmessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import net.dorletia.app.zetacore.database.ZTMessageStatus

interface ZTInAppRepository {
    /**
     * Starts polling. Results come only through the callbacks.
     */
    fun startInAppPollingMessage(
        onSuccess: (List<String>, List<String>) -> Unit,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit,
    )

    // Function update message status in local
    fun updateInAppMessageStatus(msgId: String, status: ZTMessageStatus)

    // Function check and delete expired messages
    suspend fun deleteExpiredInAppMessages()

    // Polling control

    /**
     * Observe the in-app message state.
     */
    val inAppPollingState: SharedFlow<ZTInAppPollingState>

    /**
     * Messages ready for display, as UI models.
     */
    val inAppMessageObservable: Flow<List<ZTInAppUIMessage>>

    /**
     * Get the current in-app message state.
     */
    fun getTheInAppPollState(): ZTInAppPollingState

    /**
     * Resume polling for in-app messages.
     */
    fun resumeInAppPollingMessage()

    /**
     * Pause polling for in-app messages.
     */
    fun pauseInAppPollingMessage()

    /**
     * Stop polling for in-app messages.
     */
    fun stopInAppPollingMessage()
}

/**
 * 30,000 ms, which is 30 seconds.
 */
const val POLL_DELAY: Long = 1000 * 30
