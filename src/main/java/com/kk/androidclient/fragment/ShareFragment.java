/*
 * Builds a share screen that shows a QR code for a download link carrying the account code, shares
 * that link with or without a screenshot of the code, and runs text encrypt/decrypt or
 * encode/decode through the JNI adaptor. onCreateView inflates the layout, reads the full-screen
 * flag from the activity-scoped SharedViewModel, draws the QR image at a size derived from the
 * display width, and wires the share button, image tap, swipe gestures and the two text fields.
 * Tapping the image flips the flag and navigates to the same destination, so the view is rebuilt
 * at the other size. Sharing passes through a permission helper that keeps a pending KkRunnable
 * until onRequestPermissionsResult runs it or its alternative, and records each requested
 * permission in SharedPreferences.
 */
package com.kk.androidclient.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.OnSwipeListener;
import com.kk.androidclient.util.SharedViewModel;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
    This is the main invite fragment
 */
public class ShareFragment extends Fragment implements View.OnTouchListener {
    private static final String TAG = ShareFragment.class.getSimpleName();

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored.
     */
    private static final int PERMISSION_REQUEST_BLOCK_INTERNAL = 555;
    /**
     * Name of the SharedPreferences file where askForPermission stores each requested permission
     * name with the value true.
     */
    private static final String PERMISSION_SHARED_PREFERENCES = "permissions";
    @SuppressWarnings("FieldCanBeLocal")
    private SharedViewModel mModel;
    View mView;
    ImageView mImageView;
    Button mShareButton;
    LinearLayout mShareLayout;
    ImageView mZoomIcon;
    TextView mShareInstructionLink;
    GestureDetector gestureDetector;
    /**
     * All account code, URL, display width and cipher calls in this fragment go through this
     * instance, fetched when the fragment object is created.
     */
    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    /**
     * Both stay null until showEncryptionStuff looks them up; the button and keyboard handlers
     * read one field and overwrite the other.
     */
    EditText mPlainText = null;
    EditText mCipherText = null;

    /**
     * Pending action for an outstanding permission request; set by runNowOrAskForPermissionsFirst
     * and cleared after the result arrives, so one result runs it at most once.
     */
    KkRunnable permissionBlock;

    public ShareFragment() {
    }

    /**
     * An action with a fallback: run is used when the permission is available, runAlternative when
     * it is refused or will not be asked again.
     */
    public interface KkRunnable extends Runnable {
        void runAlternative();
    }

    private Button mButtonDecrypt;
    private Button mButtonEncrypt;
    private CheckBox mEnDecodeOnly;

    /**
     * Reads the plain field, passes it through kkEncryptString and replaces the cipher field's
     * content with the result; decrypt, encode and decode mirror this with the fields or the JNI
     * call swapped.
     */
    private void encryptButtonClicked() {
        String plainText = mPlainText.getText().toString();
        String cipherText = mJni.kkEncryptString(plainText);

        mCipherText.setText(cipherText);
    }

    /**
        Decrypt clicked
     */
    private void decryptButtonClicked() {
        String cipherText = mCipherText.getText().toString();
        String plainText = mJni.kkDecryptString(cipherText);

        mPlainText.setText(plainText);
    }

    /**
     * Same flow as encrypt but through kkEncode; the buttons pick this one when the en_decode_only
     * box is checked.
     */
    private void encodeButtonClicked() {
        String plainText = mPlainText.getText().toString();
        String cipherText = mJni.kkEncode(plainText);

        mCipherText.setText(cipherText);
    }

    private void decodeButtonClicked() {
        String cipherText = mCipherText.getText().toString();
        String plainText = mJni.kkDecode(cipherText);

        mPlainText.setText(plainText);
    }

