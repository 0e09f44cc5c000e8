/*
 * Each hand-off is followed by looping while the current activity is finishing, so a first start
 * with no settings lands on setup. NATIVE graphics mode is used so that drawing into the Canvas
 * produces real pixels in the PNG.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, where Robolectric is the device (not a test; see README):
 * starts the launcher activity, or the activity that takes the link given as -Dlink, follows the
 * activities it hands on to, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        String link = System.getProperty("link");
        Intent intent = link == null ? UserStarts.context().getPackageManager()
                .getLaunchIntentForPackage(UserStarts.context().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityController<? extends Activity> controller = UserStarts.start(intent);
        // The loop stops at the first activity that is not finishing. next fails the run if a
        // finishing activity started nothing.
        while (controller.get().isFinishing()) {
            controller = UserStarts.next(controller.get());
        }
        // visible() attaches and lays out the window so the decor view has a size. createBitmap
        // throws for a width or height of zero.
        controller.visible();
        // Three seconds of simulated time let delayed work run before capture, such as the note's
        // per-second update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = controller.get().getWindow().getDecorView();
        System.out.println("== " + controller.get().getClass().getSimpleName());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target folder is missing,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    private static void print(View view) {
        // Views that are not shown are skipped together with all their children.
        if (!view.isShown()) return;
        // An input is printed as its hint and text, then the method returns so its inner EditText
        // is not printed a second time.
        if (view instanceof TextInputLayout) {
            System.out.println(((TextInputLayout) view).getHint() + ": "
                    + ((TextInputLayout) view).getEditText().getText());
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
