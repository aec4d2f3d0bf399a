/*
 * Replacement for com.raycoarana:codeinputview's CodeInputView (not served by any registry here):
 * entry of a 6-digit code. Each digit typed and each digit deleted is reported to the
 * OnDigitInputListeners; once all digits are in, the entry stops taking input (setEditable(true)
 * opens it again) and the whole code goes to the OnCodeCompleteListeners. setError shows a message
 * and clears the entry for a new try; setCode fills it in without reporting.
 */
package com.raycoarana.codeinputview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CodeInputView extends LinearLayout {
    /**
     * The code length is fixed at six digits in this stub, unlike the library, where the view's
     * XML attributes set the length of the code.
     */
    private static final int CODE_LENGTH = 6;

    private final List<OnCodeCompleteListener> completeListeners = new ArrayList<>();
    private final List<OnDigitInputListener> digitListeners = new ArrayList<>();
    private final EditText codeEdit;
    private final TextView errorView;
    private boolean settingCode;

    public CodeInputView(Context context) {
        this(context, null);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        codeEdit = new EditText(context);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CODE_LENGTH)});
        codeEdit.setGravity(Gravity.CENTER);
        codeEdit.setLetterSpacing(0.5f);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (settingCode) {
                    return;
                }
                for (int i = 0; i < before; i++) {
                    for (OnDigitInputListener listener : digitListeners) {
                        listener.onDelete();
                    }
                }
                for (int i = start; i < start + count; i++) {
                    for (OnDigitInputListener listener : digitListeners) {
                        listener.onInput(s.charAt(i));
                    }
                }
                if (count > 0 && s.length() == CODE_LENGTH) {
                    setEditable(false);
                    String code = s.toString();
                    for (OnCodeCompleteListener listener : completeListeners) {
                        listener.onCompleted(code);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(codeEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        errorView = new TextView(context);
        errorView.setTextColor(Color.RED);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addOnCompleteListener(OnCodeCompleteListener listener) {
        completeListeners.add(listener);
    }

    public void addOnDigitInputListener(OnDigitInputListener listener) {
        digitListeners.add(listener);
    }

    public void setEditable(boolean editable) {
        codeEdit.setEnabled(editable);
    }

    public void setError(String error) {
        errorView.setText(error);
        errorView.setVisibility(VISIBLE);
        fill("");
    }

    public void setCode(String code) {
        errorView.setVisibility(GONE);
        fill(code);
    }

    private void fill(String code) {
        settingCode = true;
        codeEdit.setText(code);
        codeEdit.setSelection(codeEdit.length());
        settingCode = false;
    }
}
