package com.fendanex.core.engine;

import B0.k_2;

import a2.l_2;

import androidx.work.impl.WorkDatabase;

import i2.r_2;

import java.util.List;

/**
 * Runnable whose body is chosen by kind, which the constructor takes last. Fields are cast inside
 * each case, so wrong types surface only in run.
 */
public final class EngineRunnable implements Runnable {
    // Selects which task body runs.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public EngineRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                r_2 cleanup = (r_2) this.fourth;
                IEngineService stub = (IEngineService) this.second;
                String fwdTag = (String) this.third;
                EngineIpc.callServiceAsync((l_2) this.first, stub, fwdTag, cleanup);
                return;
            default:
                // Every entry is given the value before the whole list goes on with the database.
                // An empty list skips the loop but still makes that call.
                for (t0.f_2 entry : (List<t0.f_2>) this.first) {
                    entry.b(((k_2) this.second).a);
                }
                t0.h_2.b((s0.a_2) this.third, (WorkDatabase) this.fourth, (List) this.first);
                return;
        }
    }
}
