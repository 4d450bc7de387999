package com.belvania.fieldtrials.analytics

/**
 * The constant itself is stored under event_type. Firebase sends its name, e.g. "NAVIGATION".
 */
enum class EventType {
    USER_INTERACTION,   // tap
    NAVIGATION,         // navigation between screens
    USER_MESSAGE,       // show storage warning...
    TASK,
    SYSTEM_EVENT,
    USER_LIFECYCLE,
    ERROR,
}
