package com.fendanex.ui.tile

import android.app.PendingIntent
import android.service.quicksettings.TileService
import com.fendanex.core.engine.ProtocolCoordinator
import com.fendanex.core.engine.VpnSharedState
import com.fendanex.data.model.ConnectionState
import com.fendanex.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class StelsTileServiceTest {

    @After
    fun tearDown() {
        VpnSharedState.connectionState.value = ConnectionState.DISCONNECTED
    }

    @Test
    fun `F10 a tap while off opens the main screen from the tile, a tap while connected disconnects`() {
        val service = Robolectric.buildService(StelsTileService::class.java).create().get()
        // The system side of the tile: record the activity the tile asks to start.
        var started: PendingIntent? = null
        val qs = Class.forName("android.service.quicksettings.IQSService")
        val system = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, method, args ->
            if (method.name == "startActivity") started = args[1] as PendingIntent
            null
        }
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(service, system)

        service.onClick()
        val intent = shadowOf(started!!).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("com.fendanex.tile.FROM_TILE", false))

        ProtocolCoordinator.init(RuntimeEnvironment.getApplication())
        VpnSharedState.connectionState.value = ConnectionState.CONNECTED
        service.onClick()
        assertNotEquals(ConnectionState.CONNECTED, VpnSharedState.connectionState.value)
    }
}
