package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.kkserver.KkServer;

/** The share screen's referral QR code, full-screen toggle, sharing, and the cipher panel. */
public class ShareTest extends AppTest {

    private String openShare() {
        launchConnected();
        openTab(R.id.navigation_share);
        assertEquals(R.id.navigation_share, destination());
        return server.accountState("").get("account_code");
    }

    /**
     * The cast assumes the image view holds a BitmapDrawable; any other drawable makes the test
     * fail with a ClassCastException rather than an assertion.
     */
    private Bitmap qrBitmap() {
        ImageView qr = activity.findViewById(R.id.qrCodeImageView);
        return ((BitmapDrawable) qr.getDrawable()).getBitmap();
    }

    @Test
    public void qrCodeFullScreenShareAndCipherPanel() throws Exception {
        String code = openShare();

        // The QR code carries the download page with the referral code, drawn in the theme colours.
        Bitmap bitmap = qrBitmap();
        // The pixels are copied in ARGB rows of width w so ZXing can binarize and decode them; a
        // bitmap with no readable code makes decode throw, which fails the test through the throws
        // clause.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals("https://kk.example/download?r=" + code, text);
        // Collecting every distinct pixel value proves the code is drawn in exactly two colours,
        // with no anti-aliased shades in between; Set.of would itself throw if the two theme
        // colours were equal.
        Set<Integer> colours = new HashSet<>();
        for (int p : pixels) {
            colours.add(p);
        }
        assertEquals(Set.of(model.colorPrimary, model.kkBackgroundColor), colours);

        // A tap on the code goes full screen (bars and share button gone, bigger code); another returns.
        click(R.id.qrCodeImageView);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        // A null lookup shows the share button is removed from the view hierarchy in full screen,
        // not merely hidden.
        assertNull(activity.findViewById(R.id.share_link_button));
        assertTrue(qrBitmap().getWidth() > w);
        click(R.id.qrCodeImageView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        // Tapping again must restore the exact original width, not just a smaller one.
        assertEquals(w, qrBitmap().getWidth());

        // Share: the storage permission is asked; granted, picture and text go to the chooser.
        // (The host has no media store: the test takes the picture the app saves.)
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // With the counter set to 0, the test expects the first inserted picture at id 1 and the
        // next at id 2, which is why streams are registered for exactly those two URIs.
        media.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        media.registerOutputStream(saved, picture);
        click(R.id.share_link_button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting only changes what later permission checks answer; the result callback is then
        // called by hand with the request's own code so the app carries on with the share.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(saved, send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        // Non-empty bytes in the registered stream show the app really wrote the picture before
        // sharing its URI.
        assertTrue(picture.size() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://kk.example/download?r=" + code));

        // A picture the media store can't take is no crash: nothing is shared.
        media.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2),
                () -> { throw new IllegalStateException("store full"); });
        // Clearing the recorded activities makes the null check below see only what this second
        // click starts; no permission prompt is expected, since storage was granted above.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.share_link_button);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The panel: encrypt and decrypt, then (checkbox) encode and decode, both ways round.
        EditText plain = activity.findViewById(R.id.plain_text);
        EditText cipher = activity.findViewById(R.id.cipher_text);
        plain.setText("hello kk");
        // The keyboard's send action on the plain-text field triggers encryption without a button
        // press.
        plain.onEditorAction(EditorInfo.IME_ACTION_SEND);
        String encrypted = cipher.getText().toString();
        assertNotEquals("", encrypted);
        assertFalse(encrypted.contains("hello"));
        // Emptying the plain field first proves that the text shown after decrypting came from the
        // cipher field.
        plain.setText("");
        click(R.id.decrypt_button);
        assertEquals("hello kk", plain.getText().toString());

        // After the checkbox, the button reads Encode, and the plain field still holds "hello kk"
        // from the decrypt above, so this encodes that text; trim keeps surrounding whitespace out
        // of the comparison.
        click(R.id.en_decode_only);
        assertEquals("Encode", ((Button) activity.findViewById(R.id.encrypt_button)).getText().toString());
        click(R.id.encrypt_button);
        assertEquals("aGVsbG8ga2s=", cipher.getText().toString().trim());
        cipher.setText("a2sgc2hhcmU=");
        click(R.id.decrypt_button);
        assertEquals("kk share", plain.getText().toString());
    }

    /** The backend stand-in's settings (its catalogue's "set" lines), sent with each check-in. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> settings(KkServer server) throws ReflectiveOperationException {
        Field settings = KkServer.class.getDeclaredField("settings");
        settings.setAccessible(true);
        return (Map<String, String>) settings.get(server);
    }

    /** A finger flings over the share screen, from its message text by dy. */
    private void swipe(float dy) {
        View screen = (View) activity.findViewById(R.id.share_linearlayout).getParent();
        View text = activity.findViewById(R.id.kk_ad);
        float y = text.getTop() + text.getHeight() / 2f;
        float[] ys = {y, y + dy / 2, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(0, i * 20L, actions[i], 100, ys[i], 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    @Test
    public void swipeTogglesBarsAndRefusedStorageIsAskedOnceThenTextOnly() throws Exception {
        String code = openShare();

        // A swipe up hides the bars, a swipe down brings them back.
        swipe(-200);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        swipe(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        click(R.id.share_link_button);
        // The shadow holds the last request made, so the same object is compared below to prove
        // that no second prompt follows.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.no_permission_external_storage_msg), ShadowToast.getTextOfLatestToast());
        // A refusal still shares: the chooser gets a plain-text send with the link and no stream
        // extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getExtras().get(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("?r=" + code));

        // Asked once: the next share goes straight to text without asking again.
        click(R.id.share_link_button);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());

        // A message from the backend that is no format for the code is shown as it is.
        settings(server).put("marketing_msg", "Save 50%! Share kk.");
        // The poll waits for a later check-in to bring the new message into the native side,
        // giving up after 15000, before the screen is rebuilt by leaving the tab and coming back.
        assertTrue(waitUntil(() -> "Save 50%! Share kk.".equals(activity.mJni.getMarketingMsg()), 15000));
        click(R.id.navigation_connect);
        click(R.id.navigation_share);
        assertEquals("Save 50%! Share kk.", ((TextView) activity.findViewById(R.id.kk_ad)).getText().toString());
    }
}
