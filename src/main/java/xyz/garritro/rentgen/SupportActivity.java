/*
 * Android screen that lists the signed-in user's support tickets and opens one ticket's message
 * thread, redrawing a single scrolling container for either view. Each network call reads the
 * token on the UI thread, runs on a one-thread executor, and hands its result back through
 * runOnUiThread for rendering. openTicketId carries the current mode between calls: loadTickets
 * sets it to 0, renderThread sets it to the opened id, and sendReply and the back button read it.
 * The form inputs and buttons are built once and moved into the newly drawn card on each render. A
 * new ticket triggers a list reload, and a reply reopens its thread.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support tickets: the user's list with a new-ticket form, and an opened ticket's thread with a
 * reply box. openTicketId is 0 while the list is shown.
 */
public class SupportActivity extends Activity {
    /**
     * Opened in the browser by the toolbar's right-hand pill button.
     */
    static final String TELEGRAM_URL = "https://t.me/nordlab_support";
    private ThemeConfig tc;
    LinearLayout listLayout;
    TextView subtitleView;
    EditText subjectInput, messageInput, replyInput;
    Button createBtn, replyBtn;
    View telegramBtn;
    /**
     * Written only on the UI thread. loadTickets zeroes it before its request starts, and
     * renderThread sets it only after the thread has arrived, so a failed openTicket leaves the
     * previous mode in place.
     */
    int openTicketId;
    /**
     * A single worker runs requests one at a time in submission order. It is shut down in
     * onDestroy.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Override protected void attachBaseContext(Context newBase) {
        // The base context is replaced before the superclass sees it, so every later resource
        // lookup here, including dp(), goes through the wrapped context.
        super.attachBaseContext(ThemeConfig.wrapUiScale(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every builder method below reads its colours from tc, so it must be assigned before the
        // first view is created, including the inputs made further down.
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
        toolbar.addView(ExpressiveUi.iconPillButton(this, R.drawable.ic_nav_back,
            tc.inputBg, tc.cardBorder, tc.textPrimary, 42, 40, 18, v -> onBackPressed()));
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.HORIZONTAL);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        titleBox.setPadding(dp(10), 0, 0, 0);
        // Zero width with weight 1 lets the title take all spare width, which pushes the button
        // added after it to the right edge.
        titleBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        titleBox.addView(ExpressiveUi.tintedIcon(this, R.drawable.ic_xrof_ticket, tc.primary, 20));
        TextView titleTV = new TextView(this);
        titleTV.setText("  Поддержка");
        titleTV.setTextSize(19);
        titleTV.setTypeface(null, Typeface.BOLD);
        titleTV.setTextColor(tc.textPrimary);
        titleBox.addView(titleTV);
        toolbar.addView(titleBox);
        telegramBtn = ExpressiveUi.iconTextPillButton(this, R.drawable.ic_xrof_telegram, "Telegram",
            Color.parseColor("#0284C7"), 0, Color.WHITE, 36, 16,
            v -> AppUpdater.openUrlInBrowser(this, TELEGRAM_URL));
        toolbar.addView(telegramBtn);
        main.addView(toolbar);

        View div = new View(this);
        div.setBackgroundColor(tc.dividerColor);
        div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        main.addView(div);

        subtitleView = new TextView(this);
        subtitleView.setText("Обновление…");
        subtitleView.setTextSize(12.5f);
        subtitleView.setTextColor(tc.textSecondary);
        subtitleView.setPadding(dp(16), dp(10), dp(16), dp(4));
        main.addView(subtitleView);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(dp(14), dp(8), dp(14), dp(26));
        scroll.addView(listLayout);
        // Zero height with weight 1 makes the scroll area fill whatever the toolbar, divider and
        // subtitle leave.
        main.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The inputs live for the whole screen, so typed text survives list reloads.
        subjectInput = makeInput("Тема обращения", false);
        messageInput = makeInput("Опишите вопрос по оплате, подписке или работе сервиса", true);
        replyInput = makeInput("Ваш ответ…", true);
        createBtn = makeButton("📨 Создать тикет", v -> createTicket());
        replyBtn = makeButton("📤 Отправить", v -> sendReply());

        root.addView(main);
        if (ThemeConfig.isSnowEnabled(this)) root.addView(new SnowOverlayView(this));
        setContentView(root);
        // The first render happens only when the ticket request answers; until then the subtitle
        // shows the loading text.
        loadTickets();
    }

    void loadTickets() {
        // Switching to list mode before the request means sendReply already refuses and back
        // already closes the screen while the list is still loading.
        openTicketId = 0;
        subtitleView.setText("Обновление…");
        String token = ApiClient.getToken(this);
        pool.execute(() -> {
            try {
                String raw = ApiClient.requestWithFallback("/support/tickets", "GET", null, token);
                // A response without a "tickets" array counts as an empty list and gets the
                // empty-state card. A parse error or request failure lands in the catch instead.
                JSONArray items = new JSONObject(raw).optJSONArray("tickets");
                final JSONArray list = items == null ? new JSONArray() : items;
                runOnUiThread(() -> renderTickets(list, null));
            } catch (Exception e) {
                // On failure the form is still drawn, so a new ticket can be created even when the
                // list cannot load.
                runOnUiThread(() -> renderTickets(new JSONArray(), "Не удалось загрузить тикеты: " + e.getMessage()));
            }
        });
    }

    private void renderTickets(JSONArray items, String error) {
        // The list is rebuilt from nothing on every call, and the form card is always the first
        // child.
        listLayout.removeAllViews();
        LinearLayout form = card(tc.cardBg, tc.cardBorder);
        form.addView(label("🎫 Новый тикет", 15f, tc.textPrimary, true));
        // Android throws IllegalStateException when a view that already has a parent is added
        // again, so each reused view is first pulled out of the card it sat in.
        form.addView(detach(subjectInput));
        form.addView(detach(messageInput));
        form.addView(detach(createBtn));
        listLayout.addView(form);
        if (error != null) {
            // With an error only the form is shown; the error text replaces the count, and no
            // empty-state card is added.
            subtitleView.setText(error);
        } else if (items.length() == 0) {
            subtitleView.setText("Тикетов пока нет");
            LinearLayout empty = card(tc.cardBg, tc.cardBorder);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(24), dp(30), dp(24), dp(30));
            TextView illu = label("🎫", 28, tc.textPrimary, false);
            illu.setGravity(Gravity.CENTER);
            empty.addView(illu);
            empty.addView(label("Пока обращений нет", 16.5f, tc.textPrimary, true));
            TextView hint = label("Создайте тикет — ответ поддержки придёт в уведомления.", 13.5f, tc.textSecondary, false);
            hint.setGravity(Gravity.CENTER);
            empty.addView(hint);
            listLayout.addView(empty);
        } else {
            // The count includes entries that are not objects, which are skipped below. For
            // example, three entries with one string among them show "Тикетов: 3" above two cards.
            subtitleView.setText("Тикетов: " + items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject t = items.optJSONObject(i);
                if (t != null) listLayout.addView(buildTicketCard(t));
            }
        }
        AnimHelper.animateEntrance(listLayout);
    }

    private View buildTicketCard(JSONObject t) {
        // An entry without an id shows as "#0".
        int id = t.optInt("id", 0);
        LinearLayout c = card(tc.cardBg, tc.cardBorder);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView subj = label("#" + id + " · " + t.optString("subject", ""), 15f, tc.textPrimary, true);
        subj.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(subj);
        // A missing status is treated as "open", and any unrecognised value also gets the open
        // badge through statusText's default.
        head.addView(statusBadge(t.optString("status", "open")));
        c.addView(head);
        String last = t.optString("last_message", "");
        if (!last.isEmpty()) c.addView(label(last, 13.5f, Color.parseColor(tc.isDark ? "#CBD5E1" : "#334155"), false));
        String when = t.optString("updated_at", "");
        if (!when.isEmpty()) c.addView(label("🕒 " + when, 11.5f, tc.textSecondary, false));
        AnimHelper.attachSpringPress(c);
        // The id is captured once here, so a later change to the JSON does not affect which thread
        // the click opens.
        c.setOnClickListener(v -> openTicket(id));
        return c;
    }

    void openTicket(int id) {
        // The list stays on screen until the answer arrives. On failure only the subtitle changes,
        // and openTicketId keeps its old value.
        subtitleView.setText("Загрузка…");
        String token = ApiClient.getToken(this);
        pool.execute(() -> {
            try {
                JSONObject json = new JSONObject(ApiClient.requestWithFallback("/support/tickets/" + id, "GET", null, token));
                JSONObject ticket = json.optJSONObject("ticket");
                JSONArray msgs = json.optJSONArray("messages");
                // Missing ticket or messages become empty objects, so renderThread needs no null
                // checks.
                runOnUiThread(() -> renderThread(id, ticket == null ? new JSONObject() : ticket,
                        msgs == null ? new JSONArray() : msgs));
            } catch (Exception e) {
                runOnUiThread(() -> subtitleView.setText("Ошибка: " + e.getMessage()));
            }
        });
    }

    private void renderThread(int id, JSONObject ticket, JSONArray msgs) {
        // The mode is set before drawing so that sendReply and back act on this thread from now
        // on.
        openTicketId = id;
        listLayout.removeAllViews();
        String status = ticket.optString("status", "open");
        // For example, id 12 with subject "Оплата" and status "answered" gives "#12 · Оплата ·
        // ОТВЕЧЕН".
        subtitleView.setText("#" + id + " · " + ticket.optString("subject", "") + " · " + statusText(status));
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            // Non-object entries are skipped without leaving a gap.
            if (m == null) continue;
            boolean staff = m.optBoolean("from_staff", false);
            // Staff messages get the tinted support colours, the user's own the plain card.
            LinearLayout c = staff
                    ? card(Color.parseColor(tc.isDark ? "#064E3B" : "#ECFDF5"), Color.parseColor(tc.isDark ? "#059669" : "#A7F3D0"))
                    : card(tc.cardBg, tc.cardBorder);
            c.addView(label((staff ? "🛟 Поддержка · " : "👤 ") + m.optString("author", ""), 12.5f, tc.textSecondary, true));
            c.addView(label(m.optString("text", ""), 14f, tc.textPrimary, false));
            String when = m.optString("created_at", "");
            if (!when.isEmpty()) c.addView(label("🕒 " + when, 11.5f, tc.textSecondary, false));
            listLayout.addView(c);
        }
        LinearLayout box = card(tc.cardBg, tc.cardBorder);
        // Only the exact string "closed" hides the reply box. Any other status, including an
        // unknown one, allows replies.
        if ("closed".equals(status)) {
            box.addView(label("🔒 Тикет закрыт — ответить нельзя", 13.5f, tc.textSecondary, false));
        } else {
            box.addView(detach(replyInput));
            box.addView(detach(replyBtn));
        }
        listLayout.addView(box);
        AnimHelper.animateEntrance(listLayout);
    }

    void createTicket() {
        // Both fields are checked after trimming. For example, "  hi  " becomes "hi", whose length
        // of 2 fails the 5-character minimum.
        String subject = subjectInput.getText().toString().trim();
        String text = messageInput.getText().toString().trim();
        // Both checks run before anything is sent; the message rule matches the bug report's.
        if (subject.isEmpty()) {
            Toast.makeText(this, "Укажите тему обращения", Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.length() < 5) {
            Toast.makeText(this, "Опишите проблему подробнее (минимум 5 символов)", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        // The button stays disabled while the request is pending, so repeated taps cannot post
        // duplicates. Both outcomes enable it again.
        createBtn.setEnabled(false);
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("subject", subject);
                body.put("message", text);
                // The response body is ignored; success means only that no exception was thrown.
                ApiClient.requestWithFallback("/support/tickets", "POST", body.toString(), token);
                runOnUiThread(() -> {
                    createBtn.setEnabled(true);
                    // The inputs are cleared only on success, so a failed attempt keeps the typed
                    // text for a retry.
                    subjectInput.setText("");
                    messageInput.setText("");
                    Toast.makeText(this, "✅ Тикет создан", Toast.LENGTH_SHORT).show();
                    // Reloading also returns the screen to list mode.
                    loadTickets();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    createBtn.setEnabled(true);
                    subtitleView.setText("Ошибка: " + e.getMessage());
                });
            }
        });
    }

    void sendReply() {
        String text = replyInput.getText().toString().trim();
        // The id is copied before the background task, so a later mode switch cannot redirect the
        // reply to another ticket.
        int id = openTicketId;
        // Empty text or list mode returns silently, with no toast.
        if (text.isEmpty() || id == 0) return;
        String token = ApiClient.getToken(this);
        replyBtn.setEnabled(false);
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("text", text);
                ApiClient.requestWithFallback("/support/tickets/" + id + "/messages", "POST", body.toString(), token);
                runOnUiThread(() -> {
                    replyBtn.setEnabled(true);
                    replyInput.setText("");
                    // Reopening fetches the thread again so the new message appears in order.
                    openTicket(id);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    replyBtn.setEnabled(true);
                    subtitleView.setText("Ошибка: " + e.getMessage());
                });
            }
        });
    }

    private String statusText(String status) {
        // "open" and every unrecognised value fall through to the default label.
        switch (status) {
            case "answered": return "ОТВЕЧЕН";
            case "closed": return "ЗАКРЫТ";
            default: return "ОТКРЫТ";
        }
    }

    private TextView statusBadge(String status) {
        TextView badge = label(statusText(status), 10f, Color.WHITE, true);
        badge.setPadding(dp(7), dp(2), dp(7), dp(2));
        // Green marks answered, grey marks closed, and blue covers everything else, matching
        // statusText's grouping.
        int color = "answered".equals(status) ? Color.parseColor("#059669")
                : "closed".equals(status) ? Color.parseColor("#64748B") : Color.parseColor("#2563EB");
        // A corner radius far larger than the badge gives it fully rounded ends. The stroke width
        // of 0 means no border is drawn.
        badge.setBackground(roundedBox(color, 0, dp(999), 0));
        return badge;
    }

    private LinearLayout card(int fill, int border) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        // The card has 16dp corners and a 1dp border, and the 10dp bottom margin set below spaces
        // stacked cards.
        c.setBackground(roundedBox(fill, border, dp(16), dp(1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        c.setLayoutParams(lp);
        return c;
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, dp(2), 0, dp(4));
        return t;
    }

    private EditText makeInput(String hint, boolean multiline) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // The multi-line flag is added only for the two large fields. The subject stays
        // single-line, and setSingleLine below matches it.
        e.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        e.setSingleLine(!multiline);
        // Multi-line fields start their text at the top and are at least three lines high, even
        // when empty.
        if (multiline) { e.setGravity(Gravity.TOP | Gravity.START); e.setMinLines(3); }
        e.setTextSize(13.5f);
        e.setTextColor(tc.textPrimary);
        e.setHintTextColor(tc.textSecondary);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        e.setLayoutParams(lp);
        return e;
    }

    private Button makeButton(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextSize(13.5f);
        b.setTextColor(tc.onPrimary);
        b.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        // Buttons span the full width at a fixed 42dp height.
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        b.setOnClickListener(click);
        AnimHelper.attachSpringPress(b);
        return b;
    }

    /** Takes a reused view out of the card it sat in before a re-render. */
    private View detach(View v) {
        // Only LinearLayout parents are handled; every card this screen builds is one.
        if (v.getParent() instanceof LinearLayout) ((LinearLayout) v.getParent()).removeView(v);
        return v;
    }

    /** Back from a thread returns to the list; from the list it closes the screen. */
    @Override public void onBackPressed() {
        // Because loadTickets zeroes openTicketId, a second back press from the reloaded list
        // closes the screen.
        if (openTicketId != 0) { loadTickets(); return; }
        finish(); AnimHelper.transitionFade(this);
    }

    @Override protected void onDestroy() {
        // Interrupts a running request and drops any queued ones when the screen goes away.
        pool.shutdownNow();
        super.onDestroy();
    }

    private GradientDrawable roundedBox(int fill, int stroke, int radius, int strokeW) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(radius);
        // A stroke is drawn only for a positive width.
        if (strokeW > 0) gd.setStroke(strokeW, stroke);
        return gd;
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density and rounds the result. For example, at
        // density 2.0, dp(14) gives 28 pixels.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
