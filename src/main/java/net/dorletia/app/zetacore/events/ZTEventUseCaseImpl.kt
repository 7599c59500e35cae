package net.dorletia.app.zetacore.events

import android.content.Context
import net.dorletia.app.zetacore.auth.ZTAuthManager
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.database.ZTEventType
import net.dorletia.app.zetacore.datastore.ZTAndroidDataStore
import net.dorletia.app.zetacore.events.model.ZTEventData
import net.dorletia.app.zetacore.network.ZTRequestManager
import net.dorletia.app.zetacore.user.ZTUserManagerImpl

/**
 * ZTEventUseCaseImpl is a class that implements the ZTEventUseCase interface.
 * It contains the actual implementation of the use case for events. It prepares the event data and delegates the responsibility of sending the event to the ZTEventRepository.
 *
 * @property context The context of the application.
 * @property repository The repository used to send the event.
 * @property dataStore The data store used to retrieve the BSIN and UID.
 */
internal class ZTEventUseCaseImpl(
  private val context: Context,
  private val repository: ZTEventRepository,
  private val dataStore: ZTAndroidDataStore,
) : ZTEventUseCase {
  /**
   * locationDetails is a map of location details. It contains the latitude, longitude,
   * and whether the location is a foreground or background location.
   */
  private var locationDetails = mutableMapOf<String, Any>()

  /**
   * appViewedName is the name of the app view.
   */
  private var appViewedName: String? = null

  override suspend fun appInstalled() {
    // The flag is stored only after the send returns, so if sending throws, app_installed is tried
    // again on the next call.
    if (dataStore.isFirstEventSend()) {
      return
    }
    sendAppLifeCycleEvents("app_installed")
    dataStore.storeFirstEvent(true)
  }

  override suspend fun appOpened() {
    sendAppLifeCycleEvents("app_opened")
  }

  override suspend fun appClosed() {
    sendAppLifeCycleEvents("app_closed")
  }

  /**
   * This sends "app_terminated", which is a different event from appClosed's "app_closed".
   */
  override suspend fun appClose() {
    sendAppLifeCycleEvents("app_terminated")
  }

  private suspend fun sendAppLifeCycleEvents(event: String) {
    val bsin = dataStore.getBsin().orEmpty()
    val uid = dataStore.getUid().orEmpty()
    val siteId = ZTAuthManager.getSiteId()
    val eventElements = mutableMapOf<String, Any>()
    eventElements.putAll(prepareEventMap())
    val deviceData = getDeviceData()
    val ztEventData =
      ZTEventData(
        bsin,
        event,
        eventElements,
        deviceData,
        ZTSystem.currentTimeMillis(),
      )

    repository.sendEvent(siteId, uid, bsin, ztEventData, eventKey = event)
  }

  /**
   * Stores the current screen name and sends an "app_viewed" event.
   */
  override suspend fun setAppViewedName(
    appViewedName: String,
    deeplink: String?,
    customMap: Map<String, Any>?,
  ) {
    // This is stored before the event is built, so this event and every later one carry it as
    // zt_screen_name.
    this.appViewedName = appViewedName
    val bsin = dataStore.getBsin().orEmpty()
    val uid = dataStore.getUid().orEmpty()
    val siteId = ZTAuthManager.getSiteId()
    val eventElements = mutableMapOf<String, Any>()
    eventElements.putAll(prepareEventMap(deeplink, customMap))
    val deviceData = getDeviceData()
    val ztEventData =
      ZTEventData(
        bsin,
        "app_viewed",
        eventElements,
        deviceData,
        ZTSystem.currentTimeMillis(),
      )

    repository.sendEvent(
      siteId,
      uid,
      bsin,
      ztEventData,
      eventKey = "app_viewed",
    )
  }

  /**
   * prepareEventMap prepares the event map which includes siteId, eventCreateTime, screen name, location, deeplink, and other custom values.
   *
   * @param deeplink The deeplink of the event.
   * @param customMap The custom values of the event.
   */
  private suspend fun prepareEventMap(
    deeplink: String? = null,
    customMap: Map<String, Any>? = null,
  ): Map<String, Any> {
    val eventCreateTime = ZTSystem.currentTimeMillis()
    val siteId = ZTAuthManager.getSiteId()

    val map: MutableMap<String, Any> = mutableMapOf()
    map["zt_site_id"] = siteId
    map["zt_event_create_time"] = ZTDeviceUtil.formatDateToIso(eventCreateTime)

    appViewedName?.let {
      map["zt_screen_name"] = it
    }

    if (locationDetails.isNotEmpty()) {
      map["zt_location"] = locationDetails
    }

    // Add deeplink only if it's present
    if (!deeplink.isNullOrEmpty()) {
      map["deeplink"] = deeplink
    }

    // Custom entries are written last, so a custom key such as "zt_site_id" replaces the built-in
    // value.
    customMap?.forEach { (key, value) -> map[key] = value }
    return map
  }

  private suspend fun getDeviceData(): MutableMap<String, String> {
    val deviceDetails = ZTDeviceUtil.getDeviceDetails(context).toMutableMap()
    val maid = dataStore.getAdvertisementId().orEmpty()
    deviceDetails["app_instance_id"] = ZTUserManagerImpl.getAppInstanceId()
    deviceDetails["app_env_type"] = ZTRequestManager.environment.value
    // An empty advertising id leaves "maid" out instead of sending an empty string.
    if (maid.isNotEmpty()) {
      deviceDetails["maid"] = maid
    }
    return deviceDetails
  }

  override suspend fun setLocation(
    latitude: Double,
    longitude: Double,
    isForegroundLocationAccess: Boolean,
  ) {
    // The map is cleared first, so it always holds exactly these three keys from the latest call.
    locationDetails.clear()
    locationDetails["latitude"] = latitude
    locationDetails["longitude"] = longitude
    locationDetails["is_foreground"] = isForegroundLocationAccess
  }

  override suspend fun sendEvent(
    eventName: String,
    customValuesMap: Map<String, Any>,
    eventType: ZTEventType,
    eventKey: String,
  ) {
    val siteId = ZTAuthManager.getSiteId()
    val bsin = dataStore.getBsin().orEmpty()
    val mutableCustomValuesMap = mutableMapOf<String, Any>()
    mutableCustomValuesMap.putAll(customValuesMap)
    // The built-in entries are put after the caller's values, so here they win on a clash. This is
    // the opposite order from setAppViewedName.
    mutableCustomValuesMap.putAll(prepareEventMap())
    val deviceData = getDeviceData()
    val ztEventData =
      ZTEventData(
        bsin,
        eventName,
        mutableCustomValuesMap,
        deviceData,
        ZTSystem.currentTimeMillis(),
      )

    // An empty eventName sends nothing, though the payload and device data have already been
    // built. The uid is read only when the event is sent.
    if (eventName.isNotEmpty()) {
      val uid = dataStore.getUid().orEmpty()
      repository.sendEvent(siteId, uid, bsin, ztEventData, eventType, eventKey)
    }
  }
}
