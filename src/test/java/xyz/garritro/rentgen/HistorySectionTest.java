/*
 * Robolectric tests of the home screen's history and favourites section and of the storage behind
 * it. Each test seeds records through HistoryHelper or FavoritesHelper with the application
 * context, then builds MainActivity and searches its historyContainer for views by exact text to
 * click them. The assertions cover the comparison dialog, the limits on ticked rows, the clear
 * button, URL de-duplication and size caps in storage, category chips, and rows that load their
 * product URL into the activity's WebView. Every test starts signed in through TestStub.signIn in
 * setUp.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistorySectionTest {
    /**
     * The activity reads what the helpers store under this same application context, so records
     * added here appear on the home screen.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestStub.signIn(ctx);
    }

    /**
     * setup() takes the activity through create, start and resume, and the activity is only
     * returned after TestStub.settle() has run.
     */
    private MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStub.settle();
        return a;
    }

    /**
     * Only the URL, title, the two numbers named rating and fake, the level and the price vary;
     * the source is always "ozon" and the verdict text is "Вердикт " plus the level.
     */
    private void check(String url, String title, double rating, double fake, String level, int price) {
        HistoryHelper.addOrUpdate(ctx, url, title, "ozon", 4.9, rating, fake, 120, level, "Вердикт " + level, price);
    }

    /**
     * Depth-first pre-order walk: a parent is added before its children, so lists follow the
     * layout order from top to bottom. The passed list is filled and returned for chaining.
     */
    private static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Matches the whole text exactly and returns the first match in walk order, or null; a click
     * on a missing view then fails the test with a NullPointerException.
     */
    private static TextView text(View root, String t) {
        for (View v : all(root, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return (TextView) v;
        return null;
    }

    /**
     * Checkboxes come back in layout order, so index 0 is the topmost row's box.
     */
    private static List<CheckBox> boxes(View root) {
        List<CheckBox> out = new ArrayList<>();
        for (View v : all(root, new ArrayList<>())) if (v instanceof CheckBox) out.add((CheckBox) v);
        return out;
    }

    @Test
    public void recentChecksCompareAndOpen() {
        check("https://www.ozon.ru/product/a", "Товар А", 4.5, 20, "buy", 0);
        check("https://www.ozon.ru/product/b", "Товар Б", 4.8, 40, "avoid", 1990);
        MainActivity a = home();
        List<CheckBox> cb = boxes(a.historyContainer);
        cb.get(0).performClick();
        cb.get(1).performClick();
        text(a.historyContainer, "⚖️ Сравнить (2)").performClick();
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The trophy sits on the 4.50 entry although the other shows 4.80, so the winner is not
        // picked by this star value alone.
        assertNotNull(text(dlg, "★ 4.50 🏆"));
        assertNotNull(text(dlg, "★ 4.80"));
        // A price of 0 is shown as a dash, while 1990 is shown as "1990 ₽".
        assertNotNull(text(dlg, "—"));
        assertNotNull(text(dlg, "1990 ₽"));
        text(dlg, "Закрыть").performClick();
        ((View) text(a.historyContainer, "Товар Б").getParent()).performClick();
        assertEquals("https://www.ozon.ru/product/b", Shadows.shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void compareNeedsTwoToThreeOfFirstEightRows() {
        // Nine records are stored, but only eight rows get a checkbox.
        for (int i = 0; i < 9; i++) check("https://www.ozon.ru/product/" + i, "Товар " + i, 4, 10, "", 0);
        MainActivity a = home();
        List<CheckBox> cb = boxes(a.historyContainer);
        assertEquals(8, cb.size());
        cb.get(0).performClick();
        text(a.historyContainer, "⚖️ Сравнить (1)").performClick();
        assertEquals("Отметьте 2 или 3 товара галочкой для сравнения", ShadowToast.getTextOfLatestToast());
        // Rows 0, 1 and 2 become ticked; the click on row 3 would make four, so it is undone and a
        // toast explains the limit of three.
        for (int i = 1; i < 4; i++) cb.get(i).performClick();
        assertFalse(cb.get(3).isChecked());
        assertEquals("Можно сравнить до 3 товаров", ShadowToast.getTextOfLatestToast());
        // Unticking row 0 leaves rows 1 and 2, so the button count drops to 2.
        cb.get(0).performClick();
        assertNotNull(text(a.historyContainer, "⚖️ Сравнить (2)"));
        // Clearing removes all history, and with nothing to show the whole container is hidden.
        text(a.historyContainer, "Очистить").performClick();
        assertEquals(View.GONE, a.historyContainer.getVisibility());
        // After the clear only this one record exists, so after showHome redraws there is no
        // checkbox and the compare button, now without a count, is hidden.
        check("https://www.ozon.ru/product/x", "Один", 4, 10, "", 0);
        a.showHome();
        assertTrue(boxes(a.historyContainer).isEmpty());
        assertEquals(View.GONE, text(a.historyContainer, "⚖️ Сравнить").getVisibility());
    }

    @Test
    public void storageKeepsNewestUniqueAndCaps() {
        // These two URLs differ only in letter case and query, so they count as one entry; the
        // later call wins and keeps its own URL, and its blank title becomes "Товар OZON".
        HistoryHelper.addOrUpdate(ctx, "https://Ozon.ru/Item?ref=1", "Старое", "ozon", 4, 4, 0, 1, "", "", 0);
        HistoryHelper.addOrUpdate(ctx, "https://ozon.ru/item?ref=2", " ", "ozon", 4, 4, 0, 1, "", "", 0);
        // A blank URL is not stored at all.
        HistoryHelper.addOrUpdate(ctx, " ", "Пусто", "ozon", 4, 4, 0, 1, "", "", 0);
        List<JSONObject> h = HistoryHelper.list(ctx);
        assertEquals(1, h.size());
        assertEquals("https://ozon.ru/item?ref=2", h.get(0).optString("url"));
        assertEquals("Товар OZON", h.get(0).optString("title"));
        // 1 + 30 = 31 records exceed the cap of 25: newest first, T29 is at index 0 and T5 at
        // index 24, so T0–T4 and the ozon entry are dropped.
        for (int i = 0; i < 30; i++) check("https://wb.ru/" + i, "T" + i, 4, 0, "", 0);
        h = HistoryHelper.list(ctx);
        assertEquals(25, h.size());
        assertEquals("T29", h.get(0).optString("title"));
        assertEquals("T5", h.get(24).optString("title"));

        // 65 favourites are capped at 60, newest first. With null title and source, these wb.ru
        // entries still get the title "Товар WB", and a null category files each of them under
        // "Хочу купить".
        for (int i = 0; i < 65; i++) FavoritesHelper.addOrUpdate(ctx, "https://wb.ru/f" + i, null, null, null, 0, 4, 4, 0, "", "");
        List<JSONObject> f = FavoritesHelper.list(ctx);
        assertEquals(60, f.size());
        assertEquals("https://wb.ru/f64", f.get(0).optString("url"));
        assertEquals("Товар WB", f.get(0).optString("title"));
        assertEquals(60, FavoritesHelper.listByCategory(ctx, "Хочу купить").size());
        // Host case and the query are ignored, so this updates f10 in place: the count stays 60
        // and the entry moves to the "Подарки" category.
        FavoritesHelper.addOrUpdate(ctx, "https://WB.ru/f10?x=1", "Подарок", "wildberries", "Подарки", 500, 4, 4, 0, "", "");
        assertEquals(60, FavoritesHelper.list(ctx).size());
        assertEquals("Подарок", FavoritesHelper.listByCategory(ctx, "Подарки").get(0).optString("title"));
        assertEquals(60, FavoritesHelper.listByCategory(ctx, "Все").size());
        // The path case is ignored as well, so "F10" removes the entry that was stored from
        // "f10?x=1".
        FavoritesHelper.remove(ctx, "https://wb.ru/F10");
        assertFalse(FavoritesHelper.isFavorite(ctx, "https://wb.ru/f10?x=1"));
        assertEquals(59, FavoritesHelper.list(ctx).size());
    }

    @Test
    public void favoritesChipsFilterOpenAndRemove() {
        FavoritesHelper.addOrUpdate(ctx, "https://wb.ru/g", "Подарок", "wildberries", "Подарки", 500, 4, 4.25, 0, "", "");
        FavoritesHelper.addOrUpdate(ctx, "https://wb.ru/w", "Хотелка", "wildberries", null, 0, 4, 4, 0, "", "");
        MainActivity a = home();
        assertNotNull(text(a.historyContainer, "Хотелка"));
        // No history is seeded in this test, so the recent-checks heading is absent.
        assertNull(text(a.historyContainer, "🕘 Недавние проверки"));
        text(a.historyContainer, "Подарки").performClick();
        assertNull(text(a.historyContainer, "Хотелка"));
        // The line reads category · price ₽ · ★ followed by the seventh argument given to
        // addOrUpdate (4.25).
        assertNotNull(text(a.historyContainer, "Подарки · 500 ₽ · ★ 4.25"));
        text(a.historyContainer, "Проверено").performClick();
        assertNotNull(text(a.historyContainer, "В категории «Проверено» пока пусто"));
        text(a.historyContainer, "Все").performClick();
        ((View) text(a.historyContainer, "Подарок").getParent().getParent()).performClick();
        assertEquals("https://wb.ru/g", Shadows.shadowOf(a.webView).getLastLoadedUrl());
        a.showHome();
        // text() returns the first ✕ still on screen, so two clicks remove both favourites one
        // after the other.
        text(a.historyContainer, "✕").performClick();
        text(a.historyContainer, "✕").performClick();
        assertTrue(FavoritesHelper.list(ctx).isEmpty());
        assertEquals(View.GONE, a.historyContainer.getVisibility());
    }
}
