/*
 * Exercises the main activity's options menu with day 2461390 saved before each start: sharing as
 * text or as a picture, the preferences screen, set as wallpaper, picture info, about, and
 * re-creation after a turn. tap clicks an item and idles the main looper, so any dialog the item
 * opens is the latest one. sharedIntent then presses a dialog button and unwraps the chooser to
 * reach the send intent.
 */
package com.telritec.daily_cat_trivia_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class MenuTest {
    /**
     * A fixed day keeps the trivia and picture info stable; 2461390 % 7 is 1.
     */
    private static final int DAY = 2461390;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DailyCatTriviaActivityFree> controller;
    private DailyCatTriviaActivityFree activity;

    @Before
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("daynumber", DAY).commit();
        controller = Robolectric.buildActivity(DailyCatTriviaActivityFree.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the latest dialog, which comes from an earlier tap if this item opens none.
     */
    private AlertDialog tap(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent sharedIntent(int button) {
        // The positive button shares the text and the negative button shares the picture, as the
        // assertions below show.
        tap(R.id.share).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    private String picInfo(int day) {
        // Picture info is indexed by the day modulo 7, like the bundled pictures; Html.fromHtml
        // drops the markup so the text can be compared with the dialog's plain message.
        return Html.fromHtml(app.getResources().getStringArray(R.array.pic_info)[day % 7]).toString();
    }

    @Test
    public void shareSendsTheTriviaOrThePicture() throws Exception {
        Intent trivia = sharedIntent(DialogInterface.BUTTON_POSITIVE);
        assertEquals("text/plain", trivia.getType());
        assertEquals(app.getString(R.string.share_subject), trivia.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(((TextView) activity.findViewById(R.id.textView1)).getText().toString(),
                trivia.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Intent picture = sharedIntent(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("image/jpeg", picture.getType());
        // The picture is written to tmp.jpg in the external files folder and shared as a file URI;
        // decoding the bytes proves that it is a readable image.
        File tmp = new File(app.getExternalFilesDir(null), "tmp.jpg");
        assertEquals(Uri.fromFile(tmp), picture.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = FileStore.readBytes(tmp);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    @Test
    public void preferencesStoreATickedCheckBox() {
        tap(R.id.preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The preferences activity is built from the intent that the menu item started.
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        String[] keys = {"download_pics_preference", "notifications_preference",
                "notifications_sound_preference", "notifications_vibrate_preference",
                "notifications_light_preference"};
        for (String key : keys) {
            assertTrue(preferences.findPreference(key) instanceof CheckBoxPreference);
        }
        // Clicking list row 2 stores true under notifications_sound_preference, so that row is the
        // sound checkbox.
        preferences.getListView().performItemClick(null, 2, 2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("notifications_sound_preference", false));
    }

    @Test
    public void setAsWallpaperScalesThePictureToTheWallpaperSize() {
        // A paused executor holds the AsyncTask's background work until runAll, and idling the
        // main looper afterwards delivers its result and the toast.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        tap(R.id.set_as_wallpaper);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(1080, wallpaper.getWidth());
        // The width matches the 1080 desired width, and the height of 810 is three quarters of it.
        assertEquals(810, wallpaper.getHeight());
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picInfoShowsTheDaysInfo() throws Exception {
        assertEquals(picInfo(DAY), shadowOf(tap(R.id.pic_info)).getMessage().toString());

        // a downloaded picture whose info file is missing
        Files.write(new File(app.getExternalFilesDir(null), "cat.jpg").toPath(), new byte[] {1});
        // A new activity finds cat.jpg without about.txt and still shows the day's bundled info.
        activity = Robolectric.buildActivity(DailyCatTriviaActivityFree.class).setup().get();
        assertEquals(picInfo(DAY), shadowOf(tap(R.id.pic_info)).getMessage().toString());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        ShadowAlertDialog about = shadowOf(tap(R.id.about));
        assertEquals(app.getString(R.string.about), about.getTitle().toString());
        // The message must contain the app name followed by " v. 1.0".
        assertTrue(about.getMessage().toString().contains(app.getString(R.string.app_name) + " v. 1.0"));
    }

    @Test
    public void turningTheDeviceKeepsTheDayPictureAndInfo() {
        // The saved day is changed before recreate, so the checks show that the new instance keeps
        // the day it was showing, not the newly saved one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("daynumber", DAY + 1).commit();
        activity = controller.recreate().get();
        String[] trivia = app.getResources().getStringArray(R.array.trivia_array);
        assertEquals(trivia[DAY % trivia.length],
                ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals(picInfo(DAY), shadowOf(tap(R.id.pic_info)).getMessage().toString());
    }
}
