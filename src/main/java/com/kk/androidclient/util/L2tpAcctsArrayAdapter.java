package com.kk.androidclient.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * L2TP account rows: username, primary or backup account, and its speed. The items are the
 * usernames from getL2tpAcctList; the row at a position shows the account at the same index.
 */
public class L2tpAcctsArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = L2tpAcctsArrayAdapter.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    public L2tpAcctsArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);

        // Fetched by position, not from the item text, so the items must stay in the same order as
        // the account list.
        L2tpAcct l2tpAcct = mJni.getL2tpAcct(position);
        if (l2tpAcct == null) {
            // Without an account the row keeps the plain username from the items.
            return row;
        }

        // For example: the username, three spaces, the primary or backup description, " - ", then
        // the speed.
        row.setText(l2tpAcct.username + "   " + mJni.getL2tpAcctDualAcctDesc(l2tpAcct) +
                " - " + mJni.getL2tpAcctSpeedDesc(l2tpAcct));

        return row;
    }
}
