package xyz.garritro.rentgen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the stand-in server first, then the launcher activity under Robolectric, started
 * the way a launcher starts it; prints the texts on its screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
public class StartApp {

    public static void main(String[] args) throws Exception {
        System.out.println("Stub server: " + TestStub.base());
        // Outside exec:java's thread group, so the app's own idle worker pools don't hold the command open.
        ThreadGroup outside = new ThreadGroup(Thread.currentThread().getThreadGroup().getParent(), "app");
        Thread t = new Thread(outside, () -> JUnitCore.runClasses(StartApp.class).getFailures()
                .forEach(f -> System.out.println(f.getTrace())));
        t.setDaemon(true);
        t.start();
        t.join();
        TestStub.stop(); // exec:java waits for every thread it started
        // Robolectric clears its temp folders at JVM exit, after exec:java has closed this class loader.
        Class.forName("org.robolectric.util.TempDirectory$1");

    }

    @Test
    public void start() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(ctx, found.get(0).activityInfo.name);
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        Intent next = launch;
        Activity activity = null;
        while (next != null) { // the screen the app moves on to (sign-in when no session is stored)
            started.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup());
            activity = started.get(started.size() - 1).get();
            TestStub.settle();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream f = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        for (ActivityController<? extends Activity> c : started) c.pause().stop().destroy();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
