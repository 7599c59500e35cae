package net.dorletia.app.zetacore.common

import android.content.Context
import android.util.TypedValue
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

object Utils {

    /**
     * Converts dp to whole pixels for the context's display density.
     */
    fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }
}

/**
 * Parses an ISO-8601 date-time such as "2025-01-31T10:15:30.000Z" or "2025-01-31T10:15:30+02:00"
 * to epoch milliseconds; returns null when the text does not parse.
 */
fun String.isoToMilliSeconds(): Long? {
    return listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX").firstNotNullOfOrNull { pattern ->
        val position = ParsePosition(0)
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            .parse(this, position)?.takeIf { position.index == length }
    }?.time
}
