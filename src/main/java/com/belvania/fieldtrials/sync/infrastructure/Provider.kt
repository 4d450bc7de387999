/*
 * Supplies a value of type T on demand through a single get call.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface Provider<T> {
    fun get(): T
}
