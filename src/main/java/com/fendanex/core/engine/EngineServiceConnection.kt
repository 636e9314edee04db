/*
 * Handles the binding to the engine service for one bind generation. A connect callback from an
 * older generation is ignored. Otherwise the binder is attached to EngineIpc and the shared state
 * callback is registered on it. Then the engine's state is either adopted or used to replay a
 * change that was missed while binding. All three loss callbacks release the disconnect gate and
 * then hand this connection to handleEngineDeath.
 */
package com.fendanex.core.engine

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.fendanex.core.engine.ProtocolCoordinator.adoptEngineState
import com.fendanex.core.engine.ProtocolCoordinator.bindGeneration
import com.fendanex.core.engine.ProtocolCoordinator.currentConnectId
import com.fendanex.core.engine.ProtocolCoordinator.handleEngineDeath
import com.fendanex.core.engine.ProtocolCoordinator.releaseDisconnectGate
import com.fendanex.core.engine.ProtocolCoordinator.stateCallback
import com.fendanex.data.model.ConnectionState

private const val TAG = "ProtocolCoordinator"

/**
 * gen is the bind generation this connection was created for, and adopting picks whether a
 * successful bind adopts the engine's state or runs the catch-up.
 */
internal class EngineServiceConnection(
    private val gen: Int,
    private val adopting: Boolean,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val curGen = bindGeneration.get()
        // A rebind bumps bindGeneration, so a late callback from an earlier binding fails this
        // check and attaches nothing.
        if (gen != curGen) {
            Log.w(TAG, "stale onServiceConnected gen=$gen current=$curGen — ignoring")
            return
        }
        val engine = IEngineService.Stub.asInterface(service)
        EngineIpc.attach(engine)
        try {
            // If registration fails, the binder stays attached and the method goes on, so only
            // live callbacks are lost.
            engine.registerCallback(stateCallback)
        } catch (e: RemoteException) {
            Log.e(TAG, "registerCallback failed: ${e.message}")
        }
        Log.i(TAG, "bind ok: ${name?.shortClassName} (gen=$gen)")

        if (adopting) {
            adoptEngineState(engine)
            return
        }

        // Replays an engine state change that may have been missed while binding.
        try {
            val engineConnectId = engine.activeConnectId
            // If the engine's active connect id is not ours, its state belongs to another connect
            // attempt and is not replayed.
            if (!BindRaceGuard.isCurrent(engineConnectId, currentConnectId)) {
                Log.i(TAG, "bind ok: skip catch-up — stale engine state " +
                    "(engineConnectId=$engineConnectId current=$currentConnectId)")
            } else {
                // Ours is read first: a live callback that lands after the engine's state is read
                // must not be undone by replaying that older state.
                val local = VpnSharedState.connectionState.value
                val remoteState = engine.connectionState
                // getOrNull turns an out-of-range ordinal into null, which skips the replay.
                val remote = ConnectionState.entries.getOrNull(remoteState)
                // For example, with local CONNECTING, remote CONNECTED and the live value still
                // CONNECTING, the state is replayed. If a live callback has already set CONNECTED,
                // it is not.
                if (remote != null && remote != local && remote != VpnSharedState.connectionState.value) {
                    val remoteErr = if (remote == ConnectionState.ERROR)
                        engine.lastError ?: "engine error (caught after bind)"
                    else
                        "catch-up after bind race"
                    Log.i(TAG, "bind ok: catching up engine state → $remote " +
                        "(was ${VpnSharedState.connectionState.value}; reason=$remoteErr)")
                    // The replay goes through the same callback the engine calls, so it follows
                    // the live update path.
                    stateCallback.onStateChanged(remoteState, remoteErr)
                }
            }
        } catch (e: RemoteException) {
            Log.e(TAG, "post-bind state sync failed: ${e.message}")
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.w(TAG, "onServiceDisconnected: ${name?.shortClassName} — engine process died")
        releaseDisconnectGate()
        handleEngineDeath(this, "engine process died (onServiceDisconnected)")
    }

    override fun onBindingDied(name: ComponentName?) {
        Log.e(TAG, "onBindingDied: ${name?.shortClassName}")
        releaseDisconnectGate()
        handleEngineDeath(this, "binding died (onBindingDied)")
    }

    override fun onNullBinding(name: ComponentName?) {
        Log.e(TAG, "onNullBinding: ${name?.shortClassName} — service returned null binder")
        releaseDisconnectGate()
        handleEngineDeath(this, "null binding (onNullBinding)")
    }
}
