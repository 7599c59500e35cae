/*
 * Lists Google Play services problems, each with a title and a message meant to be shown to the
 * user.
 */
package net.dorletia.app.zetacore.push

enum class PlayServicesStatus(val title:String,val message :String){
    ENABLE_GPS("Enable Google Play Services","ZTPush won't work unless you enable Google Play services"),
    UPDATE_GPS("Update Google Play Services","You are currently using outdated Google Play services. Please update them."),
    MISSING_GPS("Unable to locate Google Play Service","Unable to verify Google Play Services version"),

}
