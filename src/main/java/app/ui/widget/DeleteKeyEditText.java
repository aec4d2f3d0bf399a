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

    public DeleteKeyEditText(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public DeleteKeyEditText(final Context context, final AttributeSet set, final int defStyleAttr) {
        super(context, set, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        // The wrapper is mutable (true), matching the wrapped connection's contract.
        return new DeleteKeyInputConnection(super.onCreateInputConnection(editorInfo), true);
    }

    private class DeleteKeyInputConnection extends InputConnectionWrapper {
        public DeleteKeyInputConnection(final InputConnection inputConnection, final boolean mutable) {
            super(inputConnection, mutable);
        }

        // A single backspace is turned into DEL key down/up events.
        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            // Only a one-character delete before the cursor becomes a key event; anything else
            // goes to the default path.
            if (beforeLength != 1 || afterLength != 0) {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
            boolean handled = true;
            // Action 0 is down and 1 is up, key 67 is DEL. Both are sent, and failure of either
            // returns false.
            if (!this.sendKeyEvent(new KeyEvent(0, 67)) | !this.sendKeyEvent(new KeyEvent(1, 67))) {
                handled = false;
            }
            return handled;
        }

        @Override
        public boolean sendKeyEvent(final KeyEvent keyEvent) {
            if (keyEvent.getAction() == 0) {
                keyEvent.getKeyCode();
            }
            return super.sendKeyEvent(keyEvent);
        }
    }
}
