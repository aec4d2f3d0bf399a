package com.kk.androidclient.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.kk.androidclient.activity.MainActivity;

/**
 * Region rows with a radio button; the region whose code is the model's selected region code is
 * checked. The items are the display names from getRegionDisplayNames(freeOnly), so a row's
 * position is a display index, mapped to its region index with getRegionIndex.
 */
public class ServersArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = ServersArrayAdapter.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    SharedViewModel mModel;

    public ServersArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_single_choice, values);

        MainActivity ma = MainActivity.getInstance();
        if (ma == null) {
            Log.e(TAG, "null main activity");
            // mModel stays null, and then every row shows unchecked.
            return;
        }

        // Scoped to the activity, so the selection is the one its other screens share.
        mModel = new ViewModelProvider(ma).get(SharedViewModel.class);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);

        boolean selected = false;
        if (mModel != null) {
            // The row position is a display index, not a region index; the two differ once regions
            // are left out.
            int regionIndex = mJni.getRegionIndex(position, mModel.isPremium, mJni.getRegionTypes());
            // getRegionCode gives "" for an index out of range.
            String regionCode = mJni.getRegionCode(regionIndex);
            // An empty code never counts as a match, so an out-of-range index is not checked even
            // when the selected code is empty too.
            selected = !regionCode.isEmpty() && regionCode.equals(mModel.getSelectedRegionCode());
        }
        // Set on every call, since a recycled row can still carry the check mark of the row it
        // showed before.
        row.setChecked(selected);

        return row;
    }
}
