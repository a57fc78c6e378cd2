/*
 * Keeps a most-recent-first list of checked products as one JSON array string in private
 * SharedPreferences, capped at MAX_ITEMS entries. addOrUpdate puts a new entry first, copies the
 * older entries whose query-stripped, lowercased URL differs, saves with apply and then calls
 * PriceWatchWidgetProvider.updateAllWidgets. list reads the same array back and clear removes it.
 * Exceptions are swallowed, so a stored value that fails to parse makes list return empty and
 * makes addOrUpdate save nothing.
 */
package xyz.garritro.rentgen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Хранение истории проверенных товаров в SharedPreferences. */
public final class HistoryHelper {
    private static final String PREFS    = "xrof_scan_history_prefs";
    private static final String KEY_ITEMS = "history_items";
    /**
     * The cap includes the new entry, so at most 24 older entries survive each update.
     */
    private static final int    MAX_ITEMS = 25;

    private HistoryHelper() {}

    /** Сохранить или обновить запись в истории (по URL); новая запись ставится первой. */
    public static void addOrUpdate(Context ctx, String url, String title, String mp,
                            double orig, double filtered, double fake, int total,
                            String vLevel, String vTitle, int initialPrice) {
        // A null context or a blank URL is ignored without any error.
        if (ctx == null || url == null || url.trim().isEmpty()) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            JSONArray newArr = new JSONArray();
            JSONObject meta = new JSONObject();
            meta.put("url",                url.trim());
            // A blank title falls back to a fixed prefix plus the uppercased marketplace, which
            // defaults to wildberries when mp is null.
            meta.put("title",              (title != null && !title.trim().isEmpty()) ? title.trim() : "Товар " + (mp != null ? mp : "wildberries").toUpperCase());
            meta.put("marketplace",        mp != null ? mp : "wildberries");
            meta.put("original_rating",    orig);
            meta.put("filtered_rating",    filtered);
            meta.put("fake_percentage",    fake);
            meta.put("total_reviews",      total);
            meta.put("verdict_level",      vLevel != null ? vLevel : "");
            meta.put("verdict_title",      vTitle != null ? vTitle : "");
            meta.put("price",              initialPrice);
            // The timestamp is replaced on every update, so a re-checked product also moves to the
            // front.
            meta.put("timestamp",          System.currentTimeMillis());
            newArr.put(meta);
            String key = normalizeKey(url);
            // The loop stops once the cap is reached, which drops the oldest entries past it.
            for (int i = 0; i < arr.length() && newArr.length() < MAX_ITEMS; i++) {
                JSONObject old = arr.optJSONObject(i);
                if (old != null && !normalizeKey(old.optString("url", "")).equals(key)) {
                    newArr.put(old);
                }
            }
            prefs.edit().putString(KEY_ITEMS, newArr.toString()).apply();
            PriceWatchWidgetProvider.updateAllWidgets(ctx);
        } catch (Exception ignored) {}
    }

    /** URL без query-части, в нижнем регистре. */
    private static String normalizeKey(String url) {
        // Only a '?' after index 0 splits off the query, so a string that starts with '?' is kept
        // whole.
        int q = url.indexOf('?');
        return (q > 0 ? url.substring(0, q) : url).trim().toLowerCase();
    }

    /** Получить список всех сохранённых товаров. */
    public static List<JSONObject> list(Context ctx) {
        // Returns a new list in stored order, skipping elements that are not JSON objects.
        List<JSONObject> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Очистить полную историю. */
    public static void clear(Context ctx) {
        if (ctx == null) return;
        // Removing the key makes list fall back to "[]", so it returns an empty list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_ITEMS).apply();
    }
}
