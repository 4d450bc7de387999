/*
 * Reports whether external storage has more free megabytes than the threshold. It throws
 * StorageRetrievalError when the directory is null or StatFs rejects its path.
 */
package com.belvania.fieldtrials.mvvm.persistence

import android.os.Environment
import android.os.StatFs

class StorageChecker(private val threshold: Double = 256.0) : StorageCheckerInterface {

    override fun hasEnoughSpace(): Boolean {
        Environment.getExternalStorageDirectory()?.let { dir ->
            try {
                val statFs = StatFs(dir.absolutePath)
                // Integer division truncates: for example, 100000 blocks of 4096 bytes give 390
                // MB, which is above the default 256.
                val freeMb = (statFs.availableBlocksLong * statFs.blockSizeLong) / 1024 / 1024
                return (freeMb > threshold)
            } catch (e: IllegalArgumentException) {
                // fall through ...
            }
        }

        throw(StorageRetrievalError())
    }
}
