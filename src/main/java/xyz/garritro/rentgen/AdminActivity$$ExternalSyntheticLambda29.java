package xyz.garritro.rentgen;

import android.view.View;
import android.widget.LinearLayout;

public final /* synthetic */ class AdminActivity$$ExternalSyntheticLambda29 implements View.OnClickListener {
    public final /* synthetic */ AdminActivity f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ AdminActivity$$ExternalSyntheticLambda29(AdminActivity adminActivity, LinearLayout linearLayout, String str, String str2, int i) {
        this.f$0 = adminActivity;
        this.f$1 = linearLayout;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = i;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showInlineDurationPicker$1$xyz_garritro_rentgen_AdminActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
