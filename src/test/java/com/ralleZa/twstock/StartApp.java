/*
 * Runs as a single Robolectric test with native graphics, so drawing the decor view produces real
 * pixels. The screen property chooses between mainvc2 on the tablet configuration and mainvc on
 * the phone one. After up to 30 s for the app's dbtask to finish, it prints and draws the activity
 * and then each dialog still showing, and the finally block stops the server whatever happens.
 */
package com.ralleZa.twstock;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -Pstart test; -Dscreen=tablet for a tablet): starts the
 * stand-in server, launches openVC on Robolectric as a phone or tablet, waits for the background
 * refresh, prints the texts of the screen it lands on (dialogs included) and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Any value of the screen property other than tablet, including none, gives the phone.
        boolean tablet = "tablet".equals(System.getProperty("screen"));
        RuntimeEnvironment.setQualifiers(tablet ? "w1280dp-h800dp-xlarge-land" : "w360dp-h640dp-normal-port");
        AppRun.startServer();
        try {
            Activity screen = tablet ? AppRun.launch(mainvc2.class) : AppRun.launch(mainvc.class);
            final ApplicationBanner app = (ApplicationBanner) screen.getApplication();
            AppRun.waitFor("the background refresh", 30000, () -> app.dbtask != null
                    && app.dbtask.getStatus() == android.os.AsyncTask.Status.FINISHED);
            View root = screen.getWindow().getDecorView();
            System.out.println("== " + screen.getClass().getSimpleName());
            for (String text : AppRun.texts(root)) {
                System.out.println(text);
            }
            // The bitmap takes the decor view's laid-out size, and every dialog is drawn onto this
            // same canvas.
            Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(png);
            root.draw(canvas);
            // Each dialog is centred over the activity: a 360-wide root under a 300-wide dialog
            // gives an x offset of 30.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs may also list dialogs that were dismissed; only those still
                // showing are printed and drawn.
                if (!dialog.isShowing()) {
                    continue;
                }
                View d = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                for (String text : AppRun.texts(d)) {
                    System.out.println(text);
                }
                // save and restore keep one dialog's translation from adding to the next one's.
                canvas.save();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
            // The file name carries the form factor, so phone and tablet runs write separate files
            // under target.
            File out = new File("target", "start-" + (tablet ? "tablet" : "phone") + ".png");
            try (FileOutputStream f = new FileOutputStream(out)) {
                // The quality argument has no effect for PNG, which is lossless.
                png.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("== screen written to " + out.getAbsolutePath());
        } finally {
            AppRun.stopServer();
        }
    }
}
