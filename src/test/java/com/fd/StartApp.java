package com.fd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher does, under Robolectric, with the stand-in operator server: the manifest's MAIN/LAUNCHER activity, then the screen it
 * hands on to. Prints that screen's name and writes its picture to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server must be running before the app makes its first request.
        com.fd.stub.OperatorServer.start();
        // The user has granted what LoginActivity asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first MAIN/LAUNCHER activity of this package. get(0) throws if the manifest
        // declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // An explicit component, so the activity receives the same intent a launcher would give
        // it.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        Intent next = null;
        // Polls every 100 ms, with no limit, until the splash starts its next screen.
        while (next == null) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // 30 × 100 ms = 3 s of draining the main looper, so the screen's posted work has shown
        // before the picture is taken.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // A field that carries a message (setError) shows it in a popup while it has the focus, as when the user taps it.
        for (View field : screen.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            if (field instanceof TextView && ((TextView) field).getError() != null) {
                field.requestFocus();
                System.out.println("Field " + screen.getResources().getResourceEntryName(field.getId()) + " says: " + ((TextView) field).getError());
                // Only the first field with a message takes the focus, so at most one popup shows.
                break;
            }
        }
        // Lets the focus change open the popup before anything is drawn.
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        // The bitmap has the size of the screen's decor view. A popup lying partly outside it is
        // clipped.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Every window of the app, in order: the screen, then its popups at their places.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View window = WindowManagerGlobal.getInstance().getRootView(name);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // save/restore keeps one window's offset from carrying over to the next window.
            canvas.save();
            // The screen itself draws at the origin. Popups draw at their window x/y.
            if (window != root) {
                canvas.translate(params.x, params.y);
            }
            window.draw(canvas);
            canvas.restore();
        }
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), picture: target/screen.png");
    }
}
