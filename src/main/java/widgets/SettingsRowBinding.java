/*
 * bind looks up the icon, subtitle and title under the given root view and stores them together
 * with that root. The constructor is private and bind checks each lookup, so a binding never holds
 * a null child view.
 */
package widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendanex.R;

/**
 * Binding of one included settings row: a clickable root holding an icon, a title and a subtitle.
 */
public final class SettingsRowBinding implements ViewBinding {

    public final View root;
    public final ImageView icon;
    public final TextView subtitle;
    public final TextView title;


    private SettingsRowBinding(View root, ImageView icon, TextView subtitle, TextView title) {
        this.root = root;
        this.icon = icon;
        this.subtitle = subtitle;
        this.title = title;
    }


    @Override
    public View getRoot() {
        return root;
    }


    public static SettingsRowBinding bind(View rootView) {
        // id always holds the view being looked for, so on a miss it names the first missing one;
        // for example, if the icon is found but the subtitle is not, id is R.id.subtitle.
        int id = R.id.icon;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon != null) {
            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle != null) {
                id = R.id.title;
                TextView title = ViewBindings.findChildViewById(rootView, id);
                if (title != null) {
                    return new SettingsRowBinding(rootView, icon, subtitle, title);
                }
            }
        }
        // Reached only when one of the three lookups returned null; the message names that view's
        // resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
