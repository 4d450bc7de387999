/*
 * Wraps one nullable Int named MAX, so readers must handle null.
 */
package app.sync.ids

data class GetMaxId(val MAX: Int?)
