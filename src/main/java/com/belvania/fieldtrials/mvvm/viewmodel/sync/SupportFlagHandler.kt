/*
 * Declares reading and writing of a single boolean support flag.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sync

interface SupportFlagHandler {

    fun setFlag(value: Boolean)

    fun getFlag(): Boolean

}
