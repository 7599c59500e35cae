/*
 * Replays cached user-property requests to the server as a WorkManager coroutine job. doWork loads
 * pending rows from the cache database into an observable map keyed by row id, then
 * syncUserPropertyData sends them one at a time from a queue, writing each outcome back into the
 * map and updating or deleting the row. After the pass, shouldSyncUserProperty reads the map to
 * choose between retry and success, and doWork clears the map on every exit. Requests without a
 * BSIN get one from the user manager, and a successful new-session response stores the returned
 * BSIN.
 */
package net.dorletia.app.zetacore.network

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.ConcurrentLinkedDeque

import kotlinx.coroutines.flow.first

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
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.user.ZTUserManager
import net.dorletia.app.zetacore.user.ZTUserManagerImpl
import net.dorletia.app.zetacore.user.model.ZTBsinResponse
import net.dorletia.app.zetacore.user.model.ZTUserUpdateRequest

// WorkManager class to sync user property data
internal class ZTSyncUserPropertyWork(
    val context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    // Error codes on which the request is kept and retried later
    private val RETRY_ERROR_CODES = intArrayOf(ZTLibErrorConstants.NETWORK_ERROR, ZTLibErrorConstants.GENERIC_ERROR)

    private var dataStore: ZTAndroidDataStore = ZTAndroidDataDataStoreManager
    private var database: ZTDatabase = ZTDBManager.db
    private var authManager: ZTAuth = ZTAuthManager
    private var userManager: ZTUserManager = ZTUserManagerImpl
    private var networkClient: ZTNetworkClient = ZTRestClient

    // Map of request data mapped against request ID
    private val pendingUserPropertyRequestMap = ZTObservableLinkedHashMap<Long, ZTCacheEntity>()

    /**
     * Runs on construction, before doWork, so the database and data store are initialised with the
     * application context; the !! throws if that context is null.
     */
    init {
        val applicationContext = context.applicationContext!!
        ZTDBManager.init(applicationContext)
        dataStore.init(applicationContext)
    }

    override suspend fun doWork(): Result {
        try {
            // When the client is not initialised in this process, the environment and endpoint
            // region are restored from the stored configuration; with no stored configuration
            // nothing is set.
            if (!ZetaClient.isInitialized()) {
                ZTAndroidDataDataStoreManager.getConfiguration()?.let {
                    ZTRequestManager.environment = it.appEnvironment
                    ZTEndPoint.init(it.region)
                }
            }

            ZTUserManagerImpl.init(context = context)

            // An empty auth key returns failure rather than retry, so WorkManager does not
            // reschedule this run.
            val authKey = ZTAuthManager.getAuthKey()
            if (authKey.isEmpty()) {
                ZTLogger.log(message = "User property Work failed due to absence of authkey")
                return Result.failure()
            }

            // first() takes only the current snapshot of the rows and does not wait for later
            // emissions.
            val cacheEntities = database.getCacheEntityDao().getUserPropertyData().first()
            if (cacheEntities.isEmpty()) return Result.success()

            cacheEntities.forEach {
                pendingUserPropertyRequestMap.put(it.id!!, it)
            }

            // Every loaded row may already be SUCCESS or marked as deleted, in which case there is
            // nothing to send.
            if (!shouldSyncUserProperty()) return Result.success()

            syncUserPropertyData()

            // Any entry still neither succeeded nor abandoned, for example after a network error
            // or a missing BSIN, makes WorkManager run the job again later.
            return if (shouldSyncUserProperty()) Result.retry() else Result.success()
        } finally {
            // Runs on every exit, including exceptions, so no map entries outlive the run.
            pendingUserPropertyRequestMap.clear()
        }
    }

    /**
     * Processes user property sync requests from the map, updates their state in the DB and map
     */
    private suspend fun syncUserPropertyData() {

        // Copy the pending requests into a queue to process
        val requestQueue = ConcurrentLinkedDeque<ZTCacheEntity>()
        // Uses the same filter as shouldSyncUserProperty, keeping the map's insertion order so
        // requests go out in the order they were loaded.
        requestQueue.addAll(pendingUserPropertyRequestMap.entries.filter { it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.retryCount != ZTLibConstants.DELETED_REQUEST }.map { it.value })
        var isSyncRequired = requestQueue.isNotEmpty()
        var authErrorCount = 0

        while (isSyncRequired) {
            val cacheEntity = requestQueue.pollFirst() ?: continue

            val request = ZTRequest.fromJson(cacheEntity.requestData)

            val requestBody = request.body?.content.orEmpty()
            val jsonBody = prepareRequestBody(requestBody)
            // With no BSIN available, the request goes back to the front and the pass stops; its
            // map entry is unchanged, so doWork returns retry.
            if (jsonBody.isEmpty()) {
                requestQueue.offerFirst(cacheEntity)
                isSyncRequired = false
                break
            }

            val headerMap = request.headers.toMutableMap()
            // The token is read for each request, so a request retried after an auth error carries
            // the current token. Common headers are added afterwards and replace any header with
            // the same key.
            headerMap["Authorization"] = "Bearer ${authManager.getBearerToken()}"
            headerMap.putAll(ZTRequestManager.commonHeader)
            // The stored requestData becomes this sent form, including the filled-in BSIN and
            // headers.
            val requestToSend = request.copy(body = ZTRequestBody.Json(jsonBody), headers = headerMap)

            val result = networkClient.execute(requestToSend)
            val isSuccess = result is ZTResult.Success
            val syncStatus = if (isSuccess) ZTSyncStatus.SUCCESS else ZTSyncStatus.FAILED
            val lastSyncTime = ZTSystem.currentTimeMillis()
            var retryCount = cacheEntity.retryCount
            // Each failure adds one, e.g. a row with retryCount 2 that fails again is saved with
            // 3, which needToDeleteTheRequest then checks.
            if (!isSuccess) retryCount++
            val updatedCacheEntity = cacheEntity.copy(
                syncStatus = syncStatus, retryCount = retryCount, lastSyncTime = lastSyncTime,
                requestData = requestToSend.toJson()
            )
            // The map is updated before branching, so even a request later put back shows its new
            // status and count.
            pendingUserPropertyRequestMap.put(updatedCacheEntity.id!!, updatedCacheEntity)
            isSyncRequired = requestQueue.isNotEmpty()

            when (result) {
                is ZTResult.Success -> {
                    authErrorCount = 0
                    if (cacheEntity.eventType == ZTEventType.USER_NEW_SESSION) {
                        handleSessionChange(result)
                    }
                    // The row is deleted, while the map keeps its SUCCESS entry so it no longer
                    // counts as pending.
                    database.getCacheEntityDao().delete(updatedCacheEntity)
                }

                is ZTResult.Error -> {
                    when {
                        ZTLibErrorConstants.SERVER_DOWN_ERROR.toList().contains(result.exception.errorCode) || RETRY_ERROR_CODES.contains(
                            result.exception.errorCode
                        ) -> {
                            authErrorCount = 0
                            // The request is kept at the front and the pass stops, so no later
                            // request is sent ahead of it. Otherwise needToDeleteTheRequest has
                            // deleted its row, and it is marked as given up in the map.
                            if (!ZTRequestManager.needToDeleteTheRequest(updatedCacheEntity)) {
                                database.getCacheEntityDao().update(updatedCacheEntity)
                                requestQueue.offerFirst(updatedCacheEntity)
                                isSyncRequired = false
                            } else {
                                updateTheDeletedRequestIntoTheMap(updatedCacheEntity)
                            }
                        }

                        // The request goes back to the front and the pass continues only while the
                        // consecutive auth-error count is within the limit and a token is
                        // available; if the limit were 3, a fourth auth error in a row ends the
                        // pass.
                        result.exception.errorCode == ZTLibErrorConstants.AUTH_TOKEN_ERROR -> {
                            // Refresh the token and retry a limited number of times
                            requestQueue.offerFirst(updatedCacheEntity)
                            val bearerToken = authManager.getBearerToken()
                            authErrorCount++
                            isSyncRequired =
                                authErrorCount <= ZTLibConstants.REQUEST_MAX_RETRY_COUNT && bearerToken.isNotEmpty()
                        }

                        else -> {
                            // Any other error abandons the request: it is marked as deleted in the
                            // map and its row removed, so it is not retried.
                            updateTheDeletedRequestIntoTheMap(updatedCacheEntity)
                            database.getCacheEntityDao().delete(updatedCacheEntity)
                        }
                    }
                }
            }
        }
    }

    /**
     * The DELETED_REQUEST value in retryCount marks an entry as abandoned; both pending filters
     * skip it.
     */
    private fun updateTheDeletedRequestIntoTheMap(cacheEntity: ZTCacheEntity) {
        val updatedEntity = cacheEntity.copy(syncStatus = ZTSyncStatus.FAILED, retryCount = ZTLibConstants.DELETED_REQUEST)
        pendingUserPropertyRequestMap.put(updatedEntity.id!!, updatedEntity)
    }

    /**
     * If the request doesn't have BSIN, then update the request with BSIN.
     * If BSIN is not available in the request or from the user manager, then return empty string
     *
     * @param requestBody
     *
     * @return The request JSON
     */
    private suspend fun prepareRequestBody(requestBody: String): String {
        // A body that already has a BSIN is sent unchanged.
        if (ZTUserUpdateRequest.isBsinAvailable(jsonData = requestBody)) return requestBody

        val bsin = userManager.getBsin().orEmpty()

        // An empty string tells the caller to stop the pass.
        if (bsin.isEmpty()) return ""
        return ZTUserUpdateRequest.updateJsonWithBsin(requestBody, bsin).toString()
    }

    // Store the BSIN obtained from the response
    private suspend fun handleSessionChange(result: ZTResult.Success<ZTResponse>) {
        // A null response, or one that does not parse as a BSIN response, stores nothing.
        result.data.response?.let {
            val newBsinResponse = ZTBsinResponse.fromJson(it)
            newBsinResponse?.let {
                dataStore.storeBsin(newBsinResponse.bsin)
            }
        }
    }

    /**
     * True while any entry has neither succeeded nor been marked as deleted.
     */
    private fun shouldSyncUserProperty(): Boolean {
        return pendingUserPropertyRequestMap.entries.any { it.value.syncStatus != ZTSyncStatus.SUCCESS && it.value.retryCount != ZTLibConstants.DELETED_REQUEST }
    }
}
