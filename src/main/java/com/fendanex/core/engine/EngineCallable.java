package com.fendanex.core.engine;

import B0.u_2;

import a2.l_2;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * kind 0 makes a blocking service call for key. Any other value fills second for key and returns a
 * separate lookup for the same key.
 */
public final class EngineCallable implements Callable {
    // Selects which task body runs.
    public final int kind;
    public final Object first;
    public final Object second;
    public final String key;

    public EngineCallable(int kind, Object first, Object second, String key) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.key = key;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                IEngineService stub = (IEngineService) this.second;
                return EngineIpc.callService((l_2) this.first, stub, this.key);
            default:
                WorkDatabase database = ((t0.d_2) this.first).e;
                u_2 dao = database.v();
                // Must be a mutable ArrayList from the caller. Rows are appended, so earlier
                // contents stay.
                ArrayList target = (ArrayList) this.second;
                String id = this.key;
                target.addAll(dao.u(id));
                return database.u().h(id);
        }
    }
}
