/*
 * Accepts only file names that end in ".txt", whatever the directory.
 */
package app.crash

import java.io.File
import java.io.FilenameFilter

class NativeCrashFileFilter : FilenameFilter {
    override fun accept(
        dir: File?,
        name: String?,
    ): Boolean = name!!.endsWith(".txt")
}
