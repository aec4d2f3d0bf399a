/*
 * An EditText that wraps the platform input connection. When the soft keyboard deletes exactly one
 * character before the cursor, the view gets DEL key down and up events instead, so key listeners
 * see it like a hardware backspace. Every other deletion passes through unchanged.
 */
package app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class DeleteKeyEditText extends EditText {
    public DeleteKeyEditText(final Context context) {
        super(context);
    }

    public DeleteKeyEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteKeyEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        // Wraps whatever connection EditText builds; passing true lets the wrapper's target be
        // replaced later through setTarget.
        return new DeleteKeyInputConnection(super.onCreateInputConnection(editorInfo), true);
    }

    private class DeleteKeyInputConnection extends InputConnectionWrapper {
        public DeleteKeyInputConnection(final InputConnection inputConnection, final boolean mutable) {
            super(inputConnection, mutable);
        }

        // A single backspace is turned into DEL key down/up events.
        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            // Any other shape, such as deleting a selection, two characters or text after the
            // cursor, keeps the default behaviour.
            if (beforeLength != 1 || afterLength != 0) {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
            boolean handled = true;
            // Both are sent, and failure of either returns false.
            if (!this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    | !this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))) {
                handled = false;
            }
            return handled;
        }

        /**
         * Every event, including the two DEL events built above, is forwarded unchanged to the
         * wrapped connection.
         */
        @Override
        public boolean sendKeyEvent(final KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                keyEvent.getKeyCode();
            }
            return super.sendKeyEvent(keyEvent);
        }
    }
}
