/*
 * Runs a one-off demonstration under Robolectric: main starts a local NtpServer on the loopback
 * address, runs the nested Run class through JUnitCore, stops the server, prints any failure
 * traces and exits with status 0 or 1. Run's single test builds one Activity and then exercises
 * the SNTP client, the payment request task, the delete-key edit text, the hexagon loader and the
 * auto-fit size tester in that order, printing one line for each. After each step the shared main
 * looper is idled or advanced explicitly, because work posted to it under Robolectric runs only
 * then.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.network.task.PaymentRequestTask;
import app.network.task.PaymentResponses;
import app.network.task.SntpClient;
import app.payment.core.network.model.PaymentRequest;
import app.ui.widget.AutoFitSizeTester;
import app.ui.widget.DeleteKeyEditText;
import app.ui.widget.HexLoaderView;

import com.paymentwall.pwunifiedsdk.mint.ui.views.AutoFitEditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.ntp.NtpServer;
import stubs.paymentwall.PaymentwallStreamHandler;

/**
 * Uses each job of the app.* library once, under Robolectric, and prints what it gives:
 * SntpClient against the NTP stand-in, PaymentRequestTask against the billing stand-in,
 * DeleteKeyEditText, HexLoaderView and AutoFitSizeTester.
 */
public class LibraryExample {
    /**
     * Offset the local NTP server adds to this machine's clock; the sntp step prints it next to
     * the device clock so the two times can be compared.
     */
    private static final long NTP_CLOCK_AHEAD_MS = 1500;

