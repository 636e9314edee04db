/*
 * Deferred action for the main screen whose mode picks one of six tasks: opening VPN or
 * usage-access system settings, registering the device, opening a download page, sharing a
 * referral link, or starting the welcome screen. Registration and the uncached referral share run
 * as coroutines on the activity's lifecycle scope, so they are cancelled when that lifecycle is
 * destroyed. invoke returns Unit without waiting for them.
 */
package app.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.LifecycleOwnerKt;

import com.fendanex.data.api.ReferralManager;
import com.fendanex.data.api.ReferralSummary;
import com.fendanex.ui.MainActivity;
import com.fendanex.ui.WelcomeActivity;

import kotlin.jvm.functions.Function0;

import java.util.Set;

import kotlin.Unit;

import android.util.Log;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.text.StringsKt;

public final class MainActionRunner implements Function0<Unit> {

    public final int mode;
    public final MainActivity activity;

    public MainActionRunner(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (this.mode) {

            case 0: {
                Context context = this.activity;
                try {
                    Intent intent = new Intent("android.settings.VPN_SETTINGS");
                    // NEW_TASK lets the settings screen open in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    try {
                        context.startActivity(new Intent("android.settings.SETTINGS"));
                    } catch (Exception ignored) {
                    }
                }

                return Unit.INSTANCE;
            }

            case 1: {
                MainActivity activity = this.activity;
                // The device name falls back to "Android" when Build.MODEL is null or blank. For
                // example, "   " becomes null at the isBlank check and then "Android", while any
                // non-blank model is kept as is.
                String model = Build.MODEL;
                if (model != null) {
                    if (StringsKt.isBlank(model)) {
                        model = null;
                    }
                    if (model == null) {
                        model = "Android";
                    }
                } else {
                    model = "Android";
                }
                // The value is copied into a final local so that the lambda can capture it.
                final String deviceName = model;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, cont) -> DeviceRegisterTaskKt.deviceRegisterTask(activity, deviceName, cont));
                break;
            }

            case 2: {
                BrowserUtils.INSTANCE.openCustomTab(this.activity, "https://vpn.example/download");
                break;
            }
            case 3: {
                ReferralManager manager = ReferralManager.INSTANCE;

                // A cached summary is shared at once, and a coroutine is launched only when none
                // is cached.
                ReferralSummary summary = manager.cachedSummary();
                if (summary != null) {
                    BrowserUtils.INSTANCE.shareReferral(this.activity, summary.getShareUrl());
                } else {
                    BuildersKt.launch(
                            LifecycleOwnerKt.getLifecycleScope(this.activity),
                            EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            (scope, cont) -> ReferralShareActionKt.referralShareAction(this.activity, cont)
                    );
                }
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                // The flag is set before the settings screen is opened, and it stays true even if
                // opening fails and is only logged.
                activity.setAwaitingPermission(true);

                try {
                    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("MainActivity", "Failed to open USAGE_ACCESS_SETTINGS: " + e.getMessage());
                }
                break;
            }
            default: {
                Context context = this.activity;
                // Any mode above 4, and any negative mode, starts the welcome screen.
                context.startActivity(new Intent(context, WelcomeActivity.class));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
