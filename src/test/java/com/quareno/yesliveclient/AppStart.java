package com.quareno.yesliveclient;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * The start: runs the program under Robolectric, its host here. It starts the server stand-in, points
 * the app's URL settings at it, launches the launcher activity, lets the app's own code take it on, and
 * saves a PNG of each screen it reaches under target/screens/.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server;
        try {
            // The default port is tried first. When it is taken, port 0 lets the system pick a
            // free one.
            server = StubServer.start(StubServer.DEFAULT_PORT);
        } catch (java.io.IOException busy) {
            server = StubServer.start(0);
        }
        StubSettings.pointAt(server);
        try {
            Activity launcher = Robolectric.buildActivity(PermisssionRequestActivity.class).setup().get();
            save(launcher.getWindow().getDecorView(), "1-launcher");
            Activity login = AppRun.next();
            save(login.getWindow().getDecorView(), "2-login");
            // A login dialog is saved only when one is showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), "3-login-dialog");
            }
        } finally {
            // The server stops even when a step fails, so its port is freed.
            server.stop();
        }
    }

    static void save(View view, String name) throws Exception {
        // Waits for layout, since createBitmap throws on a zero width.
        AppRun.until(() -> view.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/screens");
        // Creates the directory if it is missing; an existing one is left as it is.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
