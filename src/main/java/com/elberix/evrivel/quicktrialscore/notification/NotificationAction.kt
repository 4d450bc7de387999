/*
 * Names the two notification actions and parses them from strings regardless of case.
 */
package com.elberix.evrivel.quicktrialscore.notification

enum class NotificationAction {
    NOTIFY, NAVIGATE;

    companion object {
        /**
         * Uppercases the input first, so "navigate" gives NAVIGATE; any other text throws
         * IllegalArgumentException.
         */
        fun fromString(value: String): NotificationAction {
            return when (value.uppercase()) {
                "NOTIFY" -> NOTIFY
                "NAVIGATE" -> NAVIGATE
                else -> throw IllegalArgumentException("Invalid value for NotificationAction")
            }
        }
    }
}
