/*
 * A usage event that gathers key-value data through a chained set and logs it under the "usage"
 * tag on submit.
 */
package flipboard.toolbox.usage

import flipboard.util.Log

/** A usage event; submit() logs it. */
class UsageEvent(val category: EventCategory, val action: EventAction) {
    enum class EventCategory { item }
    enum class EventAction { like, unlike }
    enum class CommonEventData { nav_from }

    /**
     * Keeps insertion order, so the log lists keys in the order they were set.
     */
    val data = linkedMapOf<String, Any?>()

    fun set(key: Any, value: Any?): UsageEvent {
        data[key.toString()] = value
        return this
    }

    fun submit() = log.info("%s %s %s", category, action, data)

    companion object {
        private val log = Log("usage")
    }
}
