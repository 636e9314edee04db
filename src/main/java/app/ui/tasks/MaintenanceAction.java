/*
 * Deferred maintenance action whose mode decides both the task and the type of target. Mode 0
 * expects a SettingsActivity and starts a logout coroutine on its lifecycle scope. Any other mode
 * expects a WorkManagerImpl and reschedules its eligible work.
 */
package app.ui.tasks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.work.impl.WorkDatabase;

import com.fendanex.ui.SettingsActivity;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;


import kotlin.Unit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.work.impl.WorkManagerImpl;

public final class MaintenanceAction implements Function0 {
    public final int mode;
    /**
     * Its runtime type must match mode, because a mismatch throws ClassCastException inside
     * invoke.
     */
    public final Object target;
    public MaintenanceAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;

        Object target = this.target;
        switch (mode) {

            case 0: {
                SettingsActivity self = (SettingsActivity) target;

                // launch returns at once, so invoke reports Unit before the logout finishes; the
                // coroutine is cancelled if the activity's lifecycle is destroyed.
                BuildersKt.launch(
                        LifecycleOwnerKt.getLifecycleScope(self), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> new LogoutCoroutine(self).run(continuation)
                );
                return unit;
            }
            default: { // cancel all scheduled jobs, reset the scheduled state and schedule again
                ((WorkManagerImpl) target).rescheduleEligibleWork();
                return unit;
            }
        }
    }
}
