/*
 * Builds the use case on a repository backed by ZTRestClient, and creates IO scopes for callers.
 */
package net.dorletia.app.zetacore.report_error

import kotlinx.coroutines.SupervisorJob
import net.dorletia.app.zetacore.common.ZTIOScope
import net.dorletia.app.zetacore.network.ZTRestClient

object ZTReportErrorFactory {
    fun provideReportErrorUseCase(): ZTReportErrorCase = ZTReportErrorCaseImpl(provideReportErrorRepository())

    private fun provideReportErrorRepository(): ZTReportErrorRepository = ZTReportErrorRepositoryImpl(ZTRestClient)

    /**
     * Each call creates a new scope with its own SupervisorJob, so one failed child does not
     * cancel the others.
     */
    fun provideDispatcher(): ZTIOScope = ZTIOScope(SupervisorJob())
}
