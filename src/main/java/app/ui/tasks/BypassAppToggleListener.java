/*
 * Click handler that adds or removes one app package in the activity's shared selection set and
 * then redraws the list.
 */
package app.ui.tasks;

import android.view.View;

import com.fendanex.ui.BypassAppsActivity;

import java.util.Set;

public final class BypassAppToggleListener implements View.OnClickListener {
    public final BypassAppsActivity activity;
    public final AppItem item;

    public final BypassAppsAdapter adapter;
    public BypassAppToggleListener(
            BypassAppsActivity activity,
            AppItem item,
            BypassAppsAdapter adapter
    ) {
        this.activity = activity;
        this.item = item;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        Set<String> selected = activity.selectedApps;
        // This is a toggle: a package already selected is removed, otherwise it is added, so two
        // clicks restore the original set.
        if (selected.contains(item.getPkg())) selected.remove(item.getPkg());
        else selected.add(item.getPkg());
        // Rows are rebuilt before notifyDataSetChanged so that the redraw reads the new list, not
        // the old one.
        adapter.rows = adapter.buildRows();
        adapter.notifyDataSetChanged();
    }
}
