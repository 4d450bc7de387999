/*
 * Keeps a list of tasks of type T that can be added, removed or cleared.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface TaskTracker<T> {
    fun tasks(): List<T>
    fun addTask(item: T)
    fun removeTask(item: T)
    fun clear()
}
