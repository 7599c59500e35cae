package net.dorletia.app.zetacore.constants

/**
 * Bundle keys; the writer and the reader must use the same constant.
 */
internal object ZTArgumentConstants {

    /// Keys For Bundle Arguments
    const val ARG_WEB_URL = "web_url"
    const val IN_APP_WEB_VIEW_CONFIG = "in-app_web_view_config"
}
