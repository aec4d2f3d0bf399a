/*
 * Stand-in for the Paymentwall unified SDK's AutoFitEditText: an EditText that picks the largest
 * text size (up to the size it was given) at which its text fits its box. A size tester (the
 * nested interface b, e.g. app.ui.widget.AutoFitSizeTester) says whether a size fits; the static
 * accessors a..e hand the tester the measuring paint, the measured rect, the width for the text
 * and the line spacing.
 */
package com.paymentwall.pwunifiedsdk.mint.ui.views;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoFitEditText extends EditText {
    /** Says whether the text fits availableSpace at textSize (px): -1 fits, 1 does not. */
    public interface b {
        int a(int textSize, RectF availableSpace);
    }

    private final TextPaint paint;
    private final RectF textRect = new RectF();
    private final float maxTextSize;
    private final float minTextSize;
    private int widthLimit;
    private b sizeTester;

    public AutoFitEditText(Context context) {
        this(context, null);
    }

    public AutoFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new TextPaint(getPaint());
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    /** Paint the tester measures with (a copy, so the shown text keeps its paint). */
    public static TextPaint a(AutoFitEditText view) {
        return view.paint;
    }

    /** Rect the tester fills with the measured text size. */
    public static RectF b(AutoFitEditText view) {
        return view.textRect;
    }

    /** Width the text may take. */
    public static int c(AutoFitEditText view) {
        return view.widthLimit;
    }

    public static float d(AutoFitEditText view) {
        return view.getLineSpacingMultiplier();
    }

    public static float e(AutoFitEditText view) {
        return view.getLineSpacingExtra();
    }

    public void setSizeTester(b sizeTester) {
        this.sizeTester = sizeTester;
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    /** Binary search for the largest size the tester accepts, between the minimum and the given size. */
    private void fitText() {
        // Also reached from TextView's constructor, before this class's fields are set.
        if (sizeTester == null || getWidth() <= 0) {
            return;
        }
        widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        RectF available = new RectF(0, 0, widthLimit, getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
        int low = (int) minTextSize;
        int high = (int) maxTextSize;
        int best = low;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (sizeTester.a(mid, available) < 0) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
    }
}
