/*
 * Walks a chain of at most eight activity starts. launch() keeps one foreground controller and
 * moves each new screen through the pause/stop order, while nextOwnStart feeds it the next in-app
 * intent. show and printTexts walk the decor view tree once for each screen that stays up,
 * printing the shown text and writing a PNG numbered by step.
 */
package com.pridator.drinkwaterreminder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start command, not a test (surefire's default patterns skip it): {@code mvn -q test -Dtest=LaunchApp}.
 * Does what the system does on a tap on the launcher icon: starts the manifest's launcher activity,
 * lets the main thread run, and brings up each activity of the app that it starts, in turn. For
 * every screen it prints the texts shown and saves a picture of the window under
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // frames come as the clock moves, as on a device (the main screen's waves never stop)
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launcher entry in the manifest there is nothing to start, so it fails loudly
        // instead of skipping the loop.
        if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        ActivityController<? extends Activity> top = null;
        // n counts screens and names the pictures; the cap of eight ends a chain of screens that
        // keep starting each other.
        for (int n = 1; intent != null && n <= 8; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // as Android does: the old screen pauses, the new one comes up, then the old one stops
            if (top != null) top.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // let the screen's own timers and animations run for a moment, a frame at a time
            for (int t = 0; t < 2000; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // A screen that finished during setup or within its first two seconds is torn down and
            // the previous screen resumed, so top keeps pointing at the screen in front.
            if (controller.get().isFinishing()) {
                System.out.println("== " + cls.getSimpleName() + " (closed at once)");
                controller.pause().stop().destroy();
                if (top != null) top.resume();
            } else {
                if (top != null) top.stop();
                top = controller;
                show(n, controller.get());
            }
            // The next intent is pulled after both branches, so a screen that closed at once can
            // still hand on the activity it started.
            intent = nextOwnStart(app);
        }
    }

    /** The next activity the app asked the system to start, among its own. */
    private static Intent nextOwnStart(Application app) {
        Intent next;
        // Starts with no component or from another package are printed and skipped until one of
        // the app's own comes up or the queue runs empty.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
            System.out.println("   (starts " + next + ": outside the app, not run here)");
        }
        return null;
    }

    private static void show(int n, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, n + "-" + name + ".png");
        // The bitmap takes the laid-out decor view's size. If layout had not run, a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole and only visible text prints.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
