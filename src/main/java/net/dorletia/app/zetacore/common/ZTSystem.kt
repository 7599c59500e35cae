package net.dorletia.app.zetacore.common

import android.content.res.Resources
import android.os.Build

import androidx.annotation.RequiresApi

object ZTSystem {
    // Provides the current time in milliseconds
    fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    // Provides the first device locale, or null when none is available
    @RequiresApi(Build.VERSION_CODES.N)
    fun getDeviceLocale(): String? {
        val resource = Resources.getSystem()
        // Null when no locales exist; otherwise the first locale's toString, e.g. "en_US".
        return resource?.configuration?.locales?.let { localeList ->
            val locale = if (localeList.size() > 0) localeList else null
            locale?.get(0)?.toString()
        }
    }

}
