/*
 * Replacement for com.raycoarana:codeinputview (not served by any registry here): told of each
 * digit typed into a CodeInputView and of each digit deleted.
 */
package com.raycoarana.codeinputview;

public interface OnDigitInputListener {
    void onInput(char c);

    void onDelete();
}
