package com.kk.androidclient.util;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Payment history rows: date, amount paid and what was bought. The items are the transaction
 * timestamps from getPaymentHistoryList; the row at a position shows the transaction at the
 * same index, 0 being the most recent.
 */
public class PaymentHistoryArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = PaymentHistoryArrayAdapter.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    public PaymentHistoryArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);

        // Looked up by position, so the items must stay in the transaction order, newest first.
        PaymentTransaction pt = mJni.getPaymentTransaction(position);
        if (pt == null) {
            // Without a transaction the row keeps the plain timestamp from the items.
            return row;
        }

        String date = mJni.timestamp2Date(pt.created_ts);
        // Formatted in the transaction's own currency, not the device's.
        String amount = mJni.formatLocalPriceCurrencyCode(pt.payment, pt.currency_code);
        // The note comes as HTML; turning it into plain text drops the tags, so the plain row
        // shows no markup.
        String note = Html.fromHtml(mJni.buildPaymentTransactionNote(pt)).toString();
        row.setText(date + "   " + amount + "   " + note);

        return row;
    }
}
