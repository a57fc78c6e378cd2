/*
 * Robolectric test of the price-watch home-screen widget. The widget shows favourites when any
 * exist, otherwise recent checks, otherwise its empty view. It updates after each HistoryHelper or
 * FavoritesHelper write without an explicit update call here, and a row click opens the product in
 * MainActivity through an ACTION_VIEW intent. text and shown read the widget's current view, which
 * ShadowAppWidgetManager rebuilds for the widget id.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PriceWatchWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int id;

    private String text(int viewId) { return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString(); }

    private int shown(int viewId) { return widgets.getViewFor(id).findViewById(viewId).getVisibility(); }

    @Test public void rowsFromFavouritesElseHistoryElseEmptyAndRowsOpenProduct() {
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidget(PriceWatchWidgetProvider.class, R.layout.widget_price_watch);
        assertEquals(View.VISIBLE, shown(R.id.widget_empty));
        assertEquals(View.GONE, shown(R.id.widget_row_1));

        HistoryHelper.addOrUpdate(app, "https://www.ozon.ru/product/chaynik-1", "Чайник", "ozon", 4.6, 4.27, 12, 340, "caution", "Осторожно", 1290);
        assertEquals("🕘 Недавние проверки", text(R.id.widget_title));
        assertEquals(View.GONE, shown(R.id.widget_empty));
        assertEquals("⚠️ Чайник", text(R.id.widget_item1_title));
        // Level "caution" shows ⚠️, and the meta joins the price with the second rating value,
        // 4.27, rounded to one decimal as 4.3.
        assertEquals("1290 ₽ · 4.3★", text(R.id.widget_item1_meta));
        assertEquals(View.GONE, shown(R.id.widget_row_2));

        // The ratings are 3 + i / 10.0, i.e. 3.1 to 3.4, and the price is 0, so the meta shows
        // only the rating.
        for (int i = 1; i <= 4; i++)
            FavoritesHelper.addOrUpdate(app, "https://www.wildberries.ru/catalog/" + i + "/detail.aspx", "Товар " + i,
                    "wildberries", "Хочу купить", 0, 4.8, 3 + i / 10.0, 20, i == 4 ? "avoid" : "buy", "");
        assertEquals("⭐ Избранное и цены", text(R.id.widget_title));
        // Favourites replace history, and the newest comes first: Товар 4 with level "avoid" shows
        // 🚫, while "buy" shows ✅. Only three rows exist, so Товар 1 is not shown.
        assertEquals("🚫 Товар 4", text(R.id.widget_item1_title));
        assertEquals("3.4★", text(R.id.widget_item1_meta));
        assertEquals("✅ Товар 3", text(R.id.widget_item2_title));
        assertEquals("✅ Товар 2", text(R.id.widget_item3_title));
        assertEquals(View.VISIBLE, shown(R.id.widget_row_3));

        // Row 2 holds Товар 3, so its URL is the one opened.
        widgets.getViewFor(id).findViewById(R.id.widget_row_2).performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.wildberries.ru/catalog/3/detail.aspx", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
