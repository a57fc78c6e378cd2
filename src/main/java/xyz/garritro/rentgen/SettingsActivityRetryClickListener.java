package xyz.garritro.rentgen;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Click handler whose flag, text and count are fixed when it is created. A later change in the
 * activity does not reach an existing listener.
 */
public final class SettingsActivityRetryClickListener
    implements View.OnClickListener {

  public final SettingsActivity activity;


  public final boolean flag;


  public final String text;


  public final int count;


  public final ProgressBar progressBar;


  public final TextView textView;


  public final Button button;


  public SettingsActivityRetryClickListener(SettingsActivity activity,
                                            boolean flag,
                                            String text,
                                            int count,
                                            ProgressBar progressBar,
                                            TextView textView,
                                            Button button) {
    this.activity = activity;
    this.flag = flag;
    this.text = text;
    this.count = count;
    this.progressBar = progressBar;
    this.textView = textView;
    this.button = button;
  }

  @Override
  public void onClick(View view) {
    // Passes the captured values and views in the order the activity method expects, with the
    // clicked view last.
    activity._lambda$onCreate$29$xyz_garritro_rentgen_SettingsActivity(flag,text,count,progressBar,textView,button,view);
  }
}
