package xyz.garritro.rentgen;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Click handler whose auto-update flag, version name and build number are fixed when it is
 * created. A later change in the activity does not reach an existing listener.
 */
public final class SettingsActivityRetryClickListener
    implements View.OnClickListener {

  public final SettingsActivity activity;


  public final boolean hasAutoOta;


  public final String versionName;


  public final int versionCode;


  public final ProgressBar progressBar;


  public final TextView textView;


  public final Button button;


  public SettingsActivityRetryClickListener(SettingsActivity activity,
                                            boolean hasAutoOta,
                                            String versionName,
                                            int versionCode,
                                            ProgressBar progressBar,
                                            TextView textView,
                                            Button button) {
    this.activity = activity;
    this.hasAutoOta = hasAutoOta;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.progressBar = progressBar;
    this.textView = textView;
    this.button = button;
  }

  @Override
  public void onClick(View view) {
    // Passes the captured values and views in the order the activity method expects, with the
    // clicked view last.
    activity.onRollbackDownloadClick(hasAutoOta,versionName,versionCode,progressBar,textView,button,view);
  }
}
