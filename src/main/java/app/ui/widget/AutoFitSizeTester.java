/*
 * Tests whether the edit text's current content fits a rectangle at a candidate text size. Method
 * a sets the size on the object from AutoFitEditText.a, measures the text as one line or as a
 * wrapped StaticLayout, stores the extent in the rectangle from AutoFitEditText.b, and checks
 * containment.
 */
package app.ui.widget;

import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;

import com.paymentwall.pwunifiedsdk.mint.ui.views.AutoFitEditText;

public class AutoFitSizeTester implements AutoFitEditText.b {
    public final AutoFitEditText textView;

    public AutoFitSizeTester(final AutoFitEditText textView) {
        this.textView = textView;
    }

    // Returns -1 when the text fits into the available space at the given size, 1 otherwise.
    @Override
    public int a(final int textSize, final RectF availableSpace) {
        AutoFitEditText.a(this.textView).setTextSize(textSize);
        final String string = this.textView.getText().toString();
        boolean tooLarge = true;
        int maxLines;
        int singleLine;
        // getMaxLines needs Jelly Bean (API 16), so older releases always measure the text as a
        // single line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = this.textView.getMaxLines();
            if (maxLines != 1) {
                singleLine = 0;
            } else {
                singleLine = 1;
            }
        } else {
            maxLines = 1;
            singleLine = 1;
        }
        if (singleLine != 0) {
            // On one line, the height is the font spacing and the width is the full unwrapped text
            // width.
            AutoFitEditText.b(this.textView).bottom = AutoFitEditText.a(this.textView).getFontSpacing();
            AutoFitEditText.b(this.textView).right = AutoFitEditText.a(this.textView).measureText(string);
        } else {
            final StaticLayout staticLayout = new StaticLayout(string, AutoFitEditText.a(this.textView), AutoFitEditText.c(this.textView), Layout.Alignment.ALIGN_NORMAL, AutoFitEditText.d(this.textView), AutoFitEditText.e(this.textView), true);
            // If the text wraps into more lines than allowed, it fails at once; a maxLines of -1
            // skips this check.
            if (maxLines != -1 && staticLayout.getLineCount() > maxLines) {
                return 1;
            }
            AutoFitEditText.b(this.textView).bottom = staticLayout.getHeight();
            int right = -1;
            // The width is the widest line, truncated: lines of 80.6 and 95.2 give 95.
            for (int i = 0; i < staticLayout.getLineCount(); ++i) {
                if (right < staticLayout.getLineWidth(i)) {
                    right = (int) staticLayout.getLineWidth(i);
                }
            }
            AutoFitEditText.b(this.textView).right = right;
        }
        // Anchors the result at the origin, so a space of (0,0,100,40) holds a 90 by 30 result and
        // the method returns -1.
        AutoFitEditText.b(this.textView).offsetTo(0.0f, 0.0f);
        if (availableSpace.contains(AutoFitEditText.b(this.textView))) {
            tooLarge = false;
        }
        return tooLarge ? 1 : -1;
    }
}
