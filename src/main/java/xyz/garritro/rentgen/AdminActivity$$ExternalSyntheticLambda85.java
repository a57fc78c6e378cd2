package xyz.garritro.rentgen;

import android.view.View;

public final /* synthetic */ class AdminActivity$$ExternalSyntheticLambda85 implements View.OnClickListener {
    public final /* synthetic */ AdminActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ AdminActivity$$ExternalSyntheticLambda85(AdminActivity adminActivity, boolean z, String str, String str2, String str3, String str4) {
        this.f$0 = adminActivity;
        this.f$1 = z;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
    }

    public final void onClick(View view) {
        this.f$0._lambda$renderUsers$0$xyz_garritro_rentgen_AdminActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
