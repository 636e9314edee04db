/*
 * Holds typed references to the settings screen's views and builds them from
 * R.layout.activity_settings or an existing view tree. inflate loads the layout, optionally
 * attaches it to a parent and passes the root to bind. bind finds each id below the root and wraps
 * each included row's view in a SettingsRowBinding. It then either calls the constructor with all
 * of them or throws at the first id it cannot find. Unlike MainBinding, every view bind checks is
 * also kept as a field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.button.MaterialButton;
import widgets.SettingsRowBinding;

import com.fendanex.R;

/**
 * View binding of {@code activity_settings}; the included rows are bound with {@link SettingsRowBinding}.
 */
public final class SettingsBinding implements ViewBinding {

    /**
     * Layout root returned by getRoot; bind casts whatever view it receives to LinearLayout.
     */
    public final LinearLayout rootView;
    public final MaterialButton btnPlanDetails;
    public final MaterialButton btnManageSubscription;
    public final ImageButton btnBack;
    public final MaterialButton btnBuyNewSubscription;
    /**
     * Typed MaterialButton, so the view under this id must be a MaterialButton or bind throws
     * ClassCastException.
     */
    public final MaterialButton tvAccountAction;
    public final LinearLayout serverContainer;
    /**
     * Each of the ten row fields wraps the view of one included row rather than holding that view
     * directly.
     */
    public final SettingsRowBinding rowVersion;
    public final SettingsRowBinding rowCrashReporting;
    public final SettingsRowBinding rowReferral;
    public final SettingsRowBinding rowLanguage;
    public final SettingsRowBinding rowDeleteAccount;
    public final SettingsRowBinding rowLogout;
    public final SettingsRowBinding rowTraffic;
    public final SettingsRowBinding rowServer;
    public final SettingsRowBinding rowVpnMode;
    public final SettingsRowBinding rowAutoConnect;
    public final TextView tvTrafficUsed;
    public final TextView tvTrafficLimit;
    public final TextView tvServerCurrent;
    public final TextView tvServerLabel;
    public final TextView tvLoginStatus;
    public final TextView tvSubscriptionStatus;
    public final TextView tvSubscriptionTitle;


    /**
     * Parameters follow the order in which bind passes them. Ten SettingsRowBinding, seven
     * TextView and four MaterialButton parameters share types, so swapping two of the same type
     * compiles and binds the wrong view.
     */
    public SettingsBinding(
            LinearLayout rootView,
            MaterialButton btnPlanDetails,
            MaterialButton btnManageSubscription,
            ImageButton btnBack,
            MaterialButton btnBuyNewSubscription,
            MaterialButton tvAccountAction,
            LinearLayout serverContainer,
            SettingsRowBinding rowVersion,
            SettingsRowBinding rowCrashReporting,
            SettingsRowBinding rowReferral,
            SettingsRowBinding rowLanguage,
            SettingsRowBinding rowDeleteAccount,
            SettingsRowBinding rowLogout,
            SettingsRowBinding rowTraffic,
            SettingsRowBinding rowServer,
            SettingsRowBinding rowVpnMode,
            SettingsRowBinding rowAutoConnect,
            TextView tvTrafficUsed,
            TextView tvTrafficLimit,
            TextView tvServerCurrent,
            TextView tvServerLabel,
            TextView tvLoginStatus,
            TextView tvSubscriptionStatus,
            TextView tvSubscriptionTitle) {
        // References are stored as given with no null check; bind reaches this constructor only
        // after every lookup has succeeded.
        this.rootView = rootView;
        this.btnPlanDetails = btnPlanDetails;
        this.btnManageSubscription = btnManageSubscription;
        this.btnBack = btnBack;
        this.btnBuyNewSubscription = btnBuyNewSubscription;
        this.tvAccountAction = tvAccountAction;
        this.serverContainer = serverContainer;
        this.rowVersion = rowVersion;
        this.rowCrashReporting = rowCrashReporting;
        this.rowReferral = rowReferral;
        this.rowLanguage = rowLanguage;
        this.rowDeleteAccount = rowDeleteAccount;
        this.rowLogout = rowLogout;
        this.rowTraffic = rowTraffic;
        this.rowServer = rowServer;
        this.rowVpnMode = rowVpnMode;
        this.rowAutoConnect = rowAutoConnect;
        this.tvTrafficUsed = tvTrafficUsed;
        this.tvTrafficLimit = tvTrafficLimit;
        this.tvServerCurrent = tvServerCurrent;
        this.tvServerLabel = tvServerLabel;
        this.tvLoginStatus = tvLoginStatus;
        this.tvSubscriptionStatus = tvSubscriptionStatus;
        this.tvSubscriptionTitle = tvSubscriptionTitle;
    }


