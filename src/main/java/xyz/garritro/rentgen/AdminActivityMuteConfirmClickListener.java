package xyz.garritro.rentgen;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

public final class AdminActivityMuteConfirmClickListener implements View.OnClickListener {
    public final AdminActivity activity;
    public final Dialog dialog;
    public final int userId;
    public final String name;
    public final int minutes;
    public final EditText reasonInput;

    public AdminActivityMuteConfirmClickListener(AdminActivity activity, Dialog dialog, int userId, String name, int minutes, EditText reasonInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.userId = userId;
        this.name = name;
        this.minutes = minutes;
        this.reasonInput = reasonInput;
    }

    public final void onClick(View view) {
        this.activity.onMuteConfirmClick(this.dialog, this.userId, this.name, this.minutes, this.reasonInput, view);
    }
}
