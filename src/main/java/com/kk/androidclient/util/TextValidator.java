/*
 * Adapts TextWatcher to a single validate callback: subclasses implement validate, and after each
 * edit the bound view's full current text is read and handed to it. The other two watcher
 * callbacks are final and empty, so subclasses cannot hook them.
 */
package com.kk.androidclient.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextValidator implements TextWatcher {

    private final TextView textView;

    // Abstract method class should be declared abstract
    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    final public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    final public void afterTextChanged(Editable s) {
        // Reads from the view rather than the Editable, so validate gets the view's whole text
        // after the change.
        String text = textView.getText().toString();
        validate(textView, text);
    }

}
