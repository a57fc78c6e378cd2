/*
 * Keeps a list of favorite products as one JSON array string in private SharedPreferences, newest
 * entry first. Every write reads the whole array, rebuilds it and saves it back with apply(), then
 * refreshes the price-watch widgets. Entries are matched by a normalized URL, so the same product
 * with different query parameters or letter case counts as one entry. All reads go through list(),
 * and any parse or storage error is swallowed, so readers get an empty or partial list instead of
 * an exception.
 */
package xyz.garritro.rentgen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores favorite products in local SharedPreferences.
 */
public final class FavoritesHelper {
    private static final String PREFS = "xrof_favorites_prefs";
    private static final String KEY_ITEMS = "favorite_items";
    /**
     * The cap includes the entry being added, so once it is reached the oldest entries are
     * dropped.
     */
    private static final int MAX_ITEMS = 60;

    /**
     * The first entry is also used as the category for blank input and for stored items that have
     * no category field.
     */
    public static final List<String> DEFAULT_CATEGORIES = Arrays.asList(
            "Хочу купить", "Отслеживаю цену", "Подарки", "Проверено");

    private FavoritesHelper() {}

    public static void addOrUpdate(
            Context context,
            String url,
            String title,
            String marketplace,
            String category,
            int priceRubles,
            double originalRating,
            double filteredRating,
            double fakePercent,
            String verdictLevel,
            String verdictHeadline
    ) {
        if (context == null || url == null || url.trim().isEmpty()) return;
        try {
            String safeCategory = category != null && !category.trim().isEmpty()
                    ? category.trim() : "Хочу купить";
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing key reads as an empty array.
            JSONArray current = new JSONArray(settings.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();

            JSONObject item = new JSONObject();
            item.put("url", url.trim());
            item.put("title", title != null && !title.trim().isEmpty()
                    ? title.trim()
                    : "Товар " + (marketplace == null ? "WB" : marketplace.toUpperCase()));
            item.put("marketplace", marketplace == null ? "wildberries" : marketplace);
            item.put("category", safeCategory);
            item.put("price", priceRubles);
            item.put("original_rating", originalRating);
            item.put("filtered_rating", filteredRating);
            item.put("fake_percentage", fakePercent);
            item.put("verdict_level", verdictLevel == null ? "" : verdictLevel);
            item.put("verdict_title", verdictHeadline == null ? "" : verdictHeadline);
            item.put("timestamp", System.currentTimeMillis());
            // The new or updated item goes first, so re-adding a product moves it to the front
            // with a fresh timestamp.
            next.put(item);

            String key = normalizeKey(url);
            // Older entries are copied in order, skipping any with the same normalized URL, until
            // the array holds MAX_ITEMS.
            for (int i = 0; i < current.length() && next.length() < MAX_ITEMS; i++) {
                JSONObject old = current.optJSONObject(i);
                if (old != null && !normalizeKey(old.optString("url", "")).equals(key)) {
                    next.put(old);
                }
            }
            // Saving happens only after the whole array is built, so an exception earlier leaves
            // the stored list unchanged.
            settings.edit().putString(KEY_ITEMS, next.toString()).apply();
            PriceWatchWidgetProvider.updateAllWidgets(context);
        } catch (Exception ignored) {}
    }

    public static void remove(Context context, String productUrl) {
        if (context == null || productUrl == null) return;
        try {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(settings.getString(KEY_ITEMS, "[]"));
            JSONArray next = new JSONArray();
            String key = normalizeKey(productUrl);
            for (int i = 0; i < current.length(); i++) {
                JSONObject old = current.optJSONObject(i);
                // Every entry whose normalized URL matches is removed, not only the first one.
                if (old != null && !normalizeKey(old.optString("url", "")).equals(key)) {
                    next.put(old);
                }
            }
            settings.edit().putString(KEY_ITEMS, next.toString()).apply();
            PriceWatchWidgetProvider.updateAllWidgets(context);
        } catch (Exception ignored) {}
    }

    public static boolean isFavorite(Context context, String productUrl) {
        return find(context, productUrl) != null;
    }

    public static JSONObject find(Context context, String productUrl) {
        if (context == null || productUrl == null) return null;
        String key = normalizeKey(productUrl);
        for (JSONObject item : list(context)) {
            // Returns the first match in stored order, which is the most recently added entry.
            if (normalizeKey(item.optString("url", "")).equals(key)) return item;
        }
        return null;
    }

    public static List<JSONObject> list(Context context) {
        List<JSONObject> result = new ArrayList<>();
        if (context == null) return result;
        try {
            SharedPreferences settings =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray current = new JSONArray(settings.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                // Array elements that are not JSON objects are skipped.
                if (item != null) result.add(item);
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static List<JSONObject> listByCategory(Context context, String category) {
        List<JSONObject> source = list(context);
        // Null, blank or the all-categories label returns the full list unfiltered.
        if (category == null || category.trim().isEmpty() || "Все".equals(category)) {
            return source;
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : source) {
            if (category.equals(item.optString("category", "Хочу купить"))) {
                result.add(item);
            }
        }
        return result;
    }

    private static String normalizeKey(String value) {
        int query = value.indexOf('?');
        String key = query > 0 ? value.substring(0, query) : value;
        return key.trim().toLowerCase();
    }
}
