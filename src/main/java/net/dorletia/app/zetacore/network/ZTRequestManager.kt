/*
 * Caches tracking requests in a local database and schedules WorkManager jobs that sync them, and
 * also applies opt-in and region changes. init must run first: it creates two coroutine scopes,
 * one for events and one for user properties, stores the collaborators and starts database
 * observers. Once an auth key exists, those observers enqueue sync work whenever rows appear.
 * addRequest writes the rows, the observers react, and handleEventWork or handleUserPropertyWork
 * enqueue unique work for each kind. Opting out stores the status, disables every registered
 * component, cancels both works and clears the cached data.
 */
package net.dorletia.app.zetacore.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import net.dorletia.app.zetacore.ZTConfig
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.auth.ZTAuth
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTAppEnvironment
import net.dorletia.app.zetacore.common.ZTComponent
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.constants.ZTLibConstants
import net.dorletia.app.zetacore.database.ZTCacheEntity
import net.dorletia.app.zetacore.database.ZTDatabase
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.events.ZTEventManagerImpl
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageManagerImpl
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.push.ZTPush
import net.dorletia.app.zetacore.user.ZTUserManager
import net.dorletia.app.zetacore.user.ZTUserManagerImpl
import org.jetbrains.annotations.VisibleForTesting

object ZTRequestManager {

    /**
     * Unique work names: both handle methods query and enqueue under these names, and
     * stopWorkManager cancels them.
     */
    internal const val SYNC_EVENT_WORK = "net.dorletia.app.zetacore.syncEventWork"
    internal const val SYNC_USER_PROPERTY_WORK = "net.dorletia.app.zetacore.syncUserPropertyWork"

    /**
     * Each scope has its own SupervisorJob, so a failing child coroutine does not cancel its
     * siblings; the scopes are created only on the first init and are cancelled by clearAll.
     */
    private lateinit var eventIOScope: ZTIOScope
    private lateinit var propertyIOScope: ZTIOScope

    private lateinit var networkClient: ZTNetworkClient
    private lateinit var database: ZTDatabase
    private lateinit var dataStore: ZTAndroidDataStore
    private lateinit var authManager: ZTAuth
    private lateinit var userManager: ZTUserManager

    private var userPropertyJob: Job? = null
    /**
     * Guards scope creation and observer registration, so a repeated init call only refreshes the
     * collaborators, settings and headers.
     */
    private var isInitialized = false
    /**
     * Filled by prepareCommonHeaders; each init adds or overwrites entries, and nothing in this
     * object removes them.
     */
    internal val commonHeader: MutableMap<String, String> = mutableMapOf()

    internal var environment: ZTAppEnvironment = ZTAppEnvironment.PRODUCTION

    /**
     * Base backoff in seconds for both sync works, which WorkManager increases exponentially on
     * each retry.
     */
    private const val EVENT_WORK_DELAY = 15L

    /**
     * Seconds that event sync work waits before its first run; user-property work has no initial
     * delay.
     */
    private const val EVENT_WORK_INITIAL_DELAY = 30L

    /**
     * Components enabled or disabled together by the opt-in paths; subscribeFeatureComponent can
     * add more, and the set drops duplicates.
     */
    private val featureComponents: MutableSet<ZTComponent> = mutableSetOf(
        ZTUserManagerImpl, ZTEventManagerImpl, ZTInAppMessageManagerImpl,
        ZTPush
    )
    private val featureFlagComponents = HashMap<String, ZTComponent>()

    /**
     * Callback that receives the stored bsin.
     * Once set, it is invoked with the current stored value.
     */
    internal var onBsinChange: ((String?) -> Unit)? = null
        set(value) {
            field = value
            // The listener is always stored; only after init has set up the scope and the data
            // store is it also invoked at once with the stored bsin.
            if (this::propertyIOScope.isInitialized && this::dataStore.isInitialized) {
                propertyIOScope.launch {
                    // A throwing listener is logged, so the exception does not propagate out of
                    // the launched coroutine.
                    try {
                        value?.invoke(dataStore.getBsin())
                    } catch (e: Exception) {
                        ZTLogger.log(
                            message = "Error while invoking onBsinChange callback: ${e.message}"
                        )
                    }
                }
            }
        }

    /**
     * Goes through the property setter above, so setting a listener after init also fires it
     * immediately.
     */
    fun setOnBsinChange(listener: ((String?) -> Unit)?) {
        onBsinChange = listener
    }

