/*
 * Starts the local server on the port taken from the environment, then runs the FirstScreen test
 * through JUnitCore. When the test ends it stops the server, prints each failure's trace and exits
 * with the result. The test brings MainActivity up, drains the main looper, answers the VPN
 * consent dialog and then reads the shown screen twice: once as text on standard output, and once
 * as pixels drawn into a bitmap.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kk.androidclient.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.android.VpnConsentDialog;
import stubs.kkserver.KkServer;

/**
 * The start: runs the backend stand-in, opens MainActivity under Robolectric, prints the texts
 * of the first screen and saves it as a PNG under the build folder (start/first_screen.png).
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        KkServer server = new KkServer(KkServer.portFromEnv());
        server.start();
        // The server has to be up before the activity starts and stays up for the whole test run.
        Result result = JUnitCore.runClasses(FirstScreen.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 on success and 1 otherwise, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels. The qualifiers give a 360 by 640 dp
     * screen at xhdpi, which is 2 pixels per dp.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class FirstScreen {

        @Test
        public void show() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks that setup posted to the main looper, so the views they add exist
            // before anything is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The looper is drained again only when answer returns true, so what answering posts
            // runs before the screen is read.
            if (VpnConsentDialog.answer(activity, true)) {
                shadowOf(Looper.getMainLooper()).idle();
            }

            View decor = activity.getWindow().getDecorView();
            System.out.println("The first screen shows:");
            printTexts(decor);

            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // With no build.dir property, the file goes to target/start/first_screen.png.
            File out = new File(System.getProperty("build.dir", "target"), "start/first_screen.png");
            // FileOutputStream cannot create missing folders, so the start folder is made first.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Saved the screen to " + out.getPath());
        }

        /**
         * Walks the tree depth first. isShown is false when the view or any ancestor is not
         * visible, so a hidden branch is skipped whole.
         */
        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // Applies the view's transformation, such as password dots, so the printed text
                // matches what is displayed.
                CharSequence shown = textView.getTransformationMethod() == null ? textView.getText()
                        : textView.getTransformationMethod().getTransformation(textView.getText(), textView);
                String text = shown.toString().trim().replace("\n", "\n  ");
                if (!text.isEmpty()) {
                    // Button texts are printed in brackets, and continuation lines are indented to
                    // line up.
                    System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
