package xyz.garritro.rentgen;

import android.view.View;

public final class AdminActivityMuteActionClickListener implements View.OnClickListener {
    public final AdminActivity activity;
    public final boolean muted;
    public final String id;
    public final String name;
    public final String until;
    public final String reason;

    public AdminActivityMuteActionClickListener(AdminActivity activity, boolean muted, String id, String name, String until, String reason) {
        this.activity = activity;
        this.muted = muted;
        this.id = id;
        this.name = name;
        this.until = until;
        this.reason = reason;
    }

    public final void onClick(View view) {
        this.activity.onMuteActionClick(this.muted, this.id, this.name, this.until, this.reason, view);
    }
}
