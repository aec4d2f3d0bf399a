/*
 * Builds the screen from the shared JNI adaptor. It sets the toolbar title through MainActivity,
 * then reads the account index from the fragment arguments and fetches that account. It copies the
 * account's fields into the inflated layout's text views, with the expiry timestamp turned into a
 * date by timestamp2Date.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.L2tpAcct;

/**
 * Shows what a device needs to set up one L2TP account: server, username, password, pre-shared
 * key and when it expires. The account is the one at BUNDLE_INDEX in the profile's list.
 */
public class L2tpSetupInstructionsFragment extends Fragment {

    private static final String TAG = L2tpSetupInstructionsFragment.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            // With no MainActivity, the fragment gets no view at all, and nothing is inflated or
            // titled.
            return null;
        }
        mainActivity.setToolbarTitle(getString(R.string.title_l2tp_setup_instructions));

        View view = inflater.inflate(R.layout.fragment_l2tp_setup_instructions, container, false);

        Bundle arguments = getArguments();
        // Missing arguments fall back to index 0, the first account. Bundle.getInt also gives 0
        // when the key is absent.
        int index = (arguments != null) ? arguments.getInt("BUNDLE_INDEX") : 0;

        L2tpAcct l2tpAcct = mJni.getL2tpAcct(index);
        if (l2tpAcct == null) {
            Log.e(TAG, "no L2TP account at " + index);
            // The layout is still returned, so the screen shows its fields as the layout defines
            // them rather than failing.
            return view;
        }

        ((TextView) view.findViewById(R.id.l2tp_server)).setText(l2tpAcct.server_name);
        ((TextView) view.findViewById(R.id.l2tp_username)).setText(l2tpAcct.username);
        ((TextView) view.findViewById(R.id.l2tp_password)).setText(l2tpAcct.password);
        ((TextView) view.findViewById(R.id.l2tp_psk)).setText(l2tpAcct.psk);
        ((TextView) view.findViewById(R.id.l2tp_expiry)).setText(mJni.timestamp2Date(l2tpAcct.expiration_datetime));

        return view;
    }
}
