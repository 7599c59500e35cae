package net.dorletia.app.zetacore.user

import net.dorletia.app.zetacore.user.model.ZTUser

/**
 * Failures come back inside the returned Result rather than thrown.
 */
internal interface ZTUserUseCase {
  /**
   * @return the outcome of updating [user] as a [Result].
   */
  suspend fun updateUser(user: ZTUser): Result<Boolean>
}
