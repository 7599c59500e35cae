/*
 * Gives a lambda that builds a fixed preferences_pb file path under the app's files directory each
 * time it is called.
 */
package net.dorletia.app.zetacore.datastore

import android.content.Context

import java.io.File

internal fun dataStoreFileLocation(context: Context): () -> java.io.File =
    { File(context.filesDir, "datastore/net.dorletia.app.android.datapref.preferences_pb") }
