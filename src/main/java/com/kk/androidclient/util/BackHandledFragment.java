package com.kk.androidclient.util;

import androidx.fragment.app.Fragment;

/**
 * A fragment that gets the first say on the Back key: onBackPressed returns true when it has
 * handled it.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * Returning false leaves the Back key to the caller.
     */
    public abstract boolean onBackPressed();
}
