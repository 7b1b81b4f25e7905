/*
 * Main screen that shows one cat picture and one trivia line chosen by the current day number,
 * with sharing, wallpaper, picture info, preferences and about reached from the options menu.
 * onCreate clears notifications and makes sure the daily download alarm exists. It then fills
 * imageBytes, dayNumber and aboutText, either from the saved instance state or from the files and
 * day number that DownloadService leaves behind. Those three fields are the shared state:
 * loadCatBitmap prefers the downloaded bytes and falls back to a bundled drawable, and the same
 * dayNumber indexes pictures, fallback picture info and trivia text.
 */
package com.telritec.daily_cat_trivia_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DailyCatTriviaActivityFree extends Activity {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both methods must use
     * the same keys.
     */
    private static String PIC_INFO_KEY = "PicInfo";
    private static String BITMAP_KEY = "Bitmap";
    private static String DAY_NUM_KEY = "DayNum";
    /**
     * Either the day saved by DownloadService or today's Julian day; each picture, info and trivia
     * index takes it modulo an array length, so only the remainder matters.
     */
    private int dayNumber = 0;

    /**
     * Bytes of the downloaded cat.jpg, or null when none is cached, in which case loadCatBitmap
     * decodes a bundled drawable instead.
     */
    private byte[] imageBytes;
    /**
     * HTML for the picture info dialog, taken from the downloaded about.txt or from the bundled
     * pic_info array.
     */
    private String aboutText;

    @SuppressWarnings("deprecation")
    private static Spanned toSpanned(String html) {
        // API 24 and later use the overload that takes a mode flag; older releases only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Clears the app's posted notifications, including DownloadService's new-trivia notice, once
     * this screen opens.
     */
    private void cancelNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void scheduleAlarm() {
        if (!AlarmScheduler.isAlarmScheduled(this)) {
            AlarmScheduler.scheduleDaily(this);
        }
    }

    /**
     * A cached cat.jpg is paired with about.txt, or with the bundled info for the day when
     * about.txt is missing. On any IOException imageBytes is reset to null, so that picture and
     * info both fall back to the bundled ones.
     */
    private void loadCachedContent() {
        String[] picInfoList = getResources().getStringArray(R.array.pic_info);
        dayNumber = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt("daynumber", -1);
        // -1 means DownloadService has not saved a day yet, as before the first alarm has fired;
        // today's date is used instead.
        if (dayNumber == -1) {
            dayNumber = DownloadService.todayJulianDay();
        }
        File imageFile = new File(getExternalFilesDir(null), "cat.jpg");
        if (imageFile.exists()) {
            try {
                imageBytes = FileStore.readBytes(imageFile);
                File aboutFile = new File(getExternalFilesDir(null), "about.txt");
                if (aboutFile.exists()) {
                    aboutText = FileStore.readText(aboutFile);
                } else {
                    // Modulo 7, the same count as the bundled drawables in currentCatImageRes, so
                    // the fallback info uses the same index as the fallback picture.
                    aboutText = picInfoList[dayNumber % 7];
                }
            } catch (IOException e) {
                imageBytes = null;
                aboutText = picInfoList[dayNumber % 7];
            }
        } else {
            imageBytes = null;
            aboutText = picInfoList[dayNumber % 7];
        }
    }

    private int currentCatImageRes() {
        int [] picIDs ={
                R.drawable.cat_1,
                R.drawable.cat_2,
                R.drawable.cat_3,
                R.drawable.cat_4,
                R.drawable.cat_5,
                R.drawable.cat_6,
                R.drawable.cat_7};
        // e.g. day 2458000 % 7 = 6, which selects cat_7.
        int imageNumber = dayNumber % picIDs.length;
        return picIDs[imageNumber];
    }

    private void showTriviaText() {
        String [] texts = getResources().getStringArray(R.array.trivia_array);
        // DownloadService downloads the file numbered with this same remainder, so the downloaded
        // picture matches the trivia text shown.
        int textNumber = dayNumber % texts.length;
        TextView textView = findViewById(R.id.textView1);
        String trivia = texts[textNumber];
        textView.setText(trivia);
        // Longer trivia gets a smaller size from TextSizer, from 25 for short lines down to 19 for
        // the longest.
        textView.setTextSize(TextSizer.textSizeFor(trivia.length()));
    }

    /**
     * The positive button shares the trivia text and the negative button shares the picture.
     */
    private void showShareDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share)
                .setPositiveButton(R.string.share_chooser_option_trivia,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                shareTrivia();
                            }
                        })
                .setNegativeButton(R.string.share_chooser_option_pic,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sharePicture();
                            }
                        })
                .show();
    }

    private void shareTrivia() {
        // Shares the text as it is displayed, taken from the view instead of the resource array.
        CharSequence trivia = ((TextView) findViewById(R.id.textView1)).getText();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, trivia);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_trivia_title)));
    }

    private void sharePicture() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        File imageFile = new File(getExternalFilesDir(null), "cat.jpg");
        // With no downloaded image, the bundled drawable is encoded as a quality-100 JPEG into
        // tmp.jpg so that a file exists to attach; if writing fails, the share is dropped without
        // any message.
        if (!imageFile.exists()) {
            Bitmap bitmap = loadCatBitmap();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            imageFile = new File(getExternalFilesDir(null), "tmp.jpg");
            try {
                //noinspection ResultOfMethodCallIgnored
                imageFile.createNewFile();
                FileOutputStream fo = new FileOutputStream(imageFile);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }
            } catch (IOException ignored) {
                return;
            }
        }
        // The stream points at cat.jpg when it exists, otherwise at the tmp.jpg just written.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        startActivity(Intent.createChooser(intent, getString(R.string.share_pic_title)));

    }

    private void showAboutDialog() {
        String message = "<h4>" + getAppVersionTitle() + "</h4><br>" +
                " &#169; 2017 <a href=\"http://www.sample-studio.example\">Sample Studio</a>" +
                "<br><a href=\"http://www.sample-studio.example/privacy-policy\">privacy policy</a>";
        // show() comes before findViewById because the dialog's message view exists only after it
        // is shown; the view is then centred and given LinkMovementMethod so that its links
        // respond to taps.
        TextView messageText = new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(toSpanned(message))
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .show()
                .findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showCatImage() {
        ImageView imageView = findViewById(R.id.imageView1);
        Bitmap bitmap = loadCatBitmap();
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes a new Bitmap on every call, so recycling the copy used for the wallpaper does not
     * affect the one on screen.
     */
    private Bitmap loadCatBitmap() {
        Bitmap bitmap;
        if (imageBytes != null){
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } else {
            int imageID = currentCatImageRes();
            bitmap = BitmapFactory.decodeResource(getResources(), imageID);
        }
        return bitmap;
    }

    private void setAsWallpaper() {
        // The decode, scale and setBitmap work runs off the main thread in WallpaperTask.
        new WallpaperTask().execute("");
    }

    private class WallpaperTask extends AsyncTask<String, Void, Boolean>{

        protected Boolean setWallpaper(String... params) {
            Context context = getApplicationContext();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Bitmap bitmap = loadCatBitmap();
            try{
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Takes the smaller of the two ratios so the picture keeps its aspect ratio; e.g.
                // 800x600 against a desired 1440x1280 gives min(1.8, 2.13) = 1.8, which makes
                // 1440x1080.
                double scale = Math.min(
                        wallpaperManager.getDesiredMinimumWidth() / (double)width,
                        wallpaperManager.getDesiredMinimumHeight() / (double)height);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap, (int)(width * scale),  (int)(height * scale), true);
                // The full-size original is recycled once the scaled copy exists, to free its
                // memory before the wallpaper is set.
                bitmap.recycle();
                wallpaperManager.setBitmap(scaledBitmap);
                return true;
            } catch (IOException e){
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... params){
            return setWallpaper(params);
        }

        protected void showWallpaperResult(Boolean success){
            Toast.makeText(getApplicationContext(), success ?
                    getText(R.string.wallpaper_set) :
                    getText(R.string.error_setting_wallpaper),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean success){
            showWallpaperResult(success);
        }
    }

    private void showPicInfoDialog() {
        // Links in the downloaded or bundled info become tappable through the movement method set
        // after show(); as in the about dialog, the message view exists only once shown.
        Spanned picInfoSpanned = Html.fromHtml(aboutText);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pic_info_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.dialog_action_dismiss, null)
                .setMessage(picInfoSpanned)
                .create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message))
            .setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * If the package lookup fails, the title stays as the bare app name without a version.
     */
    private String getAppVersionTitle() {
        String title = getString(R.string.app_name);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            title += " v. " + version;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelNotifications();

        // if an alarm is not pending then set one.
        // If it is pending then do not schedule another.
        scheduleAlarm();

        // The layout must be set before showCatImage and showTriviaText look up their views.
        setContentView(R.layout.main);

        // A non-null bundle means the activity is being recreated, for example after rotation. The
        // saved fields are reused, so the same day stays on screen even if DownloadService has
        // saved a newer day since.
        if (savedInstanceState != null) {
            imageBytes = savedInstanceState.getByteArray(BITMAP_KEY);
            dayNumber = savedInstanceState.getInt(DAY_NUM_KEY);
            aboutText = savedInstanceState.getString(PIC_INFO_KEY);
        } else {
            loadCachedContent();
        }

        // Initialises the ads SDK before a banner request is loaded into the adView from the
        // layout.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        showCatImage();
        showTriviaText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        Intent intent;
        // Each handled item returns true to consume the selection; any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.share:
                showShareDialog();
                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, Preferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.set_as_wallpaper:
                setAsWallpaper();
                result = true;
                break;
            case R.id.pic_info:
                showPicInfoDialog();
                result = true;
                break;
            case R.id.about:
                showAboutDialog();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three fields that onCreate restores; imageBytes can be null here, and
        // getByteArray then returns null, which keeps the bundled-drawable fallback.
        outState.putByteArray(BITMAP_KEY, imageBytes);
        outState.putInt(DAY_NUM_KEY, dayNumber);
        outState.putString(PIC_INFO_KEY, aboutText);
    }
}
