/*
 * Routes user identity calls to a use case that init builds. Each write method launches a
 * coroutine on the component scope and forwards to the use case only when isEnabled() holds, so it
 * returns at once and reports no outcome. The BSIN reads suspend instead and return an empty
 * string when disabled. The use case is lateinit, so init or setUseCase must run before any call
 * reaches it.
 */
package net.dorletia.app.zetacore.user

import android.content.Context
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.launch
import net.dorletia.app.zetacore.common.ZTComponent
import net.dorletia.app.zetacore.user.model.ZTUser

object ZTUserManagerImpl
  : ZTUserManager,
    ZTComponent() {
  private lateinit var ztUserIdentityUseCase: ZTUserIdentityUseCase
  private var isInitialized = false

  // Only the first call builds the scope and use case; later calls, even with another context,
  // change nothing.
  fun init(context: Context) {
    if (!isInitialized) {
      ztComponentScope = ZTUserFactory.provideDispatcher()
      ztUserIdentityUseCase = ZTUserFactory.provideUserIdentityUseCase(context)
      isInitialized = true
    }
  }

  override suspend fun getBsin(): String? = if (isEnabled()) ztUserIdentityUseCase.getBsin() else ""

  override fun builder(): ZTUserManager.Builder = ZTUserManager.Builder()

  override fun updateUser(user: ZTUser) {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.updateUser(user)
    }
  }

  override fun syncDeviceDetails(context: Context) {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.synDeviceDetails(context)
    }
  }

  override fun setAppSetId(mtid: String) {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.updateAppSetId(mtid)
    }
  }

  override fun setAdvertisementId(aid: String) {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.updateAid(aid)
    }
  }

  override fun updatePushToken(token: String) {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.updateFirebasePushToken(token)
    }
  }

  override fun trackLocation(
    latitude: Double,
    longitude: Double,
    isForeground: Boolean
  ) {
    ztComponentScope.launch {
      // Location has no use case call of its own; it is sent through a new builder's submit.
      if (isEnabled()) builder().setLocation(latitude, longitude, isForeground).submit()
    }
  }

  override suspend fun getCachedBsin(): String? =
    if (isEnabled()) ztUserIdentityUseCase.getCachedBsin() else ""

  override fun clear() {
    ztComponentScope.launch {
      if (isEnabled()) ztUserIdentityUseCase.clear()
    }
  }

  // Skips the isEnabled check; a null instance id becomes an empty string.
  internal suspend fun getAppInstanceId() = ztUserIdentityUseCase.getInstanceId().orEmpty()

  @VisibleForTesting
  internal fun setUseCase(useCase: ZTUserIdentityUseCase) {
    // Does not set isInitialized, so a later first init replaces this use case.
    this.ztUserIdentityUseCase = useCase
  }
}