    /*  start of life cycle methods */
    @Override
    public void onStart() {
        // Each lifecycle override in this group only logs its name and then calls the superclass;
        // none touches the views or the model.
        Log.i(TAG, "onStart() called");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume() called");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause() called");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop() called");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() called");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView() called");
        super.onDestroyView();
    }
    /*  end of life cycle methods. */

    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch: ");
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public View onCreateView
            (
                    LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState
            ) {
        Log.i(TAG, "onCreateView() called");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate
                (
                        R.layout.fragment_share,
                        container,
                        false
                );

        final MainActivity mainActivity = MainActivity.getInstance();
        // Without the activity instance no view is returned, and none of the listeners or the QR
        // image below are set up.
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return null;
        }

        // Scoped to the activity rather than the fragment, so the full-screen flag outlives this
        // fragment and is still there after toggleFullScreenQRCodeView re-navigates.
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);

        mainActivity.setToolbarTitle(getString(R.string.title_share));

        String acctcode = mJni.getKkAccountCode()                ;
        Log.d(TAG, "AcctCode: " + acctcode);

        mShareLayout = mView.findViewById(R.id.share_linearlayout);

        TextView referrerCodeMissing = mView.findViewById(R.id.referrer_code_missing);
        referrerCodeMissing.setText(Html.fromHtml(getString(R.string.referrer_code_missing)));
        // The notice is visible only when the account code is empty; with a code it is also
        // removed from the layout further down.
        referrerCodeMissing.setVisibility(acctcode.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        TextView kkAd = mView.findViewById(R.id.kk_ad);
        String share_benefits = mJni.getMarketingMsg();
        // An empty marketing message falls back to the built-in ad text, which is not formatted
        // with the account code.
        if (share_benefits.isEmpty() ) {
            share_benefits = getString(R.string.kk_ad);
            Log.w(TAG, "marketing message from website is empty Use hardcoded: " + share_benefits);
        }
        else // format the acctCodeWithCheckDigts
        {

            Log.d(TAG, "share_benefits string       [" + share_benefits + "]");
            // The marketing message is used as a format string with the account code as its single
            // argument, e.g. "Use code %s" with "1234" gives "Use code 1234". Locale.US keeps
            // number formatting fixed; a message that is no such format is shown as it is.
            try {
                share_benefits = String.format(Locale.US, share_benefits, acctcode);
            } catch (IllegalFormatException e) {
                Log.w(TAG, "marketing message is not a format for the account code: " + e);
            }
            Log.d(TAG, "share_benefits after format [" + share_benefits + "]");
        }

        // Both message sources are passed through Html.fromHtml, so tags in them render as styled
        // text.
        kkAd.setText(Html.fromHtml(share_benefits) );

        mImageView = mView.findViewById(R.id.qrCodeImageView);
        mZoomIcon = mView.findViewById(R.id.zoom_icon);
        mShareButton = mView.findViewById(R.id.share_link_button);
        mShareButton.setOnClickListener(v -> shareKkApp());
        mImageView.setOnClickListener(this::toggleFullScreenQRCodeView);

        // In normal mode the notice stays only for an empty code; the full-screen branch removes
        // it in either case, together with the share controls and the divider, leaving the QR
        // image area.
        if (!acctcode.isEmpty() ) {
            mShareLayout.removeView(referrerCodeMissing);
        }

        // The flag is read each time the view is built; toggleFullScreenQRCodeView changes it and
        // then re-navigates so this branch runs again with the new value.
        if (mModel.getShareFragmentFullScreenMode() ) {
            if (acctcode.isEmpty() ) {
                mShareLayout.removeView(referrerCodeMissing);
            }

            mShareLayout.removeView(mShareInstructionLink);
            mShareLayout.removeView(mShareButton);
            mShareLayout.removeView(mView.findViewById(R.id.divider_share_instruction_link) );
            showFullScreenQRCodeView(true);

        }
        else {
            showFullScreenQRCodeView(false);
        }

        // Swipe up hides the nav bars and swipe down shows them; the listener returns false in
        // every case.
        gestureDetector = new GestureDetector(mainActivity, new OnSwipeListener() {

            @Override
            public boolean onSwipe(Direction direction) {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity == null) {
                    Log.e(TAG, "null main activity");
                    return false;
                }

                if (direction == Direction.up) {
                    Log.d(TAG, "onSwipe: up");
                    mainActivity.showNavbars(false);
                }
                if (direction == Direction.down) {
                    Log.d(TAG, "onSwipe: down");
                    mainActivity.showNavbars(true);
                }

                return false;
            }
        });

        mView.setOnTouchListener(this);

        // Must run after mView is inflated, because it looks up the checkbox, buttons and text
        // fields inside it.
        showEncryptionStuff();

        // Once a referring code has been entered, any current snackbar is dismissed before the
        // activity decides whether to show the share notice.
        if (mJni.isReferredByEntered() ) {
            mainActivity.snackbarDismissCurrentMessage();
        }

        mainActivity.checkToShowShareNotice();


        return mView;
    }


    /**
     * Flips the stored flag first, then navigates to navigation_share with popUpTo inclusive, so
     * the current copy leaves the back stack and the new copy's onCreateView reads the flipped
     * flag.
     */
    private void toggleFullScreenQRCodeView(View v) {
        mModel.setShareFragmentFullScreenMode(!mModel.getShareFragmentFullScreenMode() );

        // to wipe the backstack else sys key returns to previous fragment
        NavOptions navOptions = new NavOptions.Builder()
                .setPopUpTo(R.id.navigation_share, true)
                .build();
        Navigation.findNavController(v)
                .navigate(R.id.navigation_share, null, navOptions);

    } // private void toggleFullScreenQRCodeView(View v)


    /**
     * Normal mode restores the system UI and nav bars and draws at half the display width; full
     * screen hides both and draws at three quarters. The zoom icon shows the action a tap will
     * take: zoom in when normal, zoom out when full.
     */
    private void showFullScreenQRCodeView(boolean amIFullScreen) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }


        if (!amIFullScreen)  {
            mainActivity.showSystemUI();
            mainActivity.showNavbars(true);
            // Integer division truncates: a 1080 px display gives 540, a 1081 px display also
            // gives 540.
            int qrSizePixels = mJni.getDisplayWidthPixels() / 2;

            Log.d(TAG, "To call drawQRImage with width:" + qrSizePixels + " display width:" + mJni.getDisplayWidthPixels()  );
            drawQRImage(generateShareUrl(), qrSizePixels );
            mZoomIcon.setImageResource(R.drawable.ic_zoom_in_black_24dp);
        } // if (!amIFullScreen)
        else {
            mainActivity.hideSystemUI();
            mainActivity.showNavbars(false);
            // Multiplying before dividing keeps the size: 1080 * 3 / 4 = 810, whereas 1080 * (3 /
            // 4) would be 0 in integer math.
            int qrSizePixels = mJni.getDisplayWidthPixels() * 3 / 4;

            Log.d(TAG, "To call drawQRImage with width:" + qrSizePixels + " display width:" + mJni.getDisplayWidthPixels() );
            drawQRImage(generateShareUrl(), qrSizePixels);
            mZoomIcon.setImageResource(R.drawable.ic_zoom_out_black_24dp);
        }
    }


    /**
        generate a url that is a link to the app download page with the
        referral code embedded
     */
    private String generateShareUrl() {
        String acctcode = mJni.getKkAccountCode();
        Log.d(TAG, "AcctCode: " + acctcode);

        // The referral code goes in as the r query parameter; a page URL U and code 1234 give
        // U?r=1234, and an empty code gives U?r= with nothing after it.
        return mJni.getAppDownloadPageUrl()  + "?r=" + acctcode;
    } // private String generateShareUrl()


    /**
        draw a QR Code using the ZXing library.
     */
    private void drawQRImage
            (
                    String text,
                    int qrSizePixels
            ) {
        // Asks for a square of qrSizePixels, then reads the matrix size back instead of assuming
        // it, so the pixel buffer and bitmap always match what the writer produced.
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE,
                    qrSizePixels , qrSizePixels );
            int bitMatrixWidth = bitMatrix.getWidth();

            int bitMatrixHeight = bitMatrix.getHeight();

            // Row-major buffer: pixel (x, y) lives at y * width + x, the layout setPixels expects
            // with a stride of bitMatrixWidth.
            int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

            for (int y = 0; y < bitMatrixHeight; y++) {
                int offset = y * bitMatrixWidth;

                for (int x = 0; x < bitMatrixWidth; x++) {
                    // Set modules take the primary colour and clear ones the background colour,
                    // both read from the shared model.
                    pixels[offset + x] = bitMatrix.get(x, y) ?
                            mModel.colorPrimary : mModel.kkBackgroundColor;
                } // for (int x = 0; x < width; x++)
            } // for (int y = 0; y < height; y++)

            Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
            mImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    } // private void drawQRImage()



    /**
     *  Pop up a choose intent with share instructions
     *  But show the "no external permission" message if access has been blocked.
     *
     */
    public void shareKkApp() {
        // Write-storage permission is sought because the picture path inserts a screenshot into
        // the media store; when it is refused or will not be asked, the user gets a toast and a
        // text-only share.
        runNowOrAskForPermissionsFirst(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new KkRunnable() {
            @Override
            public void run() {
                shareImageAndLink(false); // false --> do the picture
            }

            @Override
            public void runAlternative() {
                MainActivity mainActivity = MainActivity.getInstance();
                // Without the activity nothing is shared on the fallback path, not even the text.
                if (mainActivity != null) {
                    Toast.makeText(
                            mainActivity,
                            getString(R.string.no_permission_external_storage_msg),
                            Toast.LENGTH_LONG)
                            .show();
                    shareImageAndLink(true); // true --> just text, no need for picture
                }

            }
        }); // runNowOrAskForPermissionsFirst()
    }


    //Method To Take Screenshot
    public Bitmap takeScreenshot(View view, Bitmap.Config bitmapConfiguration ) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap
                (
                        view.getWidth(),
                        view.getHeight(),
                        bitmapConfiguration
                );

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        //Get the view's background
        Drawable bgDrawable = view.getBackground();

        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }else   {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }

        // draw the view on the canvas
        view.draw(canvas);

        //return the bitmap
        return returnedBitmap;
    }


    /**
     * Pop up intent chooser.
     * Either share picture and link, or just link
     *
     * @param shareLinkOnly shareLinkOnly if true, the avoid pictures.
     */
    public void shareImageAndLink(boolean shareLinkOnly) {
        // One ACTION_SEND intent carries the text; the picture branch below switches its type to
        // image and attaches a stream.
        Intent intent = new Intent(Intent.ACTION_SEND);

        String acctCode = mJni.getKkAccountCode();
        // Only a code that passes the check-digit validation is put in the link and message;
        // otherwise the bare download URL is shared.
        boolean acctCodeValid = mJni.isCodeWithCheckDigitsValid(acctCode);
        Log.d
            (
                TAG,
                "Acct code" + acctCode + " valid? " + acctCodeValid
            );

        intent.setType("text/plain");

        String shareBody = getString(R.string.share_body)
                + "\n\n" + mJni.getAppDownloadPageUrl();

        // if referral code exists as an acctCode, include the link and the manual code
        if ( acctCodeValid ) {
            // For code 1234 this appends ?r=1234 to the URL, then the second message text followed
            // by 1234, each part ending in a blank line.
            shareBody += "?r=" + acctCode + "\n\n";

            shareBody += getString(R.string.share_body_msg2)
                    + acctCode + "\n\n";
        }
        else {
            shareBody += "\n\n";
        }

        Log.d(TAG, "Share body: " + shareBody);

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);

        if (!shareLinkOnly) {
            // Captures the imagelayout view, the part of the screen holding the QR code as
            // currently drawn.
            Bitmap bitmap = takeScreenshot(mView.findViewById(R.id.imagelayout), Bitmap.Config.ARGB_8888);
            Context context = getContext();
            // Each early return on this path abandons the share entirely: no chooser appears, not
            // even a text-only one.
            if (context == null) {
                Log.e(TAG, "context is null");
                return;
            }

            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                Log.e(TAG, "contentResolver is null");
                return;
            }

            // Inserts the screenshot into the shared image store, which is why storage permission
            // is sought before this path. The returned string, null if the store fails, is parsed
            // into the stream URI.
            String path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "title", null);
            if (path == null) {
                Log.e(TAG, "insertImage failed");
                return;
            }


            Log.d(TAG, "building bmpUri ");
            Uri bmpUri = Uri.parse(path);

            Log.d(TAG, "new Intent ");
            // Lets the app chosen in the chooser read the image URI placed in EXTRA_STREAM.
            intent.addFlags
                    (
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            intent.setType("image/*");
            Log.d(TAG, "startActivity ");
        } // if (!shareLinkOnly)

        // The chooser title is literal text, unlike the subject and body, which come from string
        // resources.
        startActivity(Intent.createChooser(intent, "Share with") );
    } // private void shareImageAndLink()


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // An empty grantResults array (the request was interrupted) grants nothing.
        boolean allPermissionsGranted = grantResults.length > 0;
        // Any denied entry turns the whole result into a denial; the stored block then gets
        // runAlternative instead of run, and it is cleared in both cases.
        switch (requestCode) {
            case PERMISSION_REQUEST_BLOCK_INTERNAL:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
                // With no stored block neither branch does anything.
                if ( allPermissionsGranted && permissionBlock != null) {
                    permissionBlock.run();
                }
                else {
                    if ( permissionBlock != null) {
                        permissionBlock.runAlternative();
                    }
                }
                permissionBlock = null;
                break;
            default:
                break;
        } // switch (requestCode)
    } // public void onRequestPermissionsResult


    /**
     * Runs the action if the permission is granted, asks for the permission first if it
     * has not been asked before, otherwise runs the alternative.
     */
    public void runNowOrAskForPermissionsFirst(String perm, KkRunnable action) {
        if (hasPermission(perm)) {
            action.run();
        } else if (!hasPermissionOrWillAsk(perm)) {
                permissionBlock = action;
                askForPermission(perm, PERMISSION_REQUEST_BLOCK_INTERNAL);
        } else {
            action.runAlternative();
        }
    }


    public boolean hasPermissionOrWillAsk(String perm) {
        boolean hasPermAlready = hasPermission(perm);
        boolean hasPermissionAlreadyAsked = hasPreviouslyAskedForPermission(perm);
        boolean shouldShowRationale = shouldShowRequestPermissionRationale(perm);
        // && binds tighter than ||, so this is true when granted, or when asked before and no
        // rationale is due.
        return hasPermAlready || hasPermissionAlreadyAsked && !shouldShowRationale;
    }


    private boolean hasPermission(String perm) {
        Context ctx = getContext();
        if (ctx == null) return false;
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    }


    private boolean hasPreviouslyAskedForPermission(String perm) {
        Context ctx = getContext();
        if (ctx == null) return false;

        SharedPreferences prefs = ctx.getSharedPreferences(
                PERMISSION_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs == null) return false;
        // A missing key reads as false, so a permission never requested counts as not asked.
        return prefs.getBoolean(perm, false);
    } // private boolean hasPreviouslyAskedForPermission(String perm)


    private void askForPermission(String perm, int requestTag) {
        Context ctx = getContext();
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(
                PERMISSION_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        // After this, don't ask for it again.
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        // The flag is stored before the dialog appears, so a dismissed dialog still counts as
        // asked; apply writes it asynchronously.
        editor.putBoolean(perm, true);
        editor.apply();

        String[] permsArray = { perm };
        // The fragment's own requestPermissions routes the answer back to this fragment's
        // onRequestPermissionsResult with requestTag.
        requestPermissions(permsArray, requestTag);
    } // private void askForPermission(String perm, int requestTag)


    /** For getting IDs from the R file
     * @param identifier String with the identifier to look for
     * @return tbe Id
     */
    private int getIdFromRId(final String identifier) {
        // Returns 0 when the activity instance is missing; otherwise the activity resolves the
        // resource name to its id.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return 0;
        }

        return mainActivity.getIdFromRId(identifier);
    }

    /**
     * Encrypt and decrypt plain and cipher text.
     */
    public void showEncryptionStuff() {
        // The cipher widgets are found by resource name through getIdFromRId rather than by R
        // constants.
        mEnDecodeOnly = mView.findViewById(getIdFromRId("en_decode_only"));
        // This listener uses the button fields assigned below; it fires only on later check
        // changes, by which time they are set. It only relabels the buttons, since the handlers
        // read the box state on each event.
        mEnDecodeOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                mButtonEncrypt.setText("Encode");
                mButtonDecrypt.setText("Decode");
            } else {
                mButtonEncrypt.setText("Encrypt");
                mButtonDecrypt.setText("Decrypt");
            }
        });

        mButtonEncrypt = mView.findViewById(getIdFromRId("encrypt_button"));
        mButtonDecrypt = mView.findViewById(getIdFromRId("decrypt_button"));

        mButtonEncrypt.setOnClickListener(view -> {
            if (mEnDecodeOnly.isChecked()){
                encodeButtonClicked();
            } else {
                encryptButtonClicked();
            }
        });

        mButtonDecrypt.setOnClickListener(view -> {
            if (mEnDecodeOnly.isChecked()){
                decodeButtonClicked();
            } else {
                decryptButtonClicked();
            }
        });

        mPlainText = mView.findViewById(getIdFromRId("plain_text"));
        mCipherText = mView.findViewById(getIdFromRId("cipher_text"));

        // The keyboard Send action on the plain field does what the encrypt button does; other
        // actions return false so default handling continues.
        mPlainText.setOnEditorActionListener((view, codeFromKeyboardButton, event) -> {
            boolean retval = false;
            if ( codeFromKeyboardButton == EditorInfo.IME_ACTION_SEND) {
                if (mEnDecodeOnly.isChecked()){
                    encodeButtonClicked();
                } else {
                    encryptButtonClicked();
                }

                retval = true;
            }
            return retval;
        }); // mPlainText.setOnEditorActionListener

        // Send on the cipher field mirrors the decrypt button, choosing decode or decrypt from the
        // box state at that moment.
        mCipherText.setOnEditorActionListener((view, codeFromKeyboardButton, event) -> {
            boolean retval = false;
            if ( codeFromKeyboardButton == EditorInfo.IME_ACTION_SEND) {
                if (mEnDecodeOnly.isChecked()){
                    decodeButtonClicked();
                } else {
                    decryptButtonClicked();
                }
                retval = true;
            }
            return retval;
        }); // mCipherText.setOnEditorActionListener

    } // public void showEncryptionStuff()


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // Inflates item_card without attaching it, as RecyclerView adds the item view itself.
            super(inflater.inflate(R.layout.item_card, parent, false));

        }
    }

    public static class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * With LENGTH at zero, getItemCount reports no items, so RecyclerView never calls
         * onBindViewHolder.
         */
        private static final int LENGTH = 0;
        public ContentAdapter(Context context) {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return LENGTH;
        }
    }

}
