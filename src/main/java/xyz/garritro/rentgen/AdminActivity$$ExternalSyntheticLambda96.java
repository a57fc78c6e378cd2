package xyz.garritro.rentgen;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class AdminActivity$$ExternalSyntheticLambda96 implements View.OnClickListener {
    public final /* synthetic */ AdminActivity f$0;
    public final /* synthetic */ Dialog f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ AdminActivity$$ExternalSyntheticLambda96(AdminActivity adminActivity, Dialog dialog, int i, String str, int i2, EditText editText) {
        this.f$0 = adminActivity;
        this.f$1 = dialog;
        this.f$2 = i;
        this.f$3 = str;
        this.f$4 = i2;
        this.f$5 = editText;
    }

    public final void onClick(View view) {
        this.f$0._lambda$promptMuteUserDialog$0$xyz_garritro_rentgen_AdminActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
