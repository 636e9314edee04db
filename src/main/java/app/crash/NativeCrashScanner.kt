/*
 * Uploads each ".txt" dump under filesDir/native_crash through NativeCrashHook and deletes only
 * those whose upload reports success.
 */
package app.crash

import android.content.Context
import android.util.Log
import com.fendanex.core.diagnostics.NativeCrashHook
import java.io.File

object NativeCrashScanner {
    /** 扫描待传 dump，上传成功后删除。 */
    suspend fun scanAndUpload(context: Context) {
        // Any Exception ends the remaining uploads and is only logged as a warning.
        try {
            val dir = File(context.filesDir, "native_crash")
            if (!dir.exists()) return
            // A null listing returns quietly; failed uploads stay on disk for a later scan.
            val files = dir.listFiles(NativeCrashFileFilter()) ?: return
            for (dump in files) {
                val ok = NativeCrashHook.uploadDump(context, dump)
                if (ok) dump.delete()
            }
        } catch (e: Exception) {
            Log.w("NativeCrashHook", "scanAndUpload failed", e)
        }
    }
}
