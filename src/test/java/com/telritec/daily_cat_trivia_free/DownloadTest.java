/*
 * Drives DownloadService end to end against a local PictureServer. Each test starts the main
 * activity to schedule the daily alarm, hands that alarm's saved intent to the service, and idles
 * every looper until the work finishes. JVM proxy properties send the app's HTTP requests to the
 * server, whose request log shows what was fetched. The tests cover a successful download with its
 * notification and the next start, a failed first attempt with its retry, and turned-off
 * preferences.
 */
package com.telritec.daily_cat_trivia_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import pictureserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final int day = DownloadService.todayJulianDay();
    /**
     * base is the server path of today's files: today's Julian day modulo the number of trivia
     * entries, under /DailyCatTrivia/.
     */
    private final String base = "/DailyCatTrivia/"
            + day % app.getResources().getStringArray(R.array.trivia_array).length;
    private PictureServer server;

    @Before
    public void startServer() throws Exception {
        // The server maps URL paths onto this root, so the DailyCatTrivia folder must exist before
        // serve writes files into it.
        new File(folder.getRoot(), "DailyCatTrivia").mkdir();
        server = new PictureServer(folder.getRoot());
        // With the JVM's HTTP proxy pointed at the loopback server, the app's requests to the
        // picture host reach it instead; stopServer clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Writes the bytes at a server path relative to the temporary root and returns them for
     * comparison with what the app saved.
     */
    private byte[] serve(String name, byte[] bytes) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    private Intent dailyAlarmIntent() {
        // Starting the activity schedules the daily alarm, and its PendingIntent holds the intent
        // that DownloadService receives.
        Robolectric.buildActivity(DailyCatTriviaActivityFree.class).setup();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    private void fire(Intent intent) {
        // startCommand delivers the intent with start id 1; idling every looper, not only the main
        // one, lets work posted to other loopers finish before the assertions.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void downloadsNotifiesAndTheNextStartShowsTheNewDay() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only the upper-case name is served, so the HEAD for .jpg gets 404, and the expected
        // request log shows the app then fetching .JPG with GET.
        byte[] jpg = serve(base + ".JPG", jpeg.toByteArray());
        byte[] txt = serve(base + ".txt", "<i>Downloaded</i> info".getBytes("UTF-8"));
        // Sound and light turned on set the notification defaults that are checked below.
        prefs.edit().putBoolean("notifications_sound_preference", true)
                .putBoolean("notifications_light_preference", true).commit();

        fire(dailyAlarmIntent());

        // Exactly these four requests in this order: there is no HEAD for .JPG, and the text file
        // is checked with HEAD before its GET.
        assertEquals(Arrays.asList("HEAD " + base + ".jpg", "GET " + base + ".JPG",
                "HEAD " + base + ".txt", "GET " + base + ".txt"), server.requests);
        // Downloads are saved under the fixed names cat.jpg and about.txt in the app's external
        // files folder, byte for byte as served.
        assertArrayEquals(jpg, FileStore.readBytes(new File(app.getExternalFilesDir(null), "cat.jpg")));
        assertArrayEquals(txt, FileStore.readBytes(new File(app.getExternalFilesDir(null), "about.txt")));
        // The notification id is the resource id of the new_trivia_ready string.
        Notification notification = shadowOf(notifications).getNotification(R.string.new_trivia_ready);
        assertEquals(app.getString(R.string.alert_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.alert_text), shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Only the two enabled defaults are set; vibrate is not included.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
        // daynumber records the day that was downloaded, which the next start of the activity then
        // shows.
        assertEquals(day, prefs.getInt("daynumber", -1));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DailyCatTriviaActivityFree.class.getName(), tap.getComponent().getClassName());
        DailyCatTriviaActivityFree activity = Robolectric.buildActivity(
                DailyCatTriviaActivityFree.class, tap).setup().get();
        // Opening the activity from the notification tap removes the notification.
        assertEquals(0, shadowOf(notifications).size());
        ImageView image = activity.findViewById(R.id.imageView1);
        // Width 40 proves that the downloaded picture is shown, not a bundled one.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shadowOf(activity).clickMenuItem(R.id.pic_info);
        // The HTML in about.txt is rendered, so the dialog's plain text has no italic tags.
        assertEquals("Downloaded info",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFailedDownloadIsRetriedOnceHalfAnHourLater() {
        // No files are served here, so each request gets 404 and the download fails.
        fire(dailyAlarmIntent());
        assertEquals(0, shadowOf(notifications).size());
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // Exactly one alarm remains, due 30 minutes (1,800,000 ms) after the current elapsed
        // realtime; the sum matches exactly because Robolectric's clock only moves when a test
        // advances it.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000, alarms.get(0).triggerAtTime);
        Intent retry = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertTrue(retry.getBooleanExtra("IS_RETRY", false));

        fire(retry);
        // With still nothing served, the retry nevertheless posts the notification and records the
        // day.
        assertNotNull(shadowOf(notifications).getNotification(R.string.new_trivia_ready));
        assertEquals(day, prefs.getInt("daynumber", -1));
    }

    @Test
    public void turnedOffPreferencesFetchAndNotifyNothing() throws Exception {
        serve(base + ".jpg", new byte[] {1});
        serve(base + ".txt", new byte[] {2});
        // With downloads and notifications both off, the service makes no request even though both
        // files are available.
        prefs.edit().putBoolean("download_pics_preference", false)
                .putBoolean("notifications_preference", false).commit();
        fire(dailyAlarmIntent());
        assertEquals(0, server.requests.size());
        assertEquals(0, shadowOf(notifications).size());
    }
}
