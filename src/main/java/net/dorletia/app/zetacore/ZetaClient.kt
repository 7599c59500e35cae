package net.dorletia.app.zetacore

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTAppStateObserver
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.components.ZTPushComponent
import net.dorletia.app.zetacore.constants.ZTEndPoint
import net.dorletia.app.zetacore.database.ZTDBManager
import net.dorletia.app.zetacore.datastore.ZTAndroidDataDataStoreManager
import net.dorletia.app.zetacore.events.EventManager
import net.dorletia.app.zetacore.events.ZTAutoEventTrack
import net.dorletia.app.zetacore.events.ZTEventManagerImpl
import net.dorletia.app.zetacore.feature_flag.ZTFeatureFlagManagerImpl
import net.dorletia.app.zetacore.image.ZTGlideImageDownloader
import net.dorletia.app.zetacore.image.ZTImageLoader
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageManager
import net.dorletia.app.zetacore.inappmessage.ZTInAppMessageManagerImpl
import net.dorletia.app.zetacore.logger.ZTDefaultLogger
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.network.ZTException
import net.dorletia.app.zetacore.network.ZTOptInStatus
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.network.ZTRestClient
import net.dorletia.app.zetacore.push.ZTPush
import net.dorletia.app.zetacore.report_error.ZTReportErrorManagerImpl
import net.dorletia.app.zetacore.user.ZTUserManager
import net.dorletia.app.zetacore.user.ZTUserManagerImpl

object ZetaClient {

    // Components
    internal var requestManager: ZTRequestManager = ZTRequestManager
    internal var pushComponent: ZTPushComponent = ZTPush

    // Public components
    lateinit var user: ZTUserManager
    private var ztReportErrorManager: ZTReportErrorManagerImpl? = null
    lateinit var imageLoader: ZTImageLoader
    lateinit var event: EventManager
    lateinit var inApp: ZTInAppMessageManager
    internal lateinit var autoTrackEventManager: ZTAutoEventTrack

    @SuppressLint("StaticFieldLeak")
    internal var appStateObserver: ZTAppStateObserver? = null

    // Initialization
    internal var isInitializedInBackGround: Boolean = false

    // PUSH Token for update asynchronously
    private var isPushTokenNeedToUpdate = false

    // Dedicated scope for background work of the SDK.
    // Using SupervisorJob to prevent one failed child coroutine from canceling the entire scope.
    internal val ztioScope = ZTIOScope(SupervisorJob())

    /**
     * Initializes the ZetaClient with a previously saved configuration.
     * It reads the stored configuration from DataStore and then calls the full `initialize` method.
     *
     * @param context The application context.
     * @param onCompleted A callback to execute once initialization is successful.
     * @param onError A callback for handling initialization errors.
     */
    internal fun initializeWithStoredConfiguration(
        context: Context,
        onCompleted: () -> Unit,
        onError: (e: Throwable) -> Unit = {}
    ) {
        // All five components checked by isInitialized must already be set for this call to do
        // nothing.
        if (isInitialized().not()) {
            ZTAndroidDataDataStoreManager.init(context.applicationContext)
            ztioScope.launch {
                try {
                    val storedConfig = ZTAndroidDataDataStoreManager.getConfiguration()
                    val optInStatus = ZTAndroidDataDataStoreManager.getOptInStatus()

                    if (storedConfig != null) {
                        // Call the full initialize method and update the stored config's opt-in status.
                        initialize(
                            context = context,
                            ztConfig = storedConfig.copy(optIn = optInStatus == ZTOptInStatus.OPT_IN)
                        )
                        // Mark as initialized from background, so we know to use updates rather than re-initialization.
                        isInitializedInBackGround = true
                        // Execute the completion callback.
                        onCompleted()
                    } else {
                        // If no config is stored, the SDK cannot be initialized.
                        onError(ZTException("Configuration not found in DataStore. Please initialize ZetaClient with a valid configuration."))
                    }
                } catch (e: Exception) {
                    // onCompleted runs inside the try, so an exception thrown by the caller's
                    // callback is also reported through onError. Both callbacks run on ztioScope,
                    // not on the caller's thread.
                    onError(e)
                }
            }
        }
    }