    /**
     * Must run before the other members are used, because most of them read lateinit fields that
     * are assigned here.
     */
    internal fun init(
        context: Context,
        networkClient: ZTNetworkClient,
        database: ZTDatabase,
        dataStore: ZTAndroidDataStore,
        authManager: ZTAuth,
        userManager: ZTUserManager,
        config: ZTConfig
    ) {
        // Scopes are created only on the first call, so coroutines launched earlier keep running
        // when init is called again.
        if (!isInitialized) {
            propertyIOScope = ZTIOScope(SupervisorJob())
            eventIOScope = ZTIOScope(SupervisorJob())
        }
        this.networkClient = networkClient
        this.database = database
        this.dataStore = dataStore
        this.authManager = authManager
        this.userManager = userManager
        environment = config.appEnvironment
        // Opt-in, region and header updates run on every init, so a changed config is applied; the
        // opt-in and region work runs later on propertyIOScope.
        updateOptInStatus(config.optIn, context)
        updateRegion(config.region, context)
        prepareCommonHeaders(context, config)
        // Observers are registered only once, so each database emission is handled by a single
        // collector.
        if (!isInitialized) {
            registerUserPropertyObserver(context)
            registerEventDataObserver(context)
        }
        isInitialized = true
    }

    internal fun updateOptInStatus(optIn: Boolean, context: Context) {
        propertyIOScope.launch {
            // When the requested status equals the stored one, the components are only toggled.
            // When it differs, the full opt-in or opt-out path runs and stores the new status. For
            // example, a stored OPT_IN with optIn=false runs optOutFromTracking, which clears
            // cached data.
            val currentOptInStatus = if (optIn) ZTOptInStatus.OPT_IN else ZTOptInStatus.OPT_OUT
            if (currentOptInStatus == dataStore.getOptInStatus()) {
                if (optIn) {
                    enableFeatureComponents()
                } else {
                    disableFeatureComponents()
                }
            } else {
                if (optIn) {
                    optInForTracking()
                } else {
                    optOutFromTracking(context)
                }
            }
        }
    }

    internal fun updateRegion(userRegion: ZTRegion, context: Context) {
        propertyIOScope.launch {
            val dsRegion = dataStore.getRegion()
            // With no stored region yet, the given one is recorded and nothing is cleared; an
            // equal stored region leads to no action.
            if (dsRegion == null) {
                dataStore.storeRegion(userRegion)
            } else if (dsRegion != userRegion) {
                clearUserData()
                dataStore.storeRegion(userRegion)
                // Device identity is sent again after the wipe only while the user is opted in.
                if (dataStore.getOptInStatus() == ZTOptInStatus.OPT_IN) {
                    // Without a push token the device details are synced on their own.
                    ZetaClient.pushComponent.fetchDeviceToken {
                        if (it != null) {
                            userManager.updatePushToken(it)
                        } else {
                            userManager.syncDeviceDetails(context)
                        }
                    }
                }
            }
        }
    }

    private fun prepareCommonHeaders(
        context: Context,
        initConfiguration: ZTConfig
    ) {
        // Locale and device model are set only when they are non-null, so a missing value leaves
        // any entry from an earlier init in place.
        ZTSystem.getDeviceLocale()?.let {
            commonHeader["zt-locale"] = it
        }
        commonHeader["zt-platform"] = "Android"
        commonHeader["zt-os-version"] = ZTDeviceUtil.getDeviceSdkVersion().toString()
        ZTDeviceUtil.getDeviceModel()?.let {
            commonHeader["zt-device-model"] = it
        }
        commonHeader["zt-app-id"] = ZTDeviceUtil.getApplicationId(context)
        commonHeader["zt-sdk-version"] = "0.1.8"
        // Taken from ZTEndPoint.region rather than from config.region.
        commonHeader["zt-config-region"] = ZTEndPoint.region.name
        commonHeader["app_env_type"] = initConfiguration.appEnvironment.value
        // The instance id is fetched in a coroutine, so on the first init this header is absent
        // until that coroutine finishes.
        propertyIOScope.launch {
            commonHeader["zt-app-instance-id"] = ZTUserManagerImpl.getAppInstanceId()
        }
    }

    private fun registerEventDataObserver(context: Context) {
        eventIOScope.launch {
            // The first emission of the stored event rows is taken once at startup, so rows
            // already in the database get scheduled.
            val response = database.getCacheEntityDao().getUserEventData().firstOrNull()
            if (!response.isNullOrEmpty()) {
                val authKey = ZTAuthManager.getAuthKey()
                // Sync work is enqueued only when an auth key exists; otherwise the rows stay
                // cached until a later trigger.
                if (authKey.isNotEmpty()) {
                    handleEventWork(context)
                }
            }
            // Then collects new-event emissions for as long as the flow emits, skipping empty
            // lists.
            database.getCacheEntityDao().getUserNewEventData().collect { value ->
                if (value.isEmpty()) {
                    return@collect
                }
                val authKey = ZTAuthManager.getAuthKey()
                if (authKey.isNotEmpty()) {
                    handleEventWork(context)
                }
            }
        }
    }

