/*
 * Maps an integer id to a string, and the result may be null.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface ResourceGetter {
    fun get(id: Int): String?
}
