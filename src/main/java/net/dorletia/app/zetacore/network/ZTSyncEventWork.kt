/*
 * Uploads locally cached analytics events to the server as a background job, then clears or
 * re-queues them based on the outcome. doWork restores endpoint configuration if needed, checks
 * the auth key and opt-in status, and loads every cached row into pendingEventRequestMap, which
 * later steps read and update instead of the database. Communication tracker events are sent
 * first, then user events, each in batches built from that map. Success and error handlers mark
 * map entries and delete or update the matching database rows, and the job reports retry while any
 * entry is neither synced nor marked deleted.
 */
package net.dorletia.app.zetacore.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.auth.ZTAuth
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTObservableLinkedHashMap
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.constants.ZTLibConstants
import net.dorletia.app.zetacore.constants.ZTLibErrorConstants
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.database.ZTDatabase
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.database.ZTSyncStatus
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.events.model.ZTEventData
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs as a WorkManager CoroutineWorker, so doWork runs in a coroutine and its Result decides
 * whether WorkManager reschedules the job.
 */
class ZTSyncEventWork(val context: Context, workerParameters: WorkerParameters) : CoroutineWorker(context, workerParameters) {

    /**
     * Error codes handled like SERVER_DOWN_ERROR: the batch keeps its cached rows with a raised
     * retry count instead of being dropped.
     */
    private val RETRY_ERROR_CODES = intArrayOf(ZTLibErrorConstants.NETWORK_ERROR, ZTLibErrorConstants.GENERIC_ERROR)

    private var dataStore: ZTAndroidDataStore = ZTAndroidDataDataStoreManager
    private var authManager: ZTAuth = ZTAuthManager
    private var networkClient: ZTNetworkClient = ZTRestClient

    /**
     * Keyed by cache entity id and filled in the DAO's order, so batches are taken in that order.
     * Entries are replaced with copies carrying SUCCESS, FAILED or DELETED_REQUEST rather than
     * removed.
     */
    private val pendingEventRequestMap: ZTObservableLinkedHashMap<Long, ZTCacheEntity> =
        ZTObservableLinkedHashMap()
    private var database: ZTDatabase

    init {
        val applicationContext = context.applicationContext
        // The database manager must be initialized before its db is read below, since the worker
        // can run before the client itself is initialized.
        ZTDBManager.init(applicationContext)
        dataStore.init(applicationContext)
        database = ZTDBManager.db
    }

    override suspend fun doWork(): Result {
        // When the client has not been set up in this process, the stored configuration supplies
        // the environment and region so the endpoint URLs used later resolve. With no stored
        // configuration nothing is set.
        if (!ZetaClient.isInitialized()) {
            ZTAndroidDataDataStoreManager.getConfiguration()?.let {
                ZTRequestManager.environment = it.appEnvironment
                ZTEndPoint.init(it.region)
            }
        }
        // A missing auth key returns failure rather than retry, so WorkManager does not reschedule
        // this run.
        if (ZTAuthManager.getAuthKey().isEmpty()) {
            ZTLogger.log(message = "User Event Work failed due to absence of authkey")
            return Result.failure()
        }

        val cachedDataList: List<ZTCacheEntity> = database.getCacheEntityDao().getUserEventDataList()
        if (cachedDataList.isEmpty()) {
            return Result.success()
        }

        // Opted-out users get success without sending, and the cached rows are left in the
        // database untouched.
        if (dataStore.getOptInStatus() == ZTOptInStatus.OPT_OUT) {
            return Result.success()
        }

        // Rows read from the database are expected to carry an id; the !! throws on a row without
        // one.
        cachedDataList.forEach { pendingEventRequestMap.put(it.id!!, it) }
        if (getPendingItemCount() <= 0) {
            return Result.success()
        }

        // Tracker events go first. Both loops share the map, so the final count below covers both
        // types.
        syncCommunicationTrackerEventsData()
        syncUserEventsData()

        // Entries left FAILED after a server error still count as pending and trigger a retry;
        // entries marked DELETED_REQUEST do not. For example, three cached events where one batch
        // of one hits a server error leave one pending entry and a retry result.
        return if (getPendingItemCount() > 0) Result.retry() else Result.success()
    }

