/*
 * Builds a recent-activity section into a caller-supplied LinearLayout: a favorites card with
 * category chips on top, then a card listing up to eight recent checks whose rows can be ticked to
 * compare two or three products in a dialog. Data comes as JSONObject lists from FavoritesHelper
 * and HistoryHelper, and each action that changes data or the filter (clear, remove, chip tap)
 * calls render again, which empties the container and rebuilds both cards. The chosen favorites
 * category lives in a static field shared by every render call and container. The comparison
 * selection is a local list captured by the row listeners, so it starts empty after each rebuild.
 * Opening a product is left to the OnOpenUrl callback.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class HistorySectionView {
    /**
     * Currently chosen favorites category; static, so it survives rebuilds and is shared by every
     * container. It starts at the same "Все" value that render places first in the chip list, and
     * it is passed unchanged to FavoritesHelper.listByCategory.
     */
    private static String selectedFavCategory = "Все";

    /**
     * Receives the stored marketplace key and product url when a row is tapped; render accepts
     * null here, and then row taps do nothing.
     */
    public interface OnOpenUrl {
        void open(String marketplace, String url);
    }

    /**
     * Not instantiable; everything is reached through the static methods.
     */
    private HistorySectionView() {}

    /**
     * Rebuilds the whole section from current stored data; returns silently when activity or
     * container is null, and hides the container when both favorites and history are empty. config
     * is dereferenced without a check.
     */
    public static void render(Activity activity, ThemeConfig config, LinearLayout container, OnOpenUrl openUrl) {
        if (activity == null || container == null) return;
        // Required because render is re-entered from click listeners; without it every rebuild
        // would append another copy of the cards.
        container.removeAllViews();
        List<JSONObject> favorites = FavoritesHelper.list(activity);
        List<JSONObject> history = HistoryHelper.list(activity);
        if (favorites.isEmpty() && history.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);

        // The favorites card is added before the history card, so it always sits on top.
        if (!favorites.isEmpty()) {
            renderFavoritesCard(activity, config, container, openUrl);
        }

        // With favorites but no history, only the favorites card is shown and the container stays
        // visible.
        if (history.isEmpty()) return;

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // Card padding is 12dp in compact mode and 16dp otherwise; the favorites card uses the
        // same rule.
        int pad = dp(activity, config.compactMode ? 12 : 16);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(ExpressiveUi.cardDrawable(activity, config));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(activity);
        title.setText("🕘 Недавние проверки");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(config.textPrimary);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        // Checked history entries, held by object reference. The checkbox listener keeps it at
        // three at most, and the compare button reads it at click time; a rebuild creates a new
        // empty list, which drops any selection.
        List<JSONObject> selected = new ArrayList<>();
        Button compareBtn = new Button(activity);
        compareBtn.setText("⚖️ Сравнить");
        compareBtn.setAllCaps(false);
        compareBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        compareBtn.setTypeface(null, Typeface.BOLD);
        compareBtn.setTextColor(config.onPrimaryContainer);
        compareBtn.setBackground(ExpressiveUi.pillDrawable(config.primaryContainer, 0, 0));
        compareBtn.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        compareBtn.setMinWidth(0);
        compareBtn.setMinimumWidth(0);
        compareBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 32)));
        // The button and the row checkboxes appear only when the full history holds at least two
        // entries, counted before the eight-row cap.
        compareBtn.setVisibility(history.size() >= 2 ? View.VISIBLE : View.GONE);
        compareBtn.setOnClickListener(v -> {
            // Fewer than two ticked rows only shows a hint; otherwise the live selection list is
            // handed to the dialog.
            if (selected.size() < 2) {
                Toast.makeText(activity, "Отметьте 2 или 3 товара галочкой для сравнения", Toast.LENGTH_SHORT).show();
                return;
            }
            showCompareDialog(activity, config, selected);
        });
        header.addView(compareBtn);

        TextView clear = new TextView(activity);
        clear.setText("Очистить");
        clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        clear.setTextColor(config.textSecondary);
        clear.setPadding(dp(activity, 10), dp(activity, 4), 0, dp(activity, 4));
        // Clears stored history and rebuilds; favorites are untouched, so their card stays if it
        // has items.
        clear.setOnClickListener(v -> {
            HistoryHelper.clear(activity);
            render(activity, config, container, openUrl);
        });
        header.addView(clear);
        card.addView(header);

        // At most the first eight entries, in the order HistoryHelper returns them.
        int shown = Math.min(history.size(), 8);
        for (int i = 0; i < shown; i++) {
            JSONObject item = history.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
            row.setBackground(ExpressiveUi.roundedBox(
                    config.surfaceContainerLow,
                    config.outlineVariant,
                    ExpressiveUi.dpf(activity, 14f),
                    dp(activity, 1)
            ));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(activity, 8);
            row.setLayoutParams(rowLp);

            // Same two-entry threshold as the compare button, so checkboxes and button appear
            // together.
            if (history.size() >= 2) {
                CheckBox cb = new CheckBox(activity);
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // A fourth tick is undone here; setChecked(false) re-enters this listener
                        // with isChecked false, and selected.remove finds nothing because the item
                        // was never added, so the list keeps its three entries.
                        if (selected.size() >= 3) {
                            buttonView.setChecked(false);
                            Toast.makeText(activity, "Можно сравнить до 3 товаров", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    // Label tracks the count, e.g. two ticked rows give "⚖️ Сравнить (2)".
                    compareBtn.setText(selected.isEmpty()
                            ? "⚖️ Сравнить"
                            : "⚖️ Сравнить (" + selected.size() + ")");
                });
                row.addView(cb);
            }

            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textsLp.leftMargin = dp(activity, 4);
            texts.setLayoutParams(textsLp);

            TextView itemTitle = new TextView(activity);
            itemTitle.setText(item.optString("title", "Товар"));
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
            itemTitle.setTypeface(null, Typeface.BOLD);
            itemTitle.setTextColor(config.textPrimary);
            itemTitle.setMaxLines(1);
            itemTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
            texts.addView(itemTitle);

            // Missing numeric fields fall back to 0. Example: ozon, 4.34, 4.8, 12.6 with no
            // verdict yields "Ozon · ★ 4.3 (было 4.8) · Боты: 13%".
            double rating = item.optDouble("filtered_rating", 0);
            double original = item.optDouble("original_rating", 0);
            double fake = item.optDouble("fake_percentage", 0);
            // Any marketplace value other than "ozon", including a missing one, is labelled WB;
            // the tap handler below passes the raw key instead.
            String marketplace = "ozon".equals(item.optString("marketplace")) ? "Ozon" : "WB";
            String verdict = item.optString("verdict_title", "");
            String meta = marketplace
                    + " · ★ " + String.format(Locale.US, "%.1f", rating)
                    + " (было " + String.format(Locale.US, "%.1f", original) + ")"
                    + " · Боты: " + Math.round(fake) + "%";
            if (!verdict.isEmpty()) meta += " · " + verdict;
            TextView metaView = new TextView(activity);
            metaView.setText(meta);
            metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            metaView.setTextColor(config.textSecondary);
            metaView.setPadding(0, dp(activity, 2), 0, 0);
            texts.addView(metaView);

            // Only the text block is clickable, so tapping the checkbox never opens the product;
            // nothing happens when the url is empty or no callback was given.
            texts.setOnClickListener(v -> {
                String url = item.optString("url", "");
                String mp  = item.optString("marketplace", "wildberries");
                if (!url.isEmpty() && openUrl != null) openUrl.open(mp, url);
            });
            row.addView(texts);
            card.addView(row);
        }
        container.addView(card);
    }

    /** Compare selected products; best = highest score from rating, bot share and verdict */
    private static void showCompareDialog(Activity activity, ThemeConfig config, List<JSONObject> items) {
        // Title-less dialog whose content is the themed card built below.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 16));
        root.setBackground(ExpressiveUi.cardDrawable(activity, config, config.surfaceContainerHigh, config.outlineVariant));

        TextView heading = new TextView(activity);
        heading.setText("⚔️ Кто честнее — Сравнение");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextColor(config.textPrimary);
        root.addView(heading);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(activity, 12), 0, dp(activity, 12));

        // First pass finds the top score. Score is rating times 22 minus bot percentage times
        // 0.65, plus 8 for "buy" and minus 24 for "avoid". Example: 4.5 stars, 20% bots, "buy"
        // gives 99 − 13 + 8 = 94; 4.7 stars, 40% bots, no level gives 103.4 − 26 = 77.4, so the
        // first wins. Starting at -1e9 lets any real score replace it.
        double bestScore = -1e9;
        double minFake = 999;
        for (JSONObject o : items) {
            double r = o.optDouble("filtered_rating", 0);
            double f = o.optDouble("fake_percentage", 0);
            double score = r * 22.0 - f * 0.65;
            String level = o.optString("verdict_level", "");
            if ("buy".equals(level)) score += 8;
            else if ("avoid".equals(level)) score -= 24;
            bestScore = Math.max(bestScore, score);
            minFake = Math.min(minFake, f);
        }

        // Second pass recomputes the same formula per column; it must match the first pass exactly
        // or no column will equal bestScore. The 0.01 tolerance means tied products are all
        // highlighted.
        for (int i = 0; i < items.size(); i++) {
            JSONObject o = items.get(i);
            double r = o.optDouble("filtered_rating", 0);
            double f = o.optDouble("fake_percentage", 0);
            double score = r * 22.0 - f * 0.65;
            String level = o.optString("verdict_level", "");
            if ("buy".equals(level)) score += 8;
            else if ("avoid".equals(level)) score -= 24;
            boolean isBest = Math.abs(score - bestScore) < 0.01;

            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
            col.setBackground(ExpressiveUi.roundedBox(
                    config.surfaceContainer,
                    isBest ? config.primary : config.outlineVariant,
                    ExpressiveUi.dpf(activity, 16f),
                    dp(activity, isBest ? 2 : 1)
            ));
            // Columns have a fixed 175dp width inside a horizontal scroll, so three of them can
            // run past the dialog width and scroll sideways.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 175), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gap only between columns, none after the last.
            if (i < items.size() - 1) lp.rightMargin = dp(activity, 8);
            col.setLayoutParams(lp);

            TextView t = new TextView(activity);
            t.setText(o.optString("title", "Товар"));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            t.setTypeface(null, Typeface.BOLD);
            t.setTextColor(config.textPrimary);
            t.setMaxLines(2);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            col.addView(t);

            // The winner gets the primary colour, a 2dp primary border above and a trophy after
            // its rating.
            addMetric(activity, config, col, "Честный рейтинг",
                    "★ " + String.format(Locale.US, "%.2f", r) + (isBest ? " 🏆" : ""),
                    isBest ? config.primary : config.textPrimary);
            addMetric(activity, config, col, "На маркетплейсе",
                    "★ " + String.format(Locale.US, "%.2f", o.optDouble("original_rating", 0)),
                    config.textSecondary);
            addMetric(activity, config, col, "Отсеяно ботов",
                    Math.round(f) + "%", config.textPrimary);
            // Price of 0 or a missing price shows a dash instead of a sum.
            int price = o.optInt("price", 0);
            addMetric(activity, config, col, "Цена",
                    price > 0 ? price + " ₽" : "—", config.textPrimary);
            String verdict = o.optString("verdict_title", "");
            if (!verdict.isEmpty()) {
                addMetric(activity, config, col, "Вердикт", verdict, config.primary);
            }

            row.addView(col);
        }
        scroll.addView(row);
        root.addView(scroll);

        Button close = new Button(activity);
        close.setText("Закрыть");
        close.setAllCaps(false);
        close.setTypeface(null, Typeface.BOLD);
        close.setTextColor(config.onPrimary);
        close.setBackground(ExpressiveUi.pillDrawable(config.primary, 0, 0));
        close.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 42)));
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close);

        dialog.setContentView(root);
        // getWindow can return null, hence the check. The transparent window background lets the
        // card's own drawable show its corners, and the width is 94% of the screen, e.g. 1080px
        // gives 1015px after truncation.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94f),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        dialog.show();
    }

    /**
     * Adds a small secondary label with a bold value under it; the label's 8dp top padding
     * separates consecutive metrics.
     */
    private static void addMetric(Context context, ThemeConfig config, LinearLayout parent, String label, String value, int valueColor) {
        TextView l = new TextView(context);
        l.setText(label);
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        l.setTextColor(config.textSecondary);
        l.setPadding(0, dp(context, 8), 0, 0);
        parent.addView(l);
        TextView v = new TextView(context);
        v.setText(value);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        v.setTypeface(null, Typeface.BOLD);
        v.setTextColor(valueColor);
        parent.addView(v);
    }

    /**
     * Builds the favorites card: a chip row for choosing a category, then up to ten rows of that
     * category with a remove control, or a placeholder line when the category is empty. It is only
     * called when the overall favorites list is non-empty, so the placeholder means just the
     * chosen category has nothing.
     */
    private static void renderFavoritesCard(
            Activity activity,
            ThemeConfig config,
            LinearLayout container,
            OnOpenUrl openUrl
    ) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, config.compactMode ? 12 : 16);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(ExpressiveUi.cardDrawable(activity, config));
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom margin separates this card from the history card that follows.
        lpCard.bottomMargin = dp(activity, 12);
        card.setLayoutParams(lpCard);

        TextView title = new TextView(activity);
        title.setText("⭐ Избранное");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(config.textPrimary);
        card.addView(title);

        HorizontalScrollView chipsScroll = new HorizontalScrollView(activity);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams lpChips = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpChips.topMargin = dp(activity, 8);
        chipsScroll.setLayoutParams(lpChips);

        LinearLayout chips = new LinearLayout(activity);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        // Chip labels are "Все" followed by FavoritesHelper.DEFAULT_CATEGORIES in their own order,
        // one chip per entry.
        for (String category : new ArrayList<String>() {{
            add("Все");
            addAll(FavoritesHelper.DEFAULT_CATEGORIES);
        }}) {
            // The chip whose label equals the static selection is drawn filled with the primary
            // colour and no border; the others get a 1dp outline.
            boolean selected = category.equals(selectedFavCategory);
            TextView chip = new TextView(activity);
            chip.setText(category);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setTextColor(selected ? config.onPrimary : config.textSecondary);
            chip.setBackground(ExpressiveUi.pillDrawable(
                    selected ? config.primary : config.surfaceContainerLow,
                    selected ? 0 : config.outlineVariant,
                    selected ? 0 : dp(activity, 1)
            ));
            chip.setPadding(dp(activity, 11), dp(activity, 5), dp(activity, 11), dp(activity, 5));
            LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpChip.rightMargin = dp(activity, 6);
            chip.setLayoutParams(lpChip);
            // Stores the category statically and rebuilds the whole section, which also clears any
            // comparison ticks in the history card.
            chip.setOnClickListener(v -> {
                selectedFavCategory = category;
                render(activity, config, container, openUrl);
            });
            chips.addView(chip);
        }
        chipsScroll.addView(chips);
        card.addView(chipsScroll);

        // Re-read for the chosen category on every render, so it reflects removals immediately.
        List<JSONObject> items = FavoritesHelper.listByCategory(activity, selectedFavCategory);
        if (items.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("В категории «" + selectedFavCategory + "» пока пусто");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            empty.setTextColor(config.textSecondary);
            empty.setPadding(0, dp(activity, 10), 0, dp(activity, 2));
            card.addView(empty);
        } else {
            // At most ten favorites rows are drawn.
            int shown = Math.min(items.size(), 10);
            for (int i = 0; i < shown; i++) {
                final JSONObject item = items.get(i);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(activity, 10), dp(activity, 9), dp(activity, 10), dp(activity, 9));
                row.setBackground(ExpressiveUi.roundedBox(
                        config.surfaceContainerLow,
                        config.outlineVariant,
                        ExpressiveUi.dpf(activity, 14f),
                        dp(activity, 1)
                ));
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpRow.topMargin = dp(activity, 8);
                row.setLayoutParams(lpRow);

                LinearLayout texts = new LinearLayout(activity);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                TextView itemTitle = new TextView(activity);
                itemTitle.setText(item.optString("title", "Товар"));
                itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                itemTitle.setTypeface(null, Typeface.BOLD);
                itemTitle.setTextColor(config.textPrimary);
                itemTitle.setMaxLines(1);
                itemTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
                texts.addView(itemTitle);

                int price = item.optInt("price", 0);
                double rating = item.optDouble("filtered_rating", 0);
                // Items without a category are labelled with this default text.
                String category = item.optString("category", "Хочу купить");
                String verdictTitle = item.optString("verdict_title", "");
                // Example: category "Хочу купить", price 2490, rating 4.376, no verdict gives
                // "Хочу купить · 2490 ₽ · ★ 4.38"; price is omitted when 0.
                String meta = category
                        + (price > 0 ? " · " + price + " ₽" : "")
                        + String.format(Locale.US, " · ★ %.2f", rating)
                        + (verdictTitle.isEmpty() ? "" : " · " + verdictTitle);
                TextView itemMeta = new TextView(activity);
                itemMeta.setText(meta);
                itemMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                itemMeta.setTextColor(config.textSecondary);
                itemMeta.setMaxLines(1);
                itemMeta.setEllipsize(android.text.TextUtils.TruncateAt.END);
                texts.addView(itemMeta);
                row.addView(texts);

                TextView remove = new TextView(activity);
                remove.setText("✕");
                remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                remove.setTextColor(config.textSecondary);
                remove.setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 4), dp(activity, 4));
                // Removes by the item's stored url, then rebuilds so the row and, if it was the
                // last favorite, the whole card disappear.
                remove.setOnClickListener(v -> {
                    FavoritesHelper.remove(activity, item.optString("url", ""));
                    render(activity, config, container, openUrl);
                });
                row.addView(remove);

                // Here the whole row is the tap target, while the remove control's own listener
                // handles its taps; the url is passed to the callback as stored, with no empty
                // check.
                row.setOnClickListener(v -> {
                    if (openUrl != null) {
                        openUrl.open(item.optString("marketplace", "wildberries"), item.optString("url", ""));
                    }
                });
                card.addView(row);
            }
        }

        container.addView(card);
    }

    /**
     * Converts density-independent pixels through ExpressiveUi so sizes match the rest of the UI.
     */
    private static int dp(Context context, int value) {
        return ExpressiveUi.dp(context, value);
    }
}
