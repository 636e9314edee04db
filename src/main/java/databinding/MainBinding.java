/*
 * Holds typed references to the main screen's views and builds them from an inflated or existing
 * view tree. inflate loads R.layout.activity_main, optionally attaches it to a parent and passes
 * the root to bind. bind looks each required id up below that root, stops and throws at the first
 * it cannot find, and otherwise calls the constructor with the views it keeps. Twelve of the ids
 * it checks must exist but get no field, so the binding checks more views than it exposes.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import com.fendanex.R;

/**
 * View binding of {@code activity_main}; MainActivity looks the views up in the same order and builds it.
 */
public final class MainBinding implements ViewBinding {

    /**
     * Layout root returned by getRoot; bind casts whatever view it receives to ConstraintLayout.
     */
    public final ConstraintLayout rootView;
    public final FrameLayout connectButton;
    public final TextView bannerAction;
    public final TextView economyButton;
    public final TextView stealthButton;
    public final ImageView settingsButton;
    public final LinearLayout bannerContainer;
    public final ImageView connectedOrb;
    public final ImageView connectedGlow;
    public final LinearLayout bypassAppsRow;
    public final LinearLayout profileRow;
    public final LinearLayout modeSelector;
    public final ConstraintLayout splashOverlay;
    public final MaterialSwitch impulseSwitch;
    public final TextView bannerText;
    public final TextView modeInfo;
    public final TextView modeTitle;
    public final TextView modeAvailability;
    public final TextView serverLabel;
    public final TextView statusText;
    public final TextView serverCountries;


    /**
     * Parameters follow the order in which bind passes them. Ten are TextView, so swapping two of
     * them still compiles and silently ties each field to the other view.
     */
    public MainBinding(
            ConstraintLayout rootView,
            FrameLayout connectButton,
            TextView bannerAction,
            TextView economyButton,
            TextView stealthButton,
            ImageView settingsButton,
            LinearLayout bannerContainer,
            ImageView connectedOrb,
            ImageView connectedGlow,
            LinearLayout bypassAppsRow,
            LinearLayout profileRow,
            LinearLayout modeSelector,
            ConstraintLayout splashOverlay,
            MaterialSwitch impulseSwitch,
            TextView bannerText,
            TextView modeInfo,
            TextView modeTitle,
            TextView modeAvailability,
            TextView serverLabel,
            TextView statusText,
            TextView serverCountries) {
        // References are stored as given with no null check; bind reaches this constructor only
        // after every lookup has succeeded.
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.bannerAction = bannerAction;
        this.economyButton = economyButton;
        this.stealthButton = stealthButton;
        this.settingsButton = settingsButton;
        this.bannerContainer = bannerContainer;
        this.connectedOrb = connectedOrb;
        this.connectedGlow = connectedGlow;
        this.bypassAppsRow = bypassAppsRow;
        this.profileRow = profileRow;
        this.modeSelector = modeSelector;
        this.splashOverlay = splashOverlay;
        this.impulseSwitch = impulseSwitch;
        this.bannerText = bannerText;
        this.modeInfo = modeInfo;
        this.modeTitle = modeTitle;
        this.modeAvailability = modeAvailability;
        this.serverLabel = serverLabel;
        this.statusText = statusText;
        this.serverCountries = serverCountries;
    }


