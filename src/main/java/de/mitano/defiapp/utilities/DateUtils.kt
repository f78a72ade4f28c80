package de.mitano.defiapp.utilities

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Date Utilities
 */
class DateUtils
private constructor() {
    companion object {
        /**
         * Determine the difference between 2 Dates
         * @param date1 the first Date<br></br>
         * * @param date2 the second Date<br></br>
         * * @param timeUnit the Unit in which to express the difference<br></br>
         * * @return the difference between the given Dates in the given timeUnit
         */
        fun getDateDiff(date1: Date, date2: Date, timeUnit: TimeUnit): Long {
            // The result is positive when date2 is after date1. convert truncates toward zero, so
            // 90 minutes asked for in HOURS gives 1.
            val diffInMillies = date2.time - date1.time
            return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS)
        }
    }
}
