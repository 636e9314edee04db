package platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresApi

object ReceiverCompat {

    /**
     * API 33+ registration, which must state whether other apps may reach the receiver. Exported,
     * like the plain registerReceiver of older releases, so the system's package broadcasts arrive.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun registerReceiver(ctx: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }
}
