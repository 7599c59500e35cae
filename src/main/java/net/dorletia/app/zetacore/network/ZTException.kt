package net.dorletia.app.zetacore.network

import net.dorletia.app.zetacore.constants.ZTLibErrorConstants

/**
 * This class is used to handle the exception required on HTTP request
 *
 * [request] is used to hold the details for the request which failed
 */
class ZTException : Exception {
    var request: ZTRequest? = null
        private set
    /**
     * -2 marks that no code was given; only the last two constructors set it.
     */
    var errorCode: Int = ZTLibErrorConstants.GENERIC_ERROR
        private set

    constructor(message: String) : super(message)

    constructor(throwable: Throwable) : super(throwable)

    constructor(errorCode: Int, errorMessage: String) : super(errorMessage) {
        this.errorCode = errorCode
    }

    /**
     * Only this constructor attaches the failed request.
     */
    constructor(errorCode: Int, errorMessage: String, request: ZTRequest) : super(errorMessage) {
        this.errorCode = errorCode
        this.request = request
    }
}
