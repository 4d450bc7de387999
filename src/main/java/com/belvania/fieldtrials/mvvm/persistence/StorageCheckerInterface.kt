/*
 * Contract for checking whether enough free storage space is available.
 */
package com.belvania.fieldtrials.mvvm.persistence

interface StorageCheckerInterface {
    fun hasEnoughSpace(): Boolean
}