    internal fun handleEventWork(context: Context) {
        // get() blocks the calling thread until WorkManager returns the infos for this unique
        // work.
        val workInfoList = WorkManager.getInstance(
            context
        ).getWorkInfosForUniqueWork(ZTRequestManager.SYNC_EVENT_WORK).get().filter {
            // Only live states count; succeeded, failed or cancelled entries are ignored.
            it?.state == WorkInfo.State.BLOCKED ||
                it?.state == WorkInfo.State.ENQUEUED ||
                it?.state == WorkInfo.State.RUNNING
        }

        // Enqueues when no work is live, or when the only live work is RUNNING; with a single
        // ENQUEUED work, for example, nothing is added.
        if (shouldRegisterEventWork(workInfoList)
        ) {
            val constraintBuilder = Constraints.Builder()
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            // The work needs a connected network, retries with exponential backoff starting at 15
            // seconds, and waits 30 seconds before its first run.
            val request = OneTimeWorkRequestBuilder<ZTSyncEventWork>().setConstraints(
                constraintBuilder.build()
            ).setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                EVENT_WORK_DELAY,
                TimeUnit.SECONDS
            ).setInitialDelay(
                EVENT_WORK_INITIAL_DELAY,
                TimeUnit.SECONDS
            ).build()
            // With a RUNNING work, APPEND_OR_REPLACE chains the new request after it instead of
            // cancelling the sync in progress; with no live work, REPLACE starts a fresh one.
            val existingWorkPolicy: ExistingWorkPolicy =
                if (workInfoList.isNotEmpty() && workInfoList.first().state
                    == WorkInfo.State.RUNNING
                ) {
                    ExistingWorkPolicy.APPEND_OR_REPLACE
                } else {
                    ExistingWorkPolicy.REPLACE
                }
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    ZTRequestManager.SYNC_EVENT_WORK,
                    existingWorkPolicy,
                    request
                )
            ZTLogger.log(
                message = "Enqueued new work for events:${request.id}"
            )
        }
    }

    /**
     * Shared by both work kinds. For example: [] gives true, [RUNNING] gives true, [ENQUEUED]
     * gives false and [RUNNING, ENQUEUED] gives false.
     */
    private fun shouldRegisterEventWork(workInfoList: List<WorkInfo>): Boolean {
        return workInfoList.isEmpty() ||
            (workInfoList.size == 1 && workInfoList.first().state == WorkInfo.State.RUNNING)
    }

    /**
     * Mirrors the event observer for user-property rows, checking once at startup and then on each
     * non-empty new emission before calling handleUserPropertyWork.
     */
    private fun registerUserPropertyObserver(context: Context) {
        propertyIOScope.launch {
            val response = database.getCacheEntityDao().getUserPropertyData().firstOrNull()
            if (!response.isNullOrEmpty()) {
                val authKey = ZTAuthManager.getAuthKey()
                if (authKey.isNotEmpty()) {
                    handleUserPropertyWork(context)
                }
            }
            database.getCacheEntityDao().getUserNewPropertyData().collect { value ->
                if (value.isEmpty()) {
                    return@collect
                }
                val authKey = ZTAuthManager.getAuthKey()
                if (authKey.isNotEmpty()) {
                    handleUserPropertyWork(context)
                }
            }
        }
    }

    internal fun handleUserPropertyWork(context: Context) {
        val workInfoList = WorkManager.getInstance(
            context
        ).getWorkInfosForUniqueWork(ZTRequestManager.SYNC_USER_PROPERTY_WORK).get().filter {
            it?.state == WorkInfo.State.BLOCKED ||
                it?.state == WorkInfo.State.ENQUEUED ||
                it?.state == WorkInfo.State.RUNNING
        }

        if (shouldRegisterEventWork(workInfoList)) {
            val constraintBuilder = Constraints.Builder()
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            // Same scheduling rules as event work but with no initial delay, so property sync
            // starts as soon as the network constraint holds.
            val request = OneTimeWorkRequestBuilder<ZTSyncUserPropertyWork>().setConstraints(
                constraintBuilder.build()
            ).setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                EVENT_WORK_DELAY,
                TimeUnit.SECONDS
            ).build()
            val existingWorkPolicy: ExistingWorkPolicy =
                if (workInfoList.isNotEmpty() && workInfoList.first().state
                    == WorkInfo.State.RUNNING
                ) {
                    ExistingWorkPolicy.APPEND_OR_REPLACE
                } else {
                    ExistingWorkPolicy.REPLACE
                }
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    ZTRequestManager.SYNC_USER_PROPERTY_WORK,
                    existingWorkPolicy,
                    request
                )
            ZTLogger.log(
                message = "Enqueued new work for user:${request.id}"
            )
        }
    }

    internal suspend fun addRequest(
        bsin: String,
        uid: String,
        request: ZTRequest,
        eventType: ZTEventType = ZTEventType.EVENT,
        tag: String?
    ): ZTCacheEntity? {
        // Returns null and stores nothing while opted out; any other stored status lets the
        // request be cached.
        val currentOptInStatus = dataStore.getOptInStatus()
        return if (currentOptInStatus == ZTOptInStatus.OPT_OUT) {
            null
        } else {
            // Relies on the toCacheEntity defaults: CREATED, STANDARD priority, a retry count of 1
            // and created now.
            val cacheEntity = request.toCacheEntity(
                bsin, uid, eventType,
                extra = tag
            )
            // The insert result is copied into id, so the caller gets a row that refers to the
            // stored entry.
            val code = database.getCacheEntityDao().insert(cacheEntity)
            return cacheEntity.copy(id = code)
        }
    }

    @VisibleForTesting
    internal fun clearAll() {
        // After both scopes are cancelled, init does not recreate them unless
        // resetTheStatus(false) runs first, because scope creation depends on isInitialized.
        eventIOScope.cancel()
        propertyIOScope.cancel()
        userPropertyJob?.cancel()
    }

    internal fun needToDeleteTheRequest(ztCacheEntity: ZTCacheEntity): Boolean {
        val retryCount = ztCacheEntity.retryCount
        val createdDate = ztCacheEntity.createdDate
        val diff = ZTSystem.currentTimeMillis() - createdDate

        // A row is deleted only when it exceeds both limits, more retries than allowed and older
        // than the expiry time; a row over just one limit is kept. Returns whether the row was
        // deleted.
        if (retryCount > ZTLibConstants.REQUEST_MAX_RETRY_COUNT && diff > ZTLibConstants.REQUEST_MAX_EXPIRY_TIME) {
            database.getCacheEntityDao().delete(ztCacheEntity)
            return true
        }
        return false
    }

    /**
     * Clears user data and disables all [ZTComponent]s
     *
     * @param context which is need to disable the work manager from allocating the dispatcher.
     */
    suspend fun optOutFromTracking(context: Context) {
        // OPT_OUT is stored first, so addRequest stops caching before the existing data is
        // cleared.
        dataStore.storeOptInStatus(ZTOptInStatus.OPT_OUT)
        disableFeatureComponents()
        stopWorkManager(context)
        // Clearing runs on ZetaClient's scope without being awaited, so this function returns
        // before the data is deleted.
        ZetaClient.ztioScope.launch {
            clearUserData()
        }
    }

    private fun disableFeatureComponents() {
        featureComponents.forEach {
            it.disable()
        }
    }

    /**
     * Stores opt-in details in [ZTAndroidDataStore] and enables all [ZTComponent]s
     */
    suspend fun optInForTracking(uid: String? = null) {
        // Stores OPT_IN and enables the components, then sends the push token if one is fetched; a
        // null token is ignored here.
        dataStore.storeOptInStatus(ZTOptInStatus.OPT_IN)
        enableFeatureComponents()
        ZetaClient.pushComponent.fetchDeviceToken {
            if (it != null) {
                userManager.updatePushToken(it)
            }
        }
        // A non-empty uid is submitted through the user builder; a null or empty uid leaves the
        // user unchanged.
        if (!uid.isNullOrEmpty()) {
            userManager.builder().setUid(uid).submit()
        }
    }

    private fun enableFeatureComponents() {
        featureComponents.forEach {
            it.enable()
        }
    }

    internal suspend fun clearUserData() {
        // Clears the data store and empties both the request cache and the message table.
        dataStore.clearUserData()
        database.getCacheEntityDao().deleteAll()
        database.getMessageEntityDao().deleteAll()
    }

    internal fun stopWorkManager(context: Context) {
        // Cancels both unique works; rows already cached stay in the database until clearUserData
        // runs.
        WorkManager.getInstance(context).cancelUniqueWork(
            ZTRequestManager.SYNC_EVENT_WORK
        )
        WorkManager.getInstance(context).cancelUniqueWork(
            ZTRequestManager.SYNC_USER_PROPERTY_WORK
        )
    }

    /**
     * A component added here is not toggled now; it is enabled or disabled with the others on the
     * next opt-in handling.
     */
    fun subscribeFeatureComponent(component: ZTComponent) {
        featureComponents.add(component)
    }

    fun enableDisableFeatureInstance(featureName: String, enable: Boolean) {
        // Acts only on a component registered under featureName in featureFlagComponents; an
        // unknown name does nothing.
        if (enable) {
            featureFlagComponents[featureName]?.enable()
        } else {
            featureFlagComponents[featureName]?.disable()
        }
    }

    @VisibleForTesting
    internal fun resetTheStatus(status: Boolean) {
        // Setting this to false makes the next init recreate the scopes and register the observers
        // again.
        isInitialized = status
    }
}
