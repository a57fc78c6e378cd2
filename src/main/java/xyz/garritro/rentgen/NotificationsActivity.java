/*
 * Shows the user's notifications, first painting any cached JSON passed in the launching intent
 * and then replacing it with a fresh GET from the server. The whole screen is built in code in
 * onCreate, and renderNotifications rebuilds the card list from the currentItems array each time
 * it changes, counting unread entries to set the subtitle and show or hide the read-all button.
 * Marking one or all items read edits the JSON objects in place and redraws at once. If a token is
 * stored, it then sends a POST without waiting for or checking the reply. The fetch and both kinds
 * of POST are queued on one background executor, which onDestroy shuts down.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends Activity {
    /**
     * Intent extra key for a JSON array string; when present and parseable it is rendered before
     * the server reply arrives.
     */
    public static final String EXTRA_INITIAL_JSON = "initial_json";
    private ThemeConfig tc;
    private LinearLayout listLayout;
    private TextView subtitleView;
    private Button readAllBtn;
    /**
     * The list currently on screen. It starts empty so the length checks in loadFromServer and
     * renderNotifications work before any data arrives. It is replaced only on the UI thread, and
     * the mark-read methods mutate its objects in place.
     */
    private JSONArray currentItems = new JSONArray();
    /**
     * A single worker thread, so the initial fetch and any later mark-read POSTs run one after
     * another in the order they were submitted.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tc = ThemeConfig.current(this);
        tc.applyStatusBar(this);

        FrameLayout root = new FrameLayout(this);
        ExpressiveUi.applyWallpaperBackground(root, tc, this);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        // ── Toolbar ───────────────────────────────────────────────────────
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(tc.toolbarBg);
        toolbar.setPadding(dp(14), dp(12), dp(14), dp(12));

        // Back — иконка
        toolbar.addView(ExpressiveUi.iconPillButton(this, R.drawable.ic_nav_back,
            tc.inputBg, tc.cardBorder, tc.textPrimary, 42, 40, 18, v -> {
                finish(); AnimHelper.transitionFade(this);
            }));

        // Заголовок
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.HORIZONTAL);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        titleBox.setPadding(dp(10), 0, 0, 0);
        // Width 0 with weight 1 lets the title take all the space left between the back button and
        // the read-all button.
        titleBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        titleBox.addView(ExpressiveUi.tintedIcon(this, R.drawable.ic_nav_bell, tc.primary, 20));
        TextView titleTV = new TextView(this);
        titleTV.setText("  Уведомления");
        titleTV.setTextSize(19);
        titleTV.setTypeface(null, Typeface.BOLD);
        titleTV.setTextColor(tc.textPrimary);
        titleBox.addView(titleTV);
        toolbar.addView(titleBox);

        // Прочитать все
        readAllBtn = new Button(this);
        readAllBtn.setText("✓ Прочитать все");
        readAllBtn.setAllCaps(false);
        readAllBtn.setTypeface(null, Typeface.BOLD);
        readAllBtn.setTextSize(12);
        readAllBtn.setTextColor(tc.onPrimary);
        readAllBtn.setPadding(dp(12), 0, dp(12), 0);
        readAllBtn.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        readAllBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36)));
        // Stays hidden until renderNotifications finds at least one unread item.
        readAllBtn.setVisibility(View.GONE);
        readAllBtn.setOnClickListener(v -> markAllRead());
        AnimHelper.attachSpringPress(readAllBtn);
        toolbar.addView(readAllBtn);
        main.addView(toolbar);

        // Divider
        View div = new View(this);
        div.setBackgroundColor(tc.dividerColor);
        div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        main.addView(div);

        // Subtitle
        subtitleView = new TextView(this);
        subtitleView.setText("Обновление…");
        subtitleView.setTextSize(12.5f);
        subtitleView.setTextColor(tc.textSecondary);
        subtitleView.setPadding(dp(16), dp(10), dp(16), dp(4));
        main.addView(subtitleView);

        // Scroll
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(dp(14), dp(8), dp(14), dp(26));
        scroll.addView(listLayout);
        // Height 0 with weight 1 makes the scroll view fill whatever remains below the toolbar,
        // divider and subtitle.
        main.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(main);
        // Added after main so that, inside the FrameLayout, the overlay draws on top of the
        // content.
        if (ThemeConfig.isSnowEnabled(this)) root.addView(new SnowOverlayView(this));
        setContentView(root);

        // Подставляем кеш, если он передан в интенте
        String initial = getIntent().getStringExtra(EXTRA_INITIAL_JSON);
        // A malformed extra is swallowed and leaves currentItems empty. The server load that
        // follows then decides what is shown.
        if (initial != null && !initial.isEmpty()) {
            try {
                currentItems = new JSONArray(initial);
                renderNotifications(true);
            } catch (Exception ignored) {}
        }
        // Обновляем с сервера
        loadFromServer();
    }

    private void loadFromServer() {
        String token = ApiClient.getToken(this);
        // With no stored token nothing is fetched, and the subtitle keeps its placeholder text
        // unless a cached list was rendered.
        if (token.isEmpty()) return;
        pool.execute(() -> {
            try {
                String raw = ApiClient.requestWithFallback(
                        "/notifications", "GET", null, token);
                // A reply without a "notifications" array is treated as an empty list rather than
                // an error, so the screen shows the empty state.
                JSONArray items = new JSONObject(raw).optJSONArray("notifications");
                if (items == null) items = new JSONArray();
                final JSONArray fresh = items;
                runOnUiThread(() -> {
                    // The entrance animation plays only if nothing was on screen before. For
                    // example, with three cached items from the intent, wasEmpty is false and the
                    // fresh list replaces them without animating again.
                    boolean wasEmpty = currentItems.length() == 0;
                    currentItems = fresh;
                    renderNotifications(wasEmpty);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // On failure, a list already shown from the cache is left untouched; only an
                    // empty screen gets the error text.
                    if (currentItems.length() == 0) {
                        subtitleView.setText("Не удалось загрузить уведомления");
                    }
                });
            }
        });
    }

    private void renderNotifications(boolean animate) {
        listLayout.removeAllViews();
        int total = currentItems.length();
        int unread = 0;
        // Non-object entries are skipped when counting unread. An item without is_read counts as
        // unread because the default is 0.
        for (int i = 0; i < total; i++) {
            JSONObject item = currentItems.optJSONObject(i);
            if (item == null) continue;
            if (item.optInt("is_read", 0) == 0) unread++;
        }
        readAllBtn.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

        // Here the unread count is 0, so the read-all button has just been hidden.
        if (total == 0) {
            subtitleView.setText("Нет новых событий");
            renderEmptyState();
            return;
        }
        // Total is the raw array length, so non-object entries are still counted. For example, 5
        // items with 2 at is_read 0 gives "Непрочитанных: 2 · Всего: 5".
        subtitleView.setText(unread > 0
                ? "Непрочитанных: " + unread + " · Всего: " + total
                : "Все уведомления прочитаны · Всего: " + total);

        for (int i = 0; i < total; i++) {
            JSONObject item = currentItems.optJSONObject(i);
            if (item == null) continue;
            listLayout.addView(buildNotificationCard(item));
        }
        if (animate) AnimHelper.animateEntrance(listLayout);
    }

    private void renderEmptyState() {
        LinearLayout empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(34), dp(24), dp(34));
        empty.setBackground(roundedBox(tc.cardBg, tc.cardBorder, dp(18), dp(1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18);
        empty.setLayoutParams(lp);

        TextView illu = new TextView(this);
        illu.setText("🔔");
        illu.setTextSize(28);
        illu.setGravity(Gravity.CENTER);
        // A 32dp radius on a 64dp square turns the bell background into a circle.
        illu.setBackground(roundedBox(Color.parseColor(tc.isDark ? "#1E293B" : "#EFF6FF"), 0, dp(32), 0));
        illu.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(64)));
        empty.addView(illu);

        TextView title = new TextView(this);
        title.setText("Пока уведомлений нет");
        title.setTextSize(16.5f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(tc.textPrimary);
        title.setPadding(0, dp(14), 0, dp(6));
        empty.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Здесь появятся ответы разработчика на ваши баг-репорты и сообщения о смене тарифа.");
        hint.setTextSize(13.5f);
        hint.setTextColor(tc.textSecondary);
        hint.setGravity(Gravity.CENTER);
        empty.addView(hint);
        listLayout.addView(empty);
        // The empty state animates whenever it is built, whatever flag renderNotifications
        // received.
        AnimHelper.animateEntrance(listLayout);
    }

    private View buildNotificationCard(JSONObject item) {
        int id = item.optInt("id", 0);
        String title = item.optString("title", "Уведомление");
        String body = item.optString("body", "");
        String when = item.optString("created_at", "");
        boolean isRead = item.optInt("is_read", 0) != 0;
        // An item is bug-related if its title contains "Баг" or its bug_id is present and not JSON
        // null. Bug takes priority over premium when both match, so the green accent and ✅ win.
        boolean bugRelated = title.contains("Баг") || !item.isNull("bug_id");
        boolean premiumRelated = title.contains("Тариф");

        int accentBg = bugRelated ? Color.parseColor(tc.isDark ? "#064E3B" : "#ECFDF5")
                : premiumRelated ? Color.parseColor(tc.isDark ? "#1E3A8A" : "#EFF6FF")
                : Color.parseColor(tc.isDark ? "#1E293B" : "#F1F5F9");
        int accentBorder = bugRelated ? Color.parseColor(tc.isDark ? "#059669" : "#A7F3D0")
                : premiumRelated ? Color.parseColor(tc.isDark ? "#2563EB" : "#BFDBFE")
                : tc.cardBorder;
        String emoji = bugRelated ? "✅" : premiumRelated ? "🎁" : "🔔";

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Unread cards get a tinted fill and a 2dp blue border; read cards use the theme card
        // colours with a 1dp border.
        int cardBg = isRead ? tc.cardBg : Color.parseColor(tc.isDark ? "#111C33" : "#F0F7FF");
        int cardBorderC = isRead ? tc.cardBorder : Color.parseColor("#3B82F6");
        card.setBackground(roundedBox(cardBg, cardBorderC, dp(16), isRead ? dp(1) : dp(2)));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(10);
        card.setLayoutParams(clp);

        TextView em = new TextView(this);
        em.setText(emoji);
        em.setGravity(Gravity.CENTER);
        em.setTextSize(19);
        em.setBackground(roundedBox(accentBg, accentBorder, dp(13), dp(1)));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(dp(44), dp(44));
        elp.rightMargin = dp(12);
        em.setLayoutParams(elp);
        card.addView(em);

        LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleV = new TextView(this);
        titleV.setText(title);
        titleV.setTextSize(15f);
        titleV.setTypeface(null, Typeface.BOLD);
        titleV.setTextColor(tc.textPrimary);
        titleV.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(titleV);

        if (!isRead) {
            TextView badge = new TextView(this);
            badge.setText("НОВОЕ");
            badge.setTextSize(10f);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextColor(Color.WHITE);
            badge.setPadding(dp(7), dp(2), dp(7), dp(2));
            // A radius far larger than half the badge height fully rounds both ends into a pill.
            badge.setBackground(roundedBox(Color.parseColor("#2563EB"), 0, dp(999), 0));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.leftMargin = dp(6);
            badge.setLayoutParams(blp);
            head.addView(badge);
        }
        area.addView(head);

        if (!body.isEmpty()) {
            TextView bodyV = new TextView(this);
            bodyV.setText(body);
            bodyV.setTextSize(13.5f);
            bodyV.setLineSpacing(0, 1.18f);
            bodyV.setTextColor(Color.parseColor(tc.isDark ? "#CBD5E1" : "#334155"));
            bodyV.setPadding(0, dp(5), 0, dp(6));
            area.addView(bodyV);
        }
        if (!when.isEmpty()) {
            TextView timeV = new TextView(this);
            timeV.setText("🕒 " + when);
            timeV.setTextSize(11.5f);
            timeV.setTextColor(tc.textSecondary);
            area.addView(timeV);
        }
        card.addView(area);

        // Only unread items with a positive id become tappable. After a tap the list is rebuilt
        // with the item marked read, so its new card gets no listener and a second tap cannot
        // resend.
        if (!isRead && id > 0) {
            AnimHelper.attachSpringPress(card);
            // The listener captures the same JSONObject held in currentItems, so the edit made in
            // markOneRead is what the next render reads.
            card.setOnClickListener(v -> markOneRead(item));
        }
        return card;
    }

    private void markOneRead(JSONObject item) {
        int id = item.optInt("id", 0);
        if (id <= 0) return;
        // The local state changes first and the list redraws immediately. The POST afterwards is
        // fire-and-forget, so if it fails the item still shows as read until the next fetch
        // replaces the list.
        try { item.put("is_read", 1); } catch (Exception ignored) {}
        renderNotifications(false);
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        pool.execute(() -> {
            try {
                ApiClient.requestWithFallback(
                        "/notifications/" + id + "/read",
                        "POST", "{}", token);
            } catch (Exception ignored) {}
        });
    }

    private void markAllRead() {
        // Every object entry is set to read, so the redraw below finds zero unread and hides the
        // button.
        for (int i = 0; i < currentItems.length(); i++) {
            JSONObject it = currentItems.optJSONObject(i);
            if (it == null) continue;
            try { it.put("is_read", 1); } catch (Exception ignored) {}
        }
        renderNotifications(false);
        // The toast is shown before the token check, so it also appears when no request is sent.
        Toast.makeText(this, "Все уведомления отмечены прочитанными",
                Toast.LENGTH_SHORT).show();
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        pool.execute(() -> {
            try {
                ApiClient.requestWithFallback(
                        "/notifications/read-all", "POST", "{}", token);
            } catch (Exception ignored) {}
        });
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones. A mark-read POST that
        // has not started when the screen closes is therefore never sent.
        pool.shutdownNow();
        super.onDestroy();
    }

    private GradientDrawable roundedBox(int fill, int stroke, int radius, int strokeW) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(radius);
        // A zero stroke width skips the border entirely, so the stroke colour is ignored; the
        // badge and the bell circle rely on this.
        if (strokeW > 0) gd.setStroke(strokeW, stroke);
        return gd;
    }

    private int dp(int v) {
        // Converts density-independent pixels to whole pixels for the current screen. For example,
        // 14dp at density 2.0 becomes 28px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
