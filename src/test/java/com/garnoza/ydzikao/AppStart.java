/*
 * Launches MainActivity under Robolectric against the Backend that ServerTestCase starts, and
 * saves a PNG of the first screen to target/start-screen.png. The start test sets up the activity
 * and lets the main looper run once. It then draws the activity's window onto one 1080×1920
 * bitmap, draws the latest dialog's window on top if that dialog is showing, and compresses the
 * bitmap to the file.
 */
package com.garnoza.ydzikao;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garnoza.ydzikao.business.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the server stand-in, launches the app from
 * BaseApplication and MainActivity against it and writes what the first screen shows to
 * target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // await idles the main looper before it checks the condition, so an always-true condition
        // just lets already posted work run once.
        await(() -> true);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), canvas);
        }
        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Server stand-in at " + server.url() + "; first screen written to " + out.getAbsolutePath());
    }

    /**
     * Forces an exact measure and layout at the canvas size (1080×1920 here), so the window and
     * any dialog are drawn over the same full area.
     */
    private static void draw(View view, Canvas canvas) {
        view.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        view.draw(canvas);
    }
}
