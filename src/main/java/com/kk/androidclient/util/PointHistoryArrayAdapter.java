package com.kk.androidclient.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.kk.androidclient.R;

import java.util.Locale;

/**
 * Point history rows: date, points gained or spent, the balance after it and the translated
 * note. The items are the transaction timestamps from getPointHistoryList; the row at a
 * position shows the transaction at the same index, 0 being the most recent.
 */
public class PointHistoryArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = PointHistoryArrayAdapter.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    public PointHistoryArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);

        // Items beyond the native transaction count keep their plain timestamp text.
        if (position >= mJni.getPointTransactionCount()) {
            return row;
        }

        String date = mJni.timestamp2Date(mJni.getPointTransactionTimestamp(position));
        // Always signed, with grouping: 1500 shows as "+1,500" and -20 as "-20" in an English
        // locale.
        String points = String.format(Locale.getDefault(), "%+,d", mJni.getPointTransactionPoints(position));
        String balance = getContext().getString(R.string.point_history_balance,
                String.format(Locale.getDefault(), "%,d", mJni.getPointTransactionPointBalance(position)));
        // The stored note is translated before it is shown.
        String note = mJni.translateNote(mJni.getPointTransactionNote(position));
        row.setText(date + "   " + points + "   " + balance + "   " + note);

        return row;
    }
}