    public static void main(String[] args) throws Exception {
        // The NTP stand-in serves this machine's clock 1.5 s ahead, so the client's correction shows.
        NtpServer ntp = new NtpServer(InetAddress.getLoopbackAddress(), SntpClient.NTP_PORT, NTP_CLOCK_AHEAD_MS);
        // Started before the tests so the client's request on the NTP port has a server to answer;
        // the finally block stops it even when runClasses throws.
        ntp.start();
        Result result;
        try {
            // runClasses reports test failures in the Result instead of throwing, so the loop
            // below is where they surface.
            result = JUnitCore.runClasses(Run.class);
        } finally {
            ntp.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The JUnit outcome becomes the process exit status: 0 when every test passed, 1
        // otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's runner gives the sandbox; the one "test" is the example. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            // setup takes the activity through create, start, resume and visible, and
            // windowFocusChanged(true) gives its window focus; this one activity is the context
            // and content holder for every later step.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
            // The steps share the main looper, so each one drains what it posted before the next
            // begins.
            sntp();
            payment(activity);
            deleteKey(activity);
            hexLoader(activity);
            autoFit(activity);
        }

        private void sntp() {
            SntpClient client = new SntpClient();
            boolean ok = client.requestTime("127.0.0.1", 3000);
            System.out.println("SntpClient.requestTime(127.0.0.1) -> " + ok
                    + ": time " + Instant.ofEpochMilli(client.getCachedNtpTime())
                    + " (device clock " + Instant.ofEpochMilli(System.currentTimeMillis())
                    + ", the stand-in runs " + NTP_CLOCK_AHEAD_MS + " ms ahead)"
                    + ", round trip " + client.getRoundTripDelay() + " ms by SystemClock.elapsedRealtime"
                    + " (Robolectric's, which moves only when the looper is advanced)");
        }

        private void payment(Activity activity) throws InterruptedException {
            // Installed before the task starts, so the task's HTTPS connection is served through
            // this handler.
            PaymentwallStreamHandler.install();
            // LinkedHashMap keeps insertion order, and PaymentRequest copies it into another
            // LinkedHashMap, so the form body is sent as amount, currency, description, email.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("amount", "4.99");
            params.put("currency", "USD");
            params.put("description", "1 month premium");
            params.put("email", "user@example.com");
            // Filled on the main thread when the looper is idled, in the order the task's posts
            // were queued.
            List<String> events = new ArrayList<>();
            PaymentResponses.PaymentCallback callback = new PaymentResponses.PaymentCallback() {
                @Override
                public void onRequestStarted() {
                    events.add("onRequestStarted");
                }

                @Override
                public void onRequestCompleted() {
                    events.add("onRequestCompleted");
                }

                @Override
                public void onSuccess(int code, String message) {
                    events.add("onSuccess(" + code + ", " + message + ")");
                }

                @Override
                public void onError(int errorCode, String message, Throwable throwable) {
                    events.add("onError(" + errorCode + ", " + message + ", " + throwable + ")");
                }

                @Override
                public void onFinish() {
                    events.add("onFinish");
                }
            };
            // The task runs on its own thread and posts every callback to a Handler on the main
            // looper.
            Thread request = new Thread(new PaymentRequestTask(callback, new Handler(Looper.getMainLooper()),
                    new PaymentRequest(params), activity));
            request.start();
            // join waits for the network work, but the callbacks stay queued on the main looper
            // until it is idled.
            request.join();
            // Runs the queued callbacks; PaymentResponses posts each result followed by a
            // FinishCallbackTask, so a result sent through postSuccess or postError prints
            // onFinish last.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("PaymentRequestTask -> " + String.join(", ", events));
        }

        private void deleteKey(Activity activity) {
            DeleteKeyEditText edit = new DeleteKeyEditText(activity);
            // The edit text becomes the activity's content so it can take focus and give an input
            // connection.
            activity.setContentView(edit);
            edit.setText("abc");
            // Cursor after the last character, so one backspace removes the c.
            edit.setSelection(3);
            edit.requestFocus();
            List<String> keys = new ArrayList<>();
            // Records every key event the view dispatches; returning false lets the view still
            // handle the key itself.
            edit.setOnKeyListener((v, keyCode, event) -> {
                keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + (keyCode == KeyEvent.KEYCODE_DEL ? "DEL" : String.valueOf(keyCode)));
                return false;
            });
            // deleteSurroundingText(1, 0) is what a soft keyboard sends for one backspace with
            // nothing selected; the listener shows whether it became KEYCODE_DEL key events.
            boolean handled = edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
            // Lets anything the view posted to the main looper run before the text and events are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("DeleteKeyEditText: one backspace on \"abc\" -> key events " + keys
                    + ", text \"" + edit.getText() + "\", deleteSurroundingText returned " + handled);
        }

        private void hexLoader(Activity activity) {
            HexLoaderView loader = new HexLoaderView(activity);
            // Measured and laid out at exactly 200 by 200 px, as a parent would do, so draw has a
            // size to work with.
            loader.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            loader.layout(0, 0, 200, 200);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            StringBuilder frames = new StringBuilder();
            // Four frames 300 ms apart, at t = 0, 300, 600 and 900 ms; after each draw the looper
            // is advanced 300 ms so the view's scheduled work runs before the next frame.
            for (int frame = 0; frame < 4; frame++) {
                // Cleared first so the pixel counts cover only this frame.
                bitmap.eraseColor(Color.TRANSPARENT);
                loader.draw(new Canvas(bitmap));
                // Face pixels are all painted pixels minus those in COLOR_1, e.g. 30000 painted
                // with 12000 in COLOR_1 gives 18000; the stages print 1 or 0 for top, then +1 for
                // each of middle and bottom that finished.
                frames.append(frame == 0 ? "" : "; ").append("t=").append(frame * 300).append(" ms: ")
                        .append(paintedPixels(bitmap, HexLoaderView.COLOR_1)).append(" background px, ")
                        .append(paintedPixels(bitmap, 0) - paintedPixels(bitmap, HexLoaderView.COLOR_1))
                        .append(" face px, stages ").append(loader.topFinished ? 1 : 0)
                        .append(loader.middleFinished ? "+1" : "").append(loader.bottomFinished ? "+1" : "");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            System.out.println("HexLoaderView draws 200x200: " + frames);
        }

        /** Pixels of the given colour, or every painted pixel for colour 0. */
        private static int paintedPixels(Bitmap bitmap, int color) {
            int count = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixel = bitmap.getPixel(x, y);
                    // Exact ARGB comparison: an anti-aliased pixel that differs slightly from
                    // color is not counted, while in the colour-0 mode only fully transparent
                    // pixels are left out.
                    if (color == 0 ? pixel != 0 : pixel == color) {
                        count++;
                    }
                }
            }
            return count;
        }

        private void autoFit(Activity activity) {
            AutoFitEditText edit = new AutoFitEditText(activity);
            // Single-line, so the text cannot wrap onto a second line.
            edit.setMaxLines(1);
            edit.setText("Card number 4242");
            // space is the 300 by 60 px box both trial sizes are checked against.
            AutoFitSizeTester tester = new AutoFitSizeTester(edit);
            RectF space = new RectF(0, 0, 300, 60);
            // Only the sign of each result from a is read: below zero prints fits.
            System.out.println("AutoFitSizeTester: \"" + edit.getText() + "\" in 300x60 px at 20 px -> "
                    + (tester.a(20, space) < 0 ? "fits" : "doesn't fit") + ", at 60 px -> "
                    + (tester.a(60, space) < 0 ? "fits" : "doesn't fit"));
            // Read before setSizeTester so the print compares the size before and after it.
            float given = edit.getTextSize();
            // A 120 px wide frame, narrower than the 300 px box tried above.
            edit.layout(0, 0, 120, 60);
            edit.setSizeTester(tester);
            System.out.println("AutoFitEditText with it, 120x60 px: text size " + edit.getTextSize() + " px (given " + given + " px)");
        }
    }
}
