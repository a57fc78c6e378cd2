/*
 * Renders a home-screen widget listing up to three saved products, each with a verdict emoji, a
 * price and a rating. Both the system's onUpdate and app code calling updateAllWidgets go through
 * updateAppWidget, which builds a fresh RemoteViews for one widget instance and hands it to
 * AppWidgetManager. The rows come from FavoritesHelper, or from HistoryHelper when there are no
 * favorites. Tapping a row opens MainActivity with that item's URL as data, and tapping the rest
 * of the widget opens MainActivity with no data.
 */
package xyz.garritro.rentgen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PriceWatchWidgetProvider extends AppWidgetProvider {

    /**
     * Lets app code refresh every placed instance of this widget after its data changes. Any
     * exception is swallowed, so a failed refresh leaves the widget as it was.
     */
    public static void updateAllWidgets(Context context) {
        if (context == null) return;
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, PriceWatchWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids != null && ids.length > 0) {
                for (int id : ids) updateAppWidget(context, mgr, id);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_price_watch);
        
        // Favorites first; fall back to recent checks when there are none
        List<JSONObject> items = FavoritesHelper.list(context);
        boolean isFav = true;
        if (items.isEmpty()) {
            items = HistoryHelper.list(context);
            isFav = false;
        }

        // The header tells the user which source is shown, based on whether the favorites list was
        // empty.
        views.setTextViewText(R.id.widget_title, isFav ? "⭐ Избранное и цены" : "🕘 Недавние проверки");
        
        int[] rowIds = new int[]{R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3};
        int[] titleIds = new int[]{R.id.widget_item1_title, R.id.widget_item2_title, R.id.widget_item3_title};
        int[] metaIds = new int[]{R.id.widget_item1_meta, R.id.widget_item2_meta, R.id.widget_item3_meta};

        // Only when both lists are empty is the placeholder shown and all three rows hidden.
        if (items.isEmpty()) {
            views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            for (int r = 0; r < 3; r++) {
                views.setViewVisibility(rowIds[r], View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.widget_empty, View.GONE);
            // The layout has exactly three row slots. Items past the third are not shown, and
            // slots with no item are hidden.
            for (int i = 0; i < 3; i++) {
                if (i < items.size()) {
                    JSONObject item = items.get(i);
                    String title = item.optString("title", "Товар");
                    int price = item.optInt("price", 0);
                    double rating = item.optDouble("filtered_rating", 0);
                    String level = item.optString("verdict_level", "");
                    // Any level other than "avoid" or "caution", including a missing one, gets the
                    // check mark.
                    String emoji = "avoid".equals(level) ? "🚫 " : ("caution".equals(level) ? "⚠️ " : "✅ ");
                    String priceStr = price > 0 ? price + " ₽ · " : "";
                    // A price of 1290 with a rating of 4.56 gives "1290 ₽ · 4.6★". A price of 0 or
                    // below drops the price part, leaving "4.6★". Locale.US keeps the decimal
                    // point a dot.
                    String meta = priceStr + String.format(Locale.US, "%.1f★", rating);
                    
                    views.setViewVisibility(rowIds[i], View.VISIBLE);
                    views.setTextViewText(titleIds[i], emoji + title);
                    views.setTextViewText(metaIds[i], meta);
                    
                    String url = item.optString("url", "");
                    // A row with no URL gets no click action of its own.
                    if (!url.isEmpty()) {
                        Intent rowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class);
                        rowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                        // Request codes 100–102 keep each row's PendingIntent apart from the
                        // others and from the root's 99.
                        PendingIntent rowPending = PendingIntent.getActivity(context, 100 + i, rowIntent, pendingFlags);
                        views.setOnClickPendingIntent(rowIds[i], rowPending);
                    }
                } else {
                    views.setViewVisibility(rowIds[i], View.GONE);
                }
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent openPending = PendingIntent.getActivity(context, 99, openIntent, openFlags);
        views.setOnClickPendingIntent(R.id.widget_root, openPending);

        // The whole RemoteViews replaces this instance's content in one call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
