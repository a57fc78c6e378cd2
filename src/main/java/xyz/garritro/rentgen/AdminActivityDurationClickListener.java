package xyz.garritro.rentgen;

import android.view.View;
import android.widget.LinearLayout;

public final class AdminActivityDurationClickListener implements View.OnClickListener {
    public final AdminActivity activity;
    public final LinearLayout picker;
    public final String id;
    public final String name;
    public final int minutes;

    public AdminActivityDurationClickListener(AdminActivity activity, LinearLayout picker, String id, String name, int minutes) {
        this.activity = activity;
        this.picker = picker;
        this.id = id;
        this.name = name;
        this.minutes = minutes;
    }

    public final void onClick(View view) {
        this.activity.onDurationClick(this.picker, this.id, this.name, this.minutes, view);
    }
}