    /**
     * The core initialization method for the SDK.
     *
     * Sets up all the necessary components based on the provided configuration.
     * If the SDK was initialized from the stored configuration, it will update the configuration instead of re-initializing.
     *
     * @param context The application context.
     * @param ztConfig The configuration object for the SDK.
     */
    fun initialize(
        context: Context,
        ztConfig: ZTConfig
    ) {

        val appContext = context.applicationContext
        // Only initializeWithStoredConfiguration sets this flag, and only after its own initialize
        // call returns, so that call does the full setup and every later initialize call just
        // applies the new config.
        if (isInitializedInBackGround) {
            // If initialized in the background, just update the configuration.
            updateTheConfig(appContext, ztConfig)
            return
        }

        // The error manager is created once and kept across initialize calls, but is
        // re-initialized with each config.
        if (ztReportErrorManager == null) {
            ztReportErrorManager = ZTReportErrorManagerImpl()
        }

        // This must run before ZTLogger.init, which receives this manager.
        ztReportErrorManager?.init(ztConfig = ztConfig, context = appContext)

        // Init the logger.
        ZTLogger.init(
            ztLog = ZTDefaultLogger,
            enabled = ztConfig.isLoggingEnabled,
            ztReportError = ztReportErrorManager
        )

        // Init the default image loader if one wasn't provided by the developer.
        if (!this::imageLoader.isInitialized) {
            imageLoader = ZTGlideImageDownloader(appContext)
        }

        ZTEndPoint.init(region = ztConfig.region)

        // Init the user manager
        ZTUserManagerImpl.init(appContext)
        user = ZTUserManagerImpl


        ZTAndroidDataDataStoreManager.init(appContext)
        ZTFeatureFlagManagerImpl.init(appContext)
        ZTFeatureFlagManagerImpl.fetchFeatureFlag()

        ZTDBManager.init(context = appContext)
        ZTAuthManager.init(ztConfig = ztConfig)

        // Init the in-app message manager
        inApp = ZTInAppMessageManagerImpl

        // This depends on ZTDBManager and ZTAuthManager being initialized above, since it takes
        // ZTDBManager.db and ZTAuthManager.
        ZTRequestManager.init(
            context = appContext,
            networkClient = ZTRestClient,
            database = ZTDBManager.db,
            authManager = ZTAuthManager,
            userManager = user,
            dataStore = ZTAndroidDataDataStoreManager,
            config = ztConfig,
        )

        ztReportErrorManager?.let {
            ZTRequestManager.subscribeFeatureComponent(it)
        }

        ZTEventManagerImpl.init(context = appContext)

        autoTrackEventManager = ZTEventManagerImpl
        event = ZTEventManagerImpl

        if (appStateObserver == null) {
            appStateObserver = ZTAppStateObserver(appContext)
        }

        // Send the Firebase Push token update request to ZetaApp server.
        if (isPushTokenNeedToUpdate && this::user.isInitialized) {
            if (ztConfig.optIn) {
                user.syncDeviceDetails(appContext)
            }
        }


        // Store the configuration in DataStore for future initializations.
        ztioScope.launch {
            // The write is asynchronous, so initialize returns before the config is saved.
            ZTAndroidDataDataStoreManager.storeConfiguration(ztConfig)
        }
    }

    private fun updateTheConfig(context: Context, ztConfig: ZTConfig) {
        // This context is always the application context from initialize.
        ztioScope.launch {
            val existingConfig = ZTAndroidDataDataStoreManager.getConfiguration()
            // A config equal to the stored one causes no re-initialization or write.
            if (ztConfig == existingConfig) return@launch

            // Save the new configuration to DataStore.
            ZTAndroidDataDataStoreManager.storeConfiguration(ztConfig)

            // Re-initialize components with the new configuration.
            ZTEndPoint.init(region = ztConfig.region)
            ZTAuthManager.init(ztConfig = ztConfig)
            ZTRequestManager.init(
                context = context,
                networkClient = ZTRestClient,
                database = ZTDBManager.db,
                authManager = ZTAuthManager,
                userManager = user,
                dataStore = ZTAndroidDataDataStoreManager,
                config = ztConfig
            )
            ZTFeatureFlagManagerImpl.fetchFeatureFlag()

            ZTLogger.isEnabled = ztConfig.isLoggingEnabled
        }
    }

    /**
     * This method allows the integrated app to pass the secret for authorization.
     *
     * @param context The context used to store the secret.
     * @param clientSecret The secret string shared between the server and
     *                     the client app. Developers must ensure this string is kept safe
     *                     and not exposed in logs.
     */
    fun setClientSecret(context: Context, clientSecret: String) {
        // The call returns before the secret is stored, so work started right after it may not see
        // the key yet.
        ztioScope.launch {
            ZTAuthManager.setAuthKey(context = context, authKey = clientSecret)
        }
    }

    /**
     * Update the listener reference to always get the latest BSIN
     */
    fun setOnBsinChange(onBsinChange: (String?) -> Unit) {
        requestManager.setOnBsinChange(onBsinChange)
    }

    // Opts the user in for tracking, optionally with a user identifier (UID).
    fun optInForTracking(uid: String? = null) {
        // The call returns at once and the request runs later on ztioScope. Its failure does not
        // cancel other SDK work because of the SupervisorJob.
        ztioScope.launch {
            requestManager.optInForTracking(uid)
        }
    }

    /**
     * Opts the user out of tracking.
     */
    fun optOutFromTracking(context: Context) {
        ztioScope.launch {
            requestManager.optOutFromTracking(context)
        }
    }

    /**
     * Sets the current foreground activity on the app state observer.
     *
     * @param activity The current foreground `Activity`, or `null`.
     */
    fun setActivity(activity: Activity?) {
        // This does nothing before initialize creates the observer.
        appStateObserver?.setCurrentActivity(activity)
    }

    fun updatePushToken(context: Context, token: String) {
        // DataStore is initialized here because this may be called before initialize.
        ZTAndroidDataDataStoreManager.init(context)

        // Before initialize the token is saved and flagged, so the next initialize can sync device
        // details.
        if (this::user.isInitialized) {
            user.updatePushToken(token)
        } else {
            ztioScope.launch {
                ZTAndroidDataDataStoreManager.storeFirebasePushToken(token)
            }
            isPushTokenNeedToUpdate = true
        }
    }

    /**
     * user is assigned partway through initialize, so this stays false until autoTrackEventManager
     * and event are also set.
     */
    fun isInitialized(): Boolean {
        return this::user.isInitialized && this::imageLoader.isInitialized && this::inApp.isInitialized &&
                this::event.isInitialized && this::autoTrackEventManager.isInitialized
    }
}
