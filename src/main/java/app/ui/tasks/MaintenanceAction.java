package app.ui.tasks;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.work.impl.WorkDatabase;

import background.WorkCanceller;

import com.fendanex.core.engine.impl.RalsaVoVpnService;
import com.fendanex.core.subscription.SubscriptionETagRefresher;
import com.fendanex.core.water.TransportModuleStore;
import com.fendanex.ui.SettingsActivity;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

import jobs.JobSchedulers;
import jobs.SystemJobs;

import kotlin.Unit;

import model.WorkSpecQueries;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import sql.SharedStatement;

import sqlite.CompiledStatement;

import work.ScheduleHelper;
import work.WorkManagerState;
import work.WorkerHolder;

/**
 * Runs one of several small tasks chosen by mode. target must match the type the branch casts it
 * to.
 */
public final class MaintenanceAction implements Function0 {
    public final int mode;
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
                int defaultMode = SettingsActivity.DEFAULT_MODE;
                SettingsActivity self = (SettingsActivity) target;

                // The logout coroutine is bound to the settings screen's lifecycle scope.
                BuildersKt.launch(
                        LifecycleOwnerKt.getLifecycleScope(self), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new LogoutCoroutine(self, null)
                );
                return unit;
            }
            case 1: {
                // Cases 1 to 3 return the looked-up value instead of Unit.
                return RalsaVoVpnService.commandServerOf((RalsaVoVpnService) target);
            }

            case 2: {
                return SubscriptionETagRefresher.getPrevEtag((SharedPreferences) target);
            }

            case 3: {
                return TransportModuleStore.resolveModuleDir((TransportModuleStore) target);
            }

            case 4: {
                WorkCanceller.cancel((WorkerHolder) target);
                return unit;
            }

            default: { // cancel all scheduled jobs, reset the scheduled state and schedule again
                WorkManagerState state = (WorkManagerState) target;
                int sdk = Build.VERSION.SDK_INT;
                String tag = SystemJobs.TAG;
                Context context = state.context;
                // From SDK 34 the scheduler from JobSchedulers is also cleared with cancelAll. The
                // loop below still cancels the pending jobs one by one.
                if (sdk >= 34) {
                    JobSchedulers.get(context).cancelAll();
                }

                JobScheduler scheduler =
                        (JobScheduler) context.getSystemService("jobscheduler");
                ArrayList jobInfoList = SystemJobs.getPendingJobs(context, scheduler);
                // A null or empty pending list skips the cancel loop.
                if (jobInfoList != null && !jobInfoList.isEmpty()) {
                    for (JobInfo job : (ArrayList<JobInfo>) jobInfoList) {
                        SystemJobs.cancelJob(scheduler, job.getId());
                    }
                }

                WorkDatabase workDatabase = state.workDatabase;
                WorkSpecQueries queries = workDatabase.workSpecDao();
                WorkDatabase database = queries.database;
                database.assertNotSuspendingTransaction();
                SharedStatement statement = queries.resetScheduledStateStatement;
                // The statement is released in the outer finally even if the update or the
                // transaction throws.
                CompiledStatement compiled = statement.acquire();
                try {
                    // The transaction is marked successful only after the update returns. If the
                    // update throws, endTransaction closes it without committing.
                    database.beginTransaction();
                    try {
                        compiled.executeUpdate();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    statement.release(compiled);
                }
                // Rescheduling starts only after the reset transaction has ended, so it sees the
                // reset state.
                ScheduleHelper.schedule(state.configuration, workDatabase, state.schedulers);
                return unit;
            }
        }
    }
}
