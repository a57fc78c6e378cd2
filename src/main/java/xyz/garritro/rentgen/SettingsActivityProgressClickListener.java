/*
 * Click listener that holds the settings activity plus a button, a status text, a layout and a
 * progress bar, all captured at construction. On every click it passes them, together with the
 * clicked view, to the activity's update-download handler. It keeps no state of its own beyond
 * these references.
 */
package xyz.garritro.rentgen;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Click handler that forwards to the activity with the button, status text, unknown-sources layout
 * and progress bar captured at construction.
 */
public final class SettingsActivityProgressClickListener
    implements View.OnClickListener {

  public final SettingsActivity activity;


  public final Button button;


  public final TextView textView;


  public final LinearLayout unknownSourcesLayout;


  public final ProgressBar progressBar;


  public SettingsActivityProgressClickListener(SettingsActivity activity,
                                               Button button,
                                               TextView textView,
                                               LinearLayout unknownSourcesLayout,
                                               ProgressBar progressBar) {
    this.activity = activity;
    this.button = button;
    this.textView = textView;
    this.unknownSourcesLayout = unknownSourcesLayout;
    this.progressBar = progressBar;
  }

  /**
   * The fields are final, so every click forwards the same widget instances even if the activity
   * later creates new ones.
   */
  @Override
  public void onClick(View view) {
    activity.onUpdateDownloadClick(button,textView,unknownSourcesLayout,progressBar,view);
  }
}
