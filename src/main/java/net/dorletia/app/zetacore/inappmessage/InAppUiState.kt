/*
 * Lists the states the in-app message UI can be in.
 */
package net.dorletia.app.zetacore.inappmessage

enum class InAppUiState {
    READY,
    USER_STOP,
    IN_APP_SHOWING,
    IN_APP_APPEARED

}