    /**
     * Returns the same root bind received, already typed as LinearLayout.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }


    /**
     * With no parent, LayoutInflater does not build layout params from the root's layout_*
     * attributes; they apply only once the view is added to a parent.
     */
    public static SettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }


    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false because true would make LayoutInflater return the parent rather
        // than the settings root that bind needs.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or addView throws
            // NullPointerException.
            parent.addView(root);
        }
        // Binding after attaching still searches only below root, so other children of the parent
        // cannot satisfy a lookup.
        return bind(root);
    }


    /**
     * Accepts any view whose subtree holds the layout's ids, not only one made by inflate, but the
     * view itself must be a LinearLayout.
     */
    public static SettingsBinding bind(View rootView) {
        // Every view of the layout is required: the first one missing is named in the exception.
        int id;
        // Each break jumps past the return to the code after this labelled block, where id still
        // holds the value assigned just before the failed lookup.
        missingId: {
            id = R.id.btnPlanDetails;
            // The typed local inserts a cast, so a view of another class under this id throws
            // ClassCastException rather than reaching the break.
            MaterialButton btnPlanDetails = ViewBindings.findChildViewById(rootView, id);
            if (btnPlanDetails == null) {
                break missingId;
            }
            id = R.id.btnManageSubscription;
            MaterialButton btnManageSubscription = ViewBindings.findChildViewById(rootView, id);
            if (btnManageSubscription == null) {
                break missingId;
            }
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }
            id = R.id.btnBuyNewSubscription;
            MaterialButton btnBuyNewSubscription = ViewBindings.findChildViewById(rootView, id);
            if (btnBuyNewSubscription == null) {
                break missingId;
            }
            id = R.id.tvAccountAction;
            MaterialButton tvAccountAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAccountAction == null) {
                break missingId;
            }
            id = R.id.serverContainer;
            LinearLayout serverContainer = ViewBindings.findChildViewById(rootView, id);
            if (serverContainer == null) {
                break missingId;
            }
            id = R.id.rowVersion;
            // An included row is fetched as a plain View by the include's id and only then handed
            // to SettingsRowBinding.bind.
            View rowVersionView = ViewBindings.findChildViewById(rootView, id);
            if (rowVersionView == null) {
                break missingId;
            }
            // If SettingsRowBinding.bind throws, that exception leaves this method directly and
            // skips the missing-id message below; later ids are then never checked.
            SettingsRowBinding rowVersion = SettingsRowBinding.bind(rowVersionView);
            id = R.id.rowCrashReporting;
            View rowCrashReportingView = ViewBindings.findChildViewById(rootView, id);
            if (rowCrashReportingView == null) {
                break missingId;
            }
            SettingsRowBinding rowCrashReporting = SettingsRowBinding.bind(rowCrashReportingView);
            id = R.id.rowReferral;
            View rowReferralView = ViewBindings.findChildViewById(rootView, id);
            if (rowReferralView == null) {
                break missingId;
            }
            SettingsRowBinding rowReferral = SettingsRowBinding.bind(rowReferralView);
            id = R.id.rowLanguage;
            View rowLanguageView = ViewBindings.findChildViewById(rootView, id);
            if (rowLanguageView == null) {
                break missingId;
            }
            SettingsRowBinding rowLanguage = SettingsRowBinding.bind(rowLanguageView);
            id = R.id.rowDeleteAccount;
            View rowDeleteAccountView = ViewBindings.findChildViewById(rootView, id);
            if (rowDeleteAccountView == null) {
                break missingId;
            }
            SettingsRowBinding rowDeleteAccount = SettingsRowBinding.bind(rowDeleteAccountView);
            id = R.id.rowLogout;
            View rowLogoutView = ViewBindings.findChildViewById(rootView, id);
            if (rowLogoutView == null) {
                break missingId;
            }
            SettingsRowBinding rowLogout = SettingsRowBinding.bind(rowLogoutView);
            id = R.id.rowTraffic;
            View rowTrafficView = ViewBindings.findChildViewById(rootView, id);
            if (rowTrafficView == null) {
                break missingId;
            }
            SettingsRowBinding rowTraffic = SettingsRowBinding.bind(rowTrafficView);
            id = R.id.rowServer;
            View rowServerView = ViewBindings.findChildViewById(rootView, id);
            if (rowServerView == null) {
                break missingId;
            }
            SettingsRowBinding rowServer = SettingsRowBinding.bind(rowServerView);
            id = R.id.rowVpnMode;
            View rowVpnModeView = ViewBindings.findChildViewById(rootView, id);
            if (rowVpnModeView == null) {
                break missingId;
            }
            SettingsRowBinding rowVpnMode = SettingsRowBinding.bind(rowVpnModeView);
            id = R.id.rowAutoConnect;
            View rowAutoConnectView = ViewBindings.findChildViewById(rootView, id);
            if (rowAutoConnectView == null) {
                break missingId;
            }
            SettingsRowBinding rowAutoConnect = SettingsRowBinding.bind(rowAutoConnectView);
            id = R.id.tvTrafficUsed;
            // The seven TextViews are looked up last, after all ten rows, so a missing row is
            // reported before any missing text view.
            TextView tvTrafficUsed = ViewBindings.findChildViewById(rootView, id);
            if (tvTrafficUsed == null) {
                break missingId;
            }
            id = R.id.tvTrafficLimit;
            TextView tvTrafficLimit = ViewBindings.findChildViewById(rootView, id);
            if (tvTrafficLimit == null) {
                break missingId;
            }
            id = R.id.tvServerCurrent;
            TextView tvServerCurrent = ViewBindings.findChildViewById(rootView, id);
            if (tvServerCurrent == null) {
                break missingId;
            }
            id = R.id.tvServerLabel;
            TextView tvServerLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvServerLabel == null) {
                break missingId;
            }
            id = R.id.tvLoginStatus;
            TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvLoginStatus == null) {
                break missingId;
            }
            id = R.id.tvSubscriptionStatus;
            TextView tvSubscriptionStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvSubscriptionStatus == null) {
                break missingId;
            }
            id = R.id.tvSubscriptionTitle;
            TextView tvSubscriptionTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubscriptionTitle == null) {
                break missingId;
            }
            // Argument order must match the constructor exactly. The cast to LinearLayout runs
            // only after every lookup has passed.
            return new SettingsBinding((LinearLayout) rootView, btnPlanDetails, btnManageSubscription, btnBack, btnBuyNewSubscription, tvAccountAction, serverContainer, rowVersion, rowCrashReporting, rowReferral, rowLanguage, rowDeleteAccount, rowLogout, rowTraffic, rowServer, rowVpnMode, rowAutoConnect, tvTrafficUsed, tvTrafficLimit, tvServerCurrent, tvServerLabel, tvLoginStatus, tvSubscriptionStatus, tvSubscriptionTitle);
        }
        // getResourceName turns the failing id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException whose message carries that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
