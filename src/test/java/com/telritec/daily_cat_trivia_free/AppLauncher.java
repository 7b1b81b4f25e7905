/*
 * Starts the activity named by the package manager's launch intent, prints its trivia text and
 * writes a PNG of the rendered window to target/screen.png. The activity class is looked up by
 * name from the intent, so the test follows whichever activity the manifest marks as launcher. The
 * 360 by 640 dp xhdpi qualifiers set the window size that the bitmap copies.
 */
package com.telritec.daily_cat_trivia_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The start: launches the app as a phone's launcher does, with Robolectric as the host.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, and visible attaches the window, so the decor view
        // is laid out and has a nonzero size before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        System.out.println(((TextView) activity.findViewById(R.id.textView1)).getText());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's pixel size, which comes from the screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there when
        // the test runs.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
