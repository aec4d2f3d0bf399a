/*
 * Replacement for com.raycoarana:codeinputview: told of the whole code once all its digits are in.
 */
package com.raycoarana.codeinputview;

public interface OnCodeCompleteListener {
    void onCompleted(String code);
}
