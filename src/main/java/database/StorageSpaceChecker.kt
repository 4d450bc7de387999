/*
 * Reports whether external storage has more free space than a threshold in megabytes, 256 by
 * default. It throws StorageUnavailableException when there is no external storage directory or
 * StatFs rejects its path.
 */
package database

import android.os.Environment
import android.os.StatFs

class StorageSpaceChecker(
    private val thresholdMb: Double =
        256.0,
) : SpaceChecker {
    override fun hasEnoughSpace(): Boolean {
        val root =
            Environment.getExternalStorageDirectory() ?: throw StorageUnavailableException()
        val usableMb =
            try {
                val stats = StatFs(root.absolutePath)
                val availableBytes = stats.availableBlocksLong * stats.blockSizeLong
                // whole megabytes (integer division)
                (availableBytes / 1048576).toDouble()
            } catch (e: IllegalArgumentException) {
                throw StorageUnavailableException()
            }
        // The comparison is strict and uses whole megabytes, so 256.9 MB free truncates to 256 and
        // returns false against the default threshold.
        return usableMb > thresholdMb
    }
}
