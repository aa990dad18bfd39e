/*
 * Drives the Energize screen under Robolectric against a StubServer that serves a temporary
 * folder, with Robolectric's shadow in place of the device's download manager. Each test starts
 * from open(), which points Config.API_URL[1] at the stub, grants the permissions and builds
 * MainActivity. Tests then tap a vital and check what follows: an Answers log entry and a
 * PlayActivity intent when both files exist, or a confirm dialog, two enqueued downloads and a
 * progress dialog when they don't. finish() does the device's part of one download, and waitFor()
 * polls the main looper for results that come back from network threads.
 */
package com.bradarex.china;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnergizeFragmentTest {

    /**
     * The served files live here; serve() fills the folder and JUnit deletes it after each test,
     * so every test starts with nothing to serve.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private FragmentActivity activity;
    private File filesDir;
    private ShadowDownloadManager downloads;

    @Before
    public void open() throws Exception {
        server = new StubServer(served.getRoot());
        // Set before the activity is built, so the screen's requests reach this test's server on
        // its free port.
        Config.API_URL[1] = server.url();
        // Granted before setup so the screen starts with hasPermissions true, as
        // launcherShowsTheFourVitals checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        filesDir = activity.getExternalFilesDir(null);
        // The shadow records enqueued requests without fetching them; finish() reads them back by
        // id.
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void launcherShowsTheFourVitals() {
        EnergizeFragment fragment = (EnergizeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment.hasPermissions);
        for (int id : new int[] { R.id.vital_chi, R.id.vital_beverage, R.id.vital_wine, R.id.vital_water }) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void tapWithBothFilesLogsAndPlaysThatVital() throws Exception {
        // Empty files are enough, since the test expects the tap to log and play without any
        // download.
        new File(filesDir, "China-Wine.mp4").createNewFile();
        new File(filesDir, "China-WineE.wav").createNewFile();
        activity.findViewById(R.id.vital_wine).performClick();

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        // The Answers class logs an event as its name followed by its attribute map, so one Type
        // attribute reads Feature Used {Type=Wine}; the last entry is the one from this tap.
        assertEquals("Feature Used {Type=Wine}", events.get(events.size() - 1).msg);
        // Wine is index 2 in the file arrays.
        assertPlays(2, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapWithFilesMissingDownloadsThePairThenPlays() throws Exception {
        serve();
        // An audio file under an older name is planted; the test expects it to be gone once the
        // download starts.
        File oldAudio = new File(filesDir, "ChinaVitalWaterE.wav");
        oldAudio.createNewFile();
        Dialog progress = startDownload(R.id.vital_water);
        assertFalse(oldAudio.exists());
        // Request 0 is the audio and request 1 the video, and the finish ids below follow this
        // order.
        assertEquals(new File(filesDir, "China-WaterE.wav").getPath(), shadowOf(downloads.getRequest(0)).getDestination().getPath());
        assertEquals(new File(filesDir, "China-Water.mp4").getPath(), shadowOf(downloads.getRequest(1)).getDestination().getPath());

        finish(0, DownloadManager.STATUS_SUCCESSFUL, true);
        // With only one of the two downloads done, the progress dialog stays up.
        assertTrue(progress.isShowing());
        finish(1, DownloadManager.STATUS_SUCCESSFUL, true);

        assertFalse(progress.isShowing());
        assertEquals("Downloads completed", shadowOf(latest()).getTitle());
        // Confirming the completion alert is what starts playback of Water, index 3.
        clickOk(latest());
        assertPlays(3, shadowOf(activity).getNextStartedActivity());
        for (String name : new String[] { "China-Water.mp4", "China-WaterE.wav" }) {
            assertArrayEquals(Files.readAllBytes(new File(served.getRoot(), name).toPath()),
                    Files.readAllBytes(new File(filesDir, name).toPath()));
        }
    }

    @Test
    public void downloadErrorsShowAnAlert() throws Exception {
        // The server lacks the files.
        activity.findViewById(R.id.vital_chi).performClick();
        confirmDownload();
        // The stub's answer arrives through the HTTP client's callback, so the alert is waited for
        // instead of being expected at once.
        waitFor(() -> "Download error".equals(String.valueOf(shadowOf(latest()).getMessage())));

        // The device reports a failed download.
        serve();
        Dialog progress = startDownload(R.id.vital_chi);
        // fetch is false, so nothing is written; only the FAILED status reaches the screen.
        finish(0, DownloadManager.STATUS_FAILED, false);
        // One failed download closes the progress dialog even though request 1 is still pending.
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("Download failed: "));
        // The progress dialog's polling thread ends once the other download is done.
        finish(1, DownloadManager.STATUS_SUCCESSFUL, false);
        // Waits, up to about ten seconds, until no thread is running code of a nested or anonymous
        // EnergizeFragment class.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(EnergizeFragment.class.getName() + "$")));

        // No server at the address.
        server.stop();
        activity.findViewById(R.id.vital_chi).performClick();
        confirmDownload();
        // With the port closed the post can't connect, and the screen is expected to report No
        // connection.
        waitFor(() -> String.valueOf(shadowOf(latest()).getMessage()).startsWith("No connection"));
    }

    @Test
    public void downloadsCompletedWhilePausedAreFoundOnResume() throws Exception {
        serve();
        Dialog progress = startDownload(R.id.vital_beverage);
        controller.pause();
        // These broadcasts arrive while the activity is paused and, as the assertion below shows,
        // leave the dialog open.
        finish(0, DownloadManager.STATUS_SUCCESSFUL, true);
        finish(1, DownloadManager.STATUS_SUCCESSFUL, true);
        assertTrue(progress.isShowing());

        // No further broadcast is sent, so resuming must find both finished requests without one.
        controller.resume();
        assertFalse(progress.isShowing());
        assertEquals("Downloads completed", shadowOf(latest()).getTitle());
    }

    @Test
    public void playActivityPlaysTheVitalsVideoWithItsAudio() {
        Uri audio = Uri.fromFile(new File(filesDir, "China-BeverageE.wav"));
        // Registers the Beverage audio with the shadow player as media 1000 ms long with no
        // preparation delay, so the player that PlayActivity creates has media to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // PlayActivity keeps its player in a private field, so each created player is collected
        // here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Intent intent = new Intent(activity, PlayActivity.class).putExtra("videofile", 1).putExtra("audiofile", 1);
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        ShadowVideoView video = shadowOf((VideoView) play.get().findViewById(R.id.video));
        assertEquals(new File(filesDir, "China-Beverage.mp4").getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // Pausing must release the player, which the shadow reports as END.
        play.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * Writes a short, distinct body for each of the four vitals' files so the copies can be
     * compared; newFile fails on a name that already exists, so this runs at most once per test.
     */
    private void serve() throws Exception {
        for (int i = 0; i < 4; i++) {
            Files.write(served.newFile(EnergizeFragment.videoFiles[i]).toPath(), ("video " + i).getBytes());
            Files.write(served.newFile(EnergizeFragment.audioFiles[i]).toPath(), ("audio " + i).getBytes());
        }
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirmDownload() {
        assertEquals("Download required", shadowOf(latest()).getTitle());
        clickOk(latest());
    }

    /**
     * Shared with PermissionTest; idling the main looper runs whatever the button's handler
     * posted.
     */
    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a vital whose files are missing, confirms, and returns the progress dialog. */
    private Dialog startDownload(int button) throws Exception {
        // Counted first because earlier downloads in the same test leave their requests in place.
        int enqueued = downloads.getRequestCount();
        activity.findViewById(button).performClick();
        confirmDownload();
        // One tap enqueues two requests, audio and video, once the server has answered.
        waitFor(() -> downloads.getRequestCount() == enqueued + 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Picks the shown dialog that holds a progress1 view.
            if (dialog.isShowing() && dialog.findViewById(R.id.progress1) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no progress dialog");
    }

    /** Does the device's part for one download: fetch, status, completion broadcast. */
    private void finish(long id, int status, boolean fetch) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        if (fetch) {
            // Copies the served URL into the request's destination, as the device would.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        request.setStatus(status);
        // The id extra tells the screen which of its two requests has completed.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, idling the main looper every round so work posted
        // from other threads runs; a condition that is still false then fails the assertion below.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Checks that the intent targets PlayActivity and that both extras equal index; the default of
     * -1 makes a missing extra fail.
     */
    private static void assertPlays(int index, Intent intent) {
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("videofile", -1));
        assertEquals(index, intent.getIntExtra("audiofile", -1));
    }
}
