package bindings;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the per-app list screen's views, which BypassAppsActivity looks up and sets one by one
 * (btn_back, et_search, rv_apps, tv_title).
 */
public final class BypassAppsBinding {

    public ImageButton button;
    public EditText text;
    public RecyclerView list;
    public TextView title;
}
