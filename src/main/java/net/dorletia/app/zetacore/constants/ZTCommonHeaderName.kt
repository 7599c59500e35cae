/*
 * Names of the HTTP headers sent with requests; all use the zt- prefix except APP_ENV_TYPE, which
 * shares ZTLibConstants' underscore form.
 */
package net.dorletia.app.zetacore.constants

object ZTCommonHeaderName {

    const val PLATFORM = "zt-platform"
    const val APP_ID = "zt-app-id"
    const val SDK_VERSION = "zt-sdk-version"
    const val OS_VERSION = "zt-os-version"
    const val DEVICE_MODEL = "zt-device-model"
    const val LOCALE = "zt-locale"
    const val APP_INSTANCE_ID = "zt-app-instance-id"
    const val REGION = "zt-config-region"
    const val APP_ENV_TYPE = "app_env_type"
}
