/*
 * Drives the settings screen's appearance controls under Robolectric and checks that each choice
 * is stored in ThemeConfig and shows up after the screen is rebuilt. Each helper that changes a
 * setting records the current activity, acts, and drains the main looper. It then requires the
 * controller to hold a different activity object, so later lookups search the rebuilt window.
 * Inputs that must be refused, or that only open a dialog, are clicked with performClick instead,
 * because no rebuild follows them.
 */
package xyz.garritro.rentgen;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppearanceCustomizerTest {
    private Application app;
    private ActivityController<SettingsActivity> ctl;

    @Before
    public void setUp() throws Exception {
        TestStub.base();
        app = RuntimeEnvironment.getApplication();
        TestStub.signIn(app);
        ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private View root() { return ctl.get().getWindow().getDecorView(); }

    private View find(String text) {
        View v = MainActivityTest.find(root(), text);
        assertNotNull(text, v);
        return v;
    }

    private void tap(String text) {
        SettingsActivity before = ctl.get();
        MainActivityTest.click(find(text));
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so that a rebuild posted by the click has run. Without a
        // rebuild the same instance remains and this check fails.
        assertNotSame(before, ctl.get());
    }

    /** The slider that follows the label starting with the given title. */
    private void slide(String title, int progress) {
        SettingsActivity before = ctl.get();
        SeekBar sb = (SeekBar) next(root(), title);
        sb.setProgress(progress);
        // setProgress alone does not end a drag, so the listener's stop-tracking callback is
        // called by hand, as a finished drag would call it.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ctl.get());
    }

    /**
     * Depth-first search for a text view whose text starts with the prefix plus a colon; it
     * returns the next child of the same parent, so the label must sit directly before its slider.
     * ViewGroup.getChildAt gives null when the label is the last child.
     */
    private static View next(View v, String prefix) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof android.widget.TextView && ((android.widget.TextView) c).getText().toString().startsWith(prefix + ":"))
                    return g.getChildAt(i + 1);
                View f = next(c, prefix);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void changesReachThemeAfterRecreate() {
        tap("Светлая");
        assertFalse(ThemeConfig.current(app).isDark);
        find("✓  Светлая");
        tap("Изумруд");
        assertEquals("EMERALD", ThemeConfig.current(app).accentId);
        // Progress 4 on this slider is expected to give a 12 dp corner radius, and the rebuilt
        // label must show the new value.
        slide("Скругление карточек", 4);
        assertEquals(12, ThemeConfig.current(app).cardRadiusDp);
        find("Скругление карточек: 12 dp");
        slide("Интенсивность снега", 2);
        assertEquals(2, ThemeConfig.current(app).snowIntensity);
    }

    @Test
    public void customColourIsCheckedThenApplied() {
        EditText hex = (EditText) ((ViewGroup) find("Свой цвет").getParent()).getChildAt(0);
        // Five hex digits do not fit #RRGGBB, so this input is refused with a toast and the accent
        // stays AMBER. performClick is used because no rebuild is expected here.
        hex.setText("#12345");
        find("Свой цвет").performClick();
        assertEquals("Неверный цвет. Формат: #RRGGBB, например #6750A4", ShadowToast.getTextOfLatestToast());
        assertEquals("AMBER", ThemeConfig.current(app).accentId);
        hex = (EditText) ((ViewGroup) find("Свой цвет").getParent()).getChildAt(0);
        hex.setText("#1B8A5A");
        tap("Свой цвет");
        assertEquals(ThemeConfig.ACCENT_CUSTOM, ThemeConfig.current(app).accentId);
        // The stored value 0xFF1B8A5A is the entered #1B8A5A with a fully opaque alpha byte in
        // front.
        assertEquals(0xFF1B8A5A, ThemeConfig.getCustomAccentColor(app));
    }

    @Test
    public void resetAfterConfirmation() {
        tap("AMOLED (чёрная)");
        tap("Классический");
        assertEquals(ThemeConfig.DOCK_CLASSIC, ThemeConfig.current(app).dockStyle);
        // This click only opens the confirmation dialog, so the rebuild is checked after the
        // positive button is pressed.
        find("↺ Сбросить оформление").performClick();
        SettingsActivity before = ctl.get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ctl.get());
        ThemeConfig tc = ThemeConfig.current(app);
        // After reset the mode is dark, not the AMOLED mode chosen above, and the dock goes from
        // classic back to floating.
        assertEquals(ThemeConfig.MODE_DARK, tc.themeMode);
        assertEquals(ThemeConfig.DOCK_FLOATING, tc.dockStyle);
        find("✓  Плавающий");
    }
}