    private fun getPendingItemCount(): Int {
        // Counts entries of every event type that still need sending; DELETED_REQUEST in
        // retryCount marks an entry as given up.
        return pendingEventRequestMap.entries.filter { it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.retryCount != ZTLibConstants.DELETED_REQUEST }.size
    }

    /**
     * Sends user events in batches until none remain, a server or network error stops the loop, or
     * authentication errors exceed the retry limit. Each pass rebuilds the batch from the map, so
     * only entries still pending are sent.
     */
    private suspend fun syncUserEventsData() {
        var authRetryCount = 0
        var hasMoreEvents = true
        while (hasMoreEvents) {
            val (eventIds, json) = prepareSyncEventJson() // Destructure to get event IDs and JSON
            // An empty id list also occurs when every remaining entry has no body, or lacks a BSIN
            // while none is stored. Those entries stay pending.
            if (eventIds.isEmpty()) break // No events to sync, break out of the loop

            val siteId = dataStore.getSiteId().orEmpty()
            val url = ZTEndPoint.getEventUrl(siteId)

            // Prepare the request to send the event data
            val request = ZTRequest(
                url = url,
                method = ZTHttpMethod.POST,
                body = ZTRequestBody.Json(json.toString()),
                headers = mutableMapOf<String, String>().apply {
                    // The token is read on every pass, so a token refreshed between attempts is
                    // used by the next request.
                    put("Authorization", "Bearer ${authManager.getBearerToken()}")
                    putAll(ZTRequestManager.commonHeader)
                }
            )

            when (val result = networkClient.execute(request)) {
                is ZTResult.Success -> {
                    handleEventSyncSuccess(eventIds)
                    // Re-checks only user events, since tracker events are handled by their own
                    // loop.
                    hasMoreEvents = pendingEventRequestMap.entries.any {
                        it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.eventType == ZTEventType.EVENT && it.value.retryCount != ZTLibConstants.DELETED_REQUEST
                    }
                    authRetryCount = 0 // Reset auth retry count after successful sync
                }

                is ZTResult.Error -> {
                    val eventErrorCode = result.exception.errorCode
                    when {
                        // Server-related error
                        ZTLibErrorConstants.SERVER_DOWN_ERROR.toList().contains(eventErrorCode) || RETRY_ERROR_CODES.contains(
                            eventErrorCode
                        ) -> {
                            // Marks the whole batch FAILED with a raised retry count and ends the
                            // loop, leaving the remaining events for a later run.
                            handleSyncEventError500(eventIds)
                            break // Exit the loop, can't retry without server issues resolved
                        }
                        // Authentication errors
                        eventErrorCode == ZTLibErrorConstants.AUTH_TOKEN_ERROR -> {
                            // Nothing in the map changes here, so the next pass resends the same
                            // batch. If REQUEST_MAX_RETRY_COUNT were 3, the fourth consecutive
                            // auth error raises the count to 4 and ends the loop after four
                            // attempts.
                            authRetryCount++
                            val bearerToken = authManager.getBearerToken()
                            // Stop if retries are exceeded or no bearer token is available
                            hasMoreEvents = authRetryCount <= ZTLibConstants.REQUEST_MAX_RETRY_COUNT && bearerToken.isNotEmpty()
                        }
                        // Non-recoverable errors
                        else -> {
                            // The batch is dropped from the database and marked deleted in the
                            // map, so later passes skip it and the loop moves on to the next
                            // batch.
                            handleSyncEventNonRecoverError(eventIds)
                            hasMoreEvents = pendingEventRequestMap.entries.any {
                                it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.eventType == ZTEventType.EVENT && it.value.retryCount != ZTLibConstants.DELETED_REQUEST
                            }
                            authRetryCount = 0 // Reset retry count
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only with ids that were placed in the sent payload; ids not found in the map are
     * ignored.
     */
    private fun handleEventSyncSuccess(processedReferenceList: List<Long>) {
        processedReferenceList.forEach { processedReference ->
            pendingEventRequestMap[processedReference]?.let { cacheEntity ->
                val syncedEventData = cacheEntity.copy(syncStatus = ZTSyncStatus.SUCCESS)
                // The map keeps a SUCCESS copy so counts and batch filters exclude it, while the
                // database row is removed so the event is not resent in a later run.
                pendingEventRequestMap.put(processedReference, syncedEventData)
                database.getCacheEntityDao().delete(cacheEntity)
            }
        }
    }

    private fun handleSyncEventNonRecoverError(processedReferenceList: List<Long>) {
        processedReferenceList.forEach { processedReference ->
            pendingEventRequestMap[processedReference]?.let { cacheEntity ->
                pendingEventRequestMap.put(processedReference,
                    cacheEntity.copy(syncStatus = ZTSyncStatus.FAILED, retryCount = ZTLibConstants.DELETED_REQUEST))
                // Removing the row means a batch with a non-recoverable error is not retried in
                // any later run.
                database.getCacheEntityDao().delete(cacheEntity)
            }
        }
    }
    
    /**
     * Handles temporary failures. Example: an entity with retryCount 2 gets its database row
     * updated to 3 and a FAILED map entry with 3, so doWork returns retry. If the raised count and
     * age pass the deletion check, the row is removed instead and the map entry is marked
     * DELETED_REQUEST.
     */
    private fun handleSyncEventError500(processedReferenceList: List<Long>) {
        processedReferenceList.forEach { processedReference ->
            pendingEventRequestMap[processedReference]?.let { cacheEntity ->
                val updatedRequestData = cacheEntity.copy(retryCount = cacheEntity.retryCount + 1)
                // The check runs on the raised count and deletes the row itself when it passes,
                // which is why no update follows in that case.
                val willDeleteRetry = updatedRequestData.needToDeleteTheRequest()
                if (!willDeleteRetry) {
                    database.getCacheEntityDao().update(updatedRequestData)
                }
                pendingEventRequestMap.put(processedReference, cacheEntity.copy(
                    syncStatus = ZTSyncStatus.FAILED,
                    retryCount = if (willDeleteRetry) ZTLibConstants.DELETED_REQUEST else cacheEntity.retryCount + 1
                ))
            }
        }
    }

    // Drops requests retried more than 5 times that are older than 5 days
    private fun ZTCacheEntity.needToDeleteTheRequest(): Boolean {
        val retryCount = this.retryCount
        // Age is measured from createdDate, so rows expire by how long ago they were cached, not
        // by when they last failed.
        val differenceInMillis = ZTSystem.currentTimeMillis() - createdDate
        // REQUEST_MAX_EXPIRY_TIME is 5 days (5 × 86,400,000 ms). Both conditions must hold, so an
        // entry on its sixth retry that is one day old stays queued.
        if (retryCount > ZTLibConstants.REQUEST_MAX_RETRY_COUNT && differenceInMillis > ZTLibConstants.REQUEST_MAX_EXPIRY_TIME) {
            database.getCacheEntityDao().delete(this)
            return true
        }
        return false
    }

    /**
     * Builds one user-event payload from at most EVENT_POOL_MAX_COUNT pending entries, returning
     * the ids actually placed in the activities array, in the same order.
     */
    private suspend fun prepareSyncEventJson(): Pair<List<Long>, JSONObject> {
        val bsin = dataStore.getBsin().orEmpty()
        val eventDataList = pendingEventRequestMap.entries.filter {
            it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.eventType == ZTEventType.EVENT && it.value.retryCount != ZTLibConstants.DELETED_REQUEST
        }.take(ZTLibConstants.EVENT_POOL_MAX_COUNT) // Limit number of events to sync

        val payloadActivityArray = JSONArray()
        val processedReferenceList = mutableListOf<Long>()

        eventDataList.forEach { entry ->
            val cacheEntity = entry.value
            // Each cached row stores a whole serialized request; only its body content becomes one
            // activity.
            val eventRequest = ZTRequest.fromJson(cacheEntity.requestData)
            // Entries with no body are skipped and stay pending.
            eventRequest.body?.let { body ->
                if (!ZTEventData.isBsinAvailable(body.content)) {
                    // A body without a BSIN is sent only once a BSIN is stored. Otherwise it is
                    // left out of both the array and the id list, so its row stays cached.
                    if (bsin.isNotEmpty()) {
                        payloadActivityArray.put(ZTEventData.fillTheBsin(body.content, bsin))
                        processedReferenceList.add(cacheEntity.id!!)
                    }
                } else {
                    processedReferenceList.add(cacheEntity.id!!)
                    payloadActivityArray.put(JSONObject(body.content))
                }
            }
        }

        val jsonObject = JSONObject().apply {
            // Asks the server to report processed records, but the response body is not read here;
            // success alone marks the batch synced.
            put("return_processed_records", true)
            put("activities", payloadActivityArray)
        }
        return Pair(processedReferenceList, jsonObject)
    }

    /**
     * Same batching as the user-event loop, but without auth headers or an auth-error branch: any
     * error other than a server or retry code drops the batch.
     */
    private suspend fun syncCommunicationTrackerEventsData() {
        var hasMoreEvents = true
        while (hasMoreEvents) {
            val (processedReferenceList, json) = prepareCommunicationTrackerSyncEventJson()
            if (processedReferenceList.isEmpty()) break // Exit if no valid data

            // Tracker requests go to a URL that does not depend on the site id and carry no
            // Authorization header.
            val url = ZTEndPoint.getPushTrackedUrl()

            // Create the request object
            val request = ZTRequest(
                url = url,
                method = ZTHttpMethod.POST,
                body = ZTRequestBody.Json(json.toString()),
                headers = emptyMap()
            )

            when (val result = networkClient.execute(request)) {
                is ZTResult.Success -> {
                    handleEventSyncSuccess(processedReferenceList)
                    hasMoreEvents = pendingEventRequestMap.entries.any {
                        it.value.syncStatus != ZTSyncStatus.SUCCESS &&
                                it.value.eventType == ZTEventType.COMMUNICATION_TRACKER_EVENT &&
                                it.value.retryCount != ZTLibConstants.DELETED_REQUEST
                    }
                }

                is ZTResult.Error -> {
                    val eventErrorCode = result.exception.errorCode
                    when {
                        // Handle server errors
                        ZTLibErrorConstants.SERVER_DOWN_ERROR.toList().contains(eventErrorCode)
                                || RETRY_ERROR_CODES.contains(eventErrorCode) -> {
                            handleSyncEventError500(processedReferenceList)
                            break // Exit the loop if a server error occurs
                        }
                        // Handle other non-recoverable errors
                        else -> {
                            handleSyncEventNonRecoverError(processedReferenceList)
                            hasMoreEvents = pendingEventRequestMap.entries.any {
                                it.value.syncStatus != ZTSyncStatus.SUCCESS &&
                                        it.value.eventType == ZTEventType.COMMUNICATION_TRACKER_EVENT &&
                                        it.value.retryCount != ZTLibConstants.DELETED_REQUEST
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the tracker payload the same way as prepareSyncEventJson, capped at
     * COMMUNICATION_TRACKER_POOL_MAX_COUNT entries.
     */
    private suspend fun prepareCommunicationTrackerSyncEventJson(): Pair<List<Long>, JSONObject> {
        val bsin = dataStore.getBsin().orEmpty()

        val eventDataList = pendingEventRequestMap.entries.filter { (_, value) ->
            value.syncStatus != ZTSyncStatus.SUCCESS &&
                    value.eventType == ZTEventType.COMMUNICATION_TRACKER_EVENT &&
                    value.retryCount != ZTLibConstants.DELETED_REQUEST
        }.take(ZTLibConstants.COMMUNICATION_TRACKER_POOL_MAX_COUNT) // Limit to 100 events

        val channelEventArray = JSONArray()
        val processedReferenceList = mutableListOf<Long>()

        // Process and add related events
        eventDataList.forEach { (_, cacheEntity) ->
            val eventRequest = ZTRequest.fromJson(cacheEntity.requestData)

            // Safe handling of nullable request body
            eventRequest.body?.let { body ->
                if (!ZTEventData.isBsinAvailable(body.content)) {
                    if (bsin.isNotEmpty()) {
                        // Fill in the missing BSIN
                        channelEventArray.put(ZTEventData.fillTheBsin(body.content, bsin))
                        processedReferenceList.add(cacheEntity.id!!)
                    }
                } else {
                    processedReferenceList.add(cacheEntity.id!!)
                    channelEventArray.put(JSONObject(body.content))
                }
            }
        }

        // Prepare the JSON object to return
        val json = JSONObject().apply {
            // Tracker events are wrapped under "_json" with no processed-records flag, unlike the
            // user-event payload.
            put("_json", channelEventArray)
        }

        return processedReferenceList to json
    }
}
