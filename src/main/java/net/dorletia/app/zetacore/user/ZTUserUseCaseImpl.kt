package net.dorletia.app.zetacore.user

import net.dorletia.app.zetacore.user.model.ZTUser

class ZTUserUseCaseImpl: ZTUserUseCase {
    /**
     * The Result is never a failure, so callers must read the Boolean.
     */
    override suspend fun updateUser(user: ZTUser): Result<Boolean> {
        return Result.success(false)    // user updates are not performed; always reports false
    }
}
