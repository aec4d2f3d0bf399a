package app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.paymentwall.pwunifiedsdk.mint.ui.views.AutoFitEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DeleteKeyEditText, HexLoaderView and AutoFitSizeTester as a screen uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneBackspaceBecomesDelDownAndUp() {
        DeleteKeyEditText edit = new DeleteKeyEditText(activity);
        activity.setContentView(edit);
        edit.setText("abcd");
        edit.setSelection(4);
        edit.requestFocus();
        List<String> keys = new ArrayList<>();
        edit.setOnKeyListener((v, keyCode, event) -> {
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode);
            return false;
        });
        InputConnection connection = edit.onCreateInputConnection(new EditorInfo());

        connection.deleteSurroundingText(1, 0);
        idle();
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_DEL, "up " + KeyEvent.KEYCODE_DEL), keys);
        assertEquals("abc", edit.getText().toString());

        // a longer delete takes the input connection's own way: no key events
        connection.deleteSurroundingText(2, 0);
        idle();
        assertEquals(2, keys.size());
        assertEquals("a", edit.getText().toString());
    }

    /** What one draw of the loader paints (each path's colour and top edge); then 300 ms pass. */
    private static List<float[]> frame(HexLoaderView loader) {
        List<float[]> drawn = new ArrayList<>();
        loader.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                drawn.add(new float[] {paint.getColor(), bounds.top});
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // it asks for its next frame itself
        assertTrue(shadowOf(loader).wasInvalidated());
        shadowOf(loader).clearWasInvalidated();
        return drawn;
    }

    @Test
    public void hexLoaderRaisesItsFacesInThreeStagesThenStartsOver() {
        HexLoaderView loader = new HexLoaderView(activity);
        activity.setContentView(loader, new ViewGroup.LayoutParams(200, 200));
        idle();
        shadowOf(loader).clearWasInvalidated();
        List<List<float[]>> frames = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            frames.add(frame(loader)); // one every 300 ms
        }
        // the hexagon, then the faces: two at first, four after the first stage, six after the second
        int[] faces = {3, 3, 5, 7, 7, 7, 3};
        for (int i = 0; i < faces.length; i++) {
            assertEquals("frame " + i, faces[i], frames.get(i).size());
        }
        assertEquals(HexLoaderView.COLOR_1, (int) frames.get(0).get(0)[0]);
        assertEquals(HexLoaderView.COLOR_2, (int) frames.get(0).get(1)[0]);
        assertEquals(HexLoaderView.COLOR_6, (int) frames.get(3).get(5)[0]);
        // the left face rises (its top edge goes up) to its stop, and is low again once the loader starts over
        float[] top = new float[7];
        for (int i = 0; i < 7; i++) {
            top[i] = frames.get(i).get(1)[1];
        }
        assertTrue(top[0] <= 0.81393f * 200 && top[1] < top[0] && top[2] < top[1]);
        assertEquals(0.56386f * 200, top[2], 0.01f);
        assertTrue(top[6] > top[2]);
    }

    @Test
    public void autoFitSizeTesterTellsWhetherTheTextFits() {
        AutoFitEditText edit = new AutoFitEditText(activity);
        edit.setMaxLines(1);
        edit.setText("Card number 4242");
        AutoFitSizeTester tester = new AutoFitSizeTester(edit);
        assertEquals(-1, tester.a(20, new RectF(0, 0, 300, 60)));
        assertEquals(1, tester.a(20, new RectF(0, 0, 10, 60)));
    }

    @Test
    public void autoFitSizeTesterMeasuresSeveralLinesByLayout() {
        AutoFitEditText edit = new AutoFitEditText(activity);
        edit.setText("1\n2\n3");
        AutoFitSizeTester tester = new AutoFitSizeTester(edit);
        RectF large = new RectF(0, 0, 1000, 1000);
        // more lines than allowed never fit, whatever the space
        edit.setMaxLines(2);
        assertEquals(1, tester.a(8, large));
        // within the limit, the laid-out height decides
        edit.setMaxLines(3);
        assertEquals(-1, tester.a(8, large));
        assertEquals(1, tester.a(8, new RectF(0, 0, 1000, 20)));
    }
}