    /**
     * Returns the same root bind received, already typed as ConstraintLayout.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }


    /**
     * With no parent, LayoutInflater does not turn the root's layout_* attributes into layout
     * params, so they take effect only once the view is added somewhere.
     */
    public static MainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }


    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false because true would make LayoutInflater return the parent
        // instead of the layout's root, which bind needs; attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true while parent is null.
            parent.addView(root);
        }
        // bind runs after attaching but searches only below root, so other children of the parent
        // never satisfy a lookup.
        return bind(root);
    }


    /**
     * Accepts any view whose subtree holds the layout's ids, not only one made by inflate, but the
     * view itself must be a ConstraintLayout.
     */
    public static MainBinding bind(View rootView) {
        // Every view of the layout is required: the first one missing is named in the exception.
        int id;
        // Each break jumps past the return to the code after this labelled block, where id still
        // holds the value set just before the failed lookup.
        missingId: {
            id = R.id.connect_button;
            // Assigning to a typed local inserts a cast, so a view of another class under this id
            // throws ClassCastException instead of reaching the break; the search covers
            // descendants of rootView, not rootView itself.
            FrameLayout connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }
            id = R.id.btn_primary;
            // The type argument is erased and the result is only compared with null, so this
            // checks that btn_primary exists, not its class. The same presence-only check applies
            // to guideline_start, guideline_end, mode_row, guideline_top, guideline_center,
            // splash_logo, secondary_switch, app_title, app_subtitle, mode_label and
            // server_caption.
            if (ViewBindings.<MaterialButton>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.banner_action;
            TextView bannerAction = ViewBindings.findChildViewById(rootView, id);
            if (bannerAction == null) {
                break missingId;
            }
            id = R.id.btn_economy;
            TextView economyButton = ViewBindings.findChildViewById(rootView, id);
            if (economyButton == null) {
                break missingId;
            }
            id = R.id.btn_stealth;
            TextView stealthButton = ViewBindings.findChildViewById(rootView, id);
            if (stealthButton == null) {
                break missingId;
            }
            id = R.id.btn_settings;
            ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
            if (settingsButton == null) {
                break missingId;
            }
            id = R.id.guideline_start;
            if (ViewBindings.<Guideline>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.guideline_end;
            if (ViewBindings.<Guideline>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.banner_container;
            LinearLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }
            id = R.id.connected_orb;
            ImageView connectedOrb = ViewBindings.findChildViewById(rootView, id);
            if (connectedOrb == null) {
                break missingId;
            }
            id = R.id.connected_glow;
            ImageView connectedGlow = ViewBindings.findChildViewById(rootView, id);
            if (connectedGlow == null) {
                break missingId;
            }
            id = R.id.bypass_apps_row;
            LinearLayout bypassAppsRow = ViewBindings.findChildViewById(rootView, id);
            if (bypassAppsRow == null) {
                break missingId;
            }
            id = R.id.profile_row;
            LinearLayout profileRow = ViewBindings.findChildViewById(rootView, id);
            if (profileRow == null) {
                break missingId;
            }
            id = R.id.mode_row;
            if (ViewBindings.<LinearLayout>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.mode_selector;
            LinearLayout modeSelector = ViewBindings.findChildViewById(rootView, id);
            if (modeSelector == null) {
                break missingId;
            }
            id = R.id.guideline_top;
            if (ViewBindings.<Guideline>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.guideline_center;
            if (ViewBindings.<Guideline>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.splash_logo;
            if (ViewBindings.<ImageView>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.splash_overlay;
            ConstraintLayout splashOverlay = ViewBindings.findChildViewById(rootView, id);
            if (splashOverlay == null) {
                break missingId;
            }
            id = R.id.secondary_switch;
            if (ViewBindings.<MaterialSwitch>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.impulse_switch;
            MaterialSwitch impulseSwitch = ViewBindings.findChildViewById(rootView, id);
            if (impulseSwitch == null) {
                break missingId;
            }
            id = R.id.app_title;
            if (ViewBindings.<TextView>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.app_subtitle;
            if (ViewBindings.<TextView>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.banner_text;
            TextView bannerText = ViewBindings.findChildViewById(rootView, id);
            if (bannerText == null) {
                break missingId;
            }
            id = R.id.mode_info;
            TextView modeInfo = ViewBindings.findChildViewById(rootView, id);
            if (modeInfo == null) {
                break missingId;
            }
            id = R.id.mode_title;
            TextView modeTitle = ViewBindings.findChildViewById(rootView, id);
            if (modeTitle == null) {
                break missingId;
            }
            id = R.id.mode_label;
            if (ViewBindings.<TextView>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.mode_availability;
            TextView modeAvailability = ViewBindings.findChildViewById(rootView, id);
            if (modeAvailability == null) {
                break missingId;
            }
            id = R.id.server_label;
            TextView serverLabel = ViewBindings.findChildViewById(rootView, id);
            if (serverLabel == null) {
                break missingId;
            }
            id = R.id.server_caption;
            if (ViewBindings.<TextView>findChildViewById(rootView, id) == null) {
                break missingId;
            }
            id = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.server_countries;
            TextView serverCountries = ViewBindings.findChildViewById(rootView, id);
            if (serverCountries == null) {
                break missingId;
            }
            // Argument order must match the constructor exactly. The root cast runs only after all
            // child lookups pass, and throws ClassCastException if the root is not a
            // ConstraintLayout.
            return new MainBinding((ConstraintLayout) rootView, connectButton, bannerAction, economyButton, stealthButton, settingsButton, bannerContainer, connectedOrb, connectedGlow, bypassAppsRow, profileRow, modeSelector, splashOverlay, impulseSwitch, bannerText, modeInfo, modeTitle, modeAvailability, serverLabel, statusText, serverCountries);
        }
        // getResourceName turns the failing id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException whose message carries that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
