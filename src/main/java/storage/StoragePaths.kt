package storage

import java.io.File

/** Fixed on-disk locations under the app's private directories. */
object StoragePaths {
    /** libbox's working directory. */
    fun libboxDir(filesDir: File): File = File(filesDir, "libbox")
}
