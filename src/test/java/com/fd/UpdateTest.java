/*
 * Tests the update flow that LoginActivity starts when the test server reports apk version 1.5. It
 * covers the offer dialog, the DownloadManager request made on accepting, and the handling of the
 * download-complete broadcast. The request id is read back from the download_id preference, which
 * links the accepted offer to the later broadcast. Install goes ahead only when the downloaded
 * archive carries the same signature as the installed app: an ACTION_VIEW intent through the file
 * provider starts and the process is killed. Otherwise an error toast shows and nothing starts.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Process;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    /** Waits for the server checks and the update dialog that offers version 1.5, and taps one of its buttons. */
    private static void answerOffer(int button) {
        // The pending tasks run and the dialog is waited for before its message is checked, since
        // the offer appears only after the server has answered.
        finishTasks();
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        assertEquals("Version 1.5 is available. Update now?", dialogMessage());
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        settle();
    }

    /**
     * Robolectric's shadow of the download service, from which request counts and queued requests
     * are read.
     */
    private static ShadowDownloadManager downloads(LoginActivity login) {
        return shadowOf((DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void offersUpdateAndDownloadsIt() {
        server.apkVersion = "1.5";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Declining closes the dialog and queues no download.
        answerOffer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());
        assertEquals(0, downloads(login).getRequestCount());

        // Typing a server name leads to the offer again; accepting it this time queues a download.
        type(login, R.id.tie_server, "FD");
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        // The default of -1 comes back only if no download id was saved.
        long id = PreferenceManager.getDefaultSharedPreferences(login).getLong("download_id", -1);
        DownloadManager.Request request = downloads(login).getRequest(id);
        // The apk is fetched from the local test server's address and saved in the Downloads
        // folder as fd_ plus the version, here fd_1.5.apk.
        assertEquals("https://127.0.0.1:8765/apk/fd.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/fd_1.5.apk"));
    }

    @Test
    public void finishedDownloadIsCheckedOnceAfterTurningAndLeavingTheScreen() {
        server.apkVersion = "1.5";
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        // Recreating the activity and then cycling it through pause, stop, start and resume runs
        // its setup more than once; the asserts below show the completion is still handled only
        // once.
        screen.recreate();
        screen.pause().stop().start().resume();
        settle();
        // Counted before the broadcast, so only the toasts that the broadcast causes are measured.
        int toasts = ShadowToast.shownToastCount();
        long id = PreferenceManager.getDefaultSharedPreferences(screen.get()).getLong("download_id", -1);
        // The title is set to the expected file name as DownloadManager would set it, but no file
        // is written, so the check fails.
        downloads(screen.get()).getRequest(id).setTitle("fd_1.5.apk");
        screen.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        // No file arrived, so the check refuses it, once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.get().getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installsOnlyAnApkSignedLikeTheApp() throws Exception {
        // As on a device, the public Downloads folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        server.apkVersion = "1.5";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        long id = PreferenceManager.getDefaultSharedPreferences(login).getLong("download_id", -1);
        // DownloadManager's part: the file arrives under its name, which becomes the download's title.
        DownloadManager.Request request = downloads(login).getRequest(id);
        File apk = new File(shadowOf(request).getDestination().getPath());
        // The two bytes only make the file exist; its package info comes from the shadow package
        // manager set below, not from this content.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        request.setTitle(apk.getName());
        // The package manager's part: the app is signed "a1", the downloaded archive "b2".
        shadowOf(login.getPackageManager()).getInternalMutablePackageInfo("com.fd").signatures = new Signature[] {new Signature("a1")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.fd";
        archive.signatures = new Signature[] {new Signature("b2")};
        shadowOf(login.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        // With mismatched signatures, the check shows the error toast, starts nothing and leaves
        // the process alive.
        login.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        assertEquals(login.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Registering the archive again with the app's own signature, a1, lets the same broadcast
        // pass the check.
        archive.signatures = new Signature[] {new Signature("a1")};
        shadowOf(login.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        login.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        // The installer is opened with a content URI under the com.fd.fileprovider authority and
        // the package-archive type, not a file path, and the process is killed.
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.fd.fileprovider/download/fd_1.5.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
