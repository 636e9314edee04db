package com.fendanex.core.engine;

import N1.i;

import a2.l_2;

import i2.o0_2;

/**
 * One callback type whose body is chosen by kind. Fields are cast per case, so a mismatched type
 * fails with ClassCastException only when invoke runs.
 */
public final class ErrorCallbackAdapter implements l_2 {
    // Selects which callback body runs.
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ErrorCallbackAdapter(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object p0) {
        // Any kind other than 0 or 1 runs the last branch.
        switch (this.kind) {
            case 0:
                return BaseEngineVpnService.onJobCompleted((BaseEngineVpnService) this.receiver, (o0_2) this.argument, (Throwable) p0);
            case 1:
                ((j2.c_2) this.receiver).c.removeCallbacks((A0.a_2) this.argument);
                return i.a;
            default:
                ((q2.c_2) this.argument).getClass();
                ((q2.d_2) this.receiver).d(null);
                return i.a;
        }
    }
}
