/*
 * Backs an expandable service list in which group rows come from the title list and child counts
 * come from the detail map keyed by each title. Each child row's text and icon are not taken from
 * the map's strings; they are read through the JNI singleton by group and child position.
 * getChildView asks the singleton for the group's service type, fetches that service's values, and
 * fills the name, price fields and promotion message. For data packages it also marks the current
 * and backup services with different icons. Both view methods reuse convertView when one is given,
 * so most fields are explicitly set or cleared on each bind.
 */
package com.kk.androidclient.util;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;

import java.util.HashMap;
import java.util.List;

public class ServiceListCustomExpandableListAdapter extends BaseExpandableListAdapter{

    private final static String TAG = ServiceListCustomExpandableListAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Group titles in display order. getChildrenCount takes counts from this list and the map,
     * while getChildView reads values from the JNI layer by the same positions, so both sources
     * must list the same services in the same order.
     */
    private final List<String> expandableListTitle;
    /**
     * Child lists keyed by group title; a title with no entry yields zero children.
     */
    private final HashMap<String, List<String>> expandableListDetail;
    /**
     * Set from the main activity's ViewModelProvider in the constructor; stays null if no main
     * activity instance exists at that time.
     */
    SharedViewModel mModel;

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    public ServiceListCustomExpandableListAdapter(Context context, List<String> expandableListTitle,
                                                  HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;

        MainActivity ma = MainActivity.getInstance();
        if (ma == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        // Scoping the provider to the activity returns the same SharedViewModel instance that
        // other components scoped to that activity receive.
        mModel = new ViewModelProvider(ma).get(SharedViewModel.class);
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        String currentService = this.expandableListTitle.get(listPosition);

        List<String> values = this.expandableListDetail.get(currentService);
        if(values == null) return 0;

        return values.get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are just the child position, so the same id appears in every group.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.service_list_view_rowlayout, parent, false);
        }

        //jni
        int kkServiceType = mJni.getServiceTypeBy(listPosition);

        ImageView imageView =  convertView.findViewById(R.id.icon);

        // Values are looked up by service type and child position, so the third row of a group
        // calls getKkServiceValues(type, 2). A null result returns early and leaves the row with
        // whatever the inflated or recycled view already showed.
        kkServiceValues skv = mJni.getKkServiceValues(kkServiceType,expandedListPosition);
        if(skv == null) {
            Log.e("MyArrayAdapter", "No kk service found - getKkServiceValues returned null"
                    + " - serviceType:" + kkServiceType);

            return convertView;
        }

        TextView txView = convertView.findViewById(R.id.service_name);
        // Names and prices are passed through Html.fromHtml, so any markup in them is rendered as
        // styling rather than shown as tags.
        txView.setText(Html.fromHtml(skv.serviceName));

        txView = convertView.findViewById(R.id.service_price);
        // Empty or null price strings empty the text view, so a recycled row shows no old price.
        if(skv.servicePriceStr != null && !skv.servicePriceStr.isEmpty())
            txView.setText(Html.fromHtml(skv.servicePriceStr));
        else txView.setText("");

        txView = convertView.findViewById(R.id.service_price_local_currency);
        if(skv.servicePriceLocalCurrencyStr != null && !skv.servicePriceLocalCurrencyStr.isEmpty())
            txView.setText(Html.fromHtml(skv.servicePriceLocalCurrencyStr));
        else txView.setText("");

        txView = convertView.findViewById(R.id.service_price_average_monthly);
        if(skv.servicePriceAveragedMonthlyLocalCurrencyStr != null &&
                ! skv.servicePriceAveragedMonthlyLocalCurrencyStr.isEmpty()) {
            txView.setText(Html.fromHtml(skv.servicePriceAveragedMonthlyLocalCurrencyStr));
        } else txView.setText("");

        TextView tx =  convertView.findViewById(R.id.service_promotion_msg);
        String promMsg = skv.promotion_msg;
        if(promMsg.isEmpty()) {
            // Hidden, not removed, so a recycled row can show another service's promotion.
            tx.setVisibility(View.GONE);
        } else {
            tx.setVisibility(View.VISIBLE);
            tx.setText(Html.fromHtml(promMsg));
        }

        Log.i(TAG, "service list item - listPosition:"
                + listPosition + " expandedListPosition: "
                + expandedListPosition + " type: "
                + skv.serviceType + " name:" + skv.serviceName);


        //indicate isMain or isBackup for data service
        if(kkServiceType == JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE) {
            // The current and backup service indexes are converted to positions within the
            // data-package group so they can be compared with expandedListPosition; the >= 0
            // checks mean a negative position never marks a row.
            int currDataServiceInd = mJni.getDataServicePosition(
                                            mJni.getCurrentServiceIndex());
            int backDataServiceInd = mJni.getDataServicePosition(
                                            mJni.getBackupServiceIndex());

            // If one position is both current and backup, this branch is tested first, so the row
            // gets the current-service icon.
            if(currDataServiceInd == expandedListPosition && (currDataServiceInd >= 0)) {
                Log.i(TAG, "This is the user ordered service:"
                        + listPosition + " expandedListPosition: "
                        + expandedListPosition + " type: "
                        + skv.serviceType + " name:" + skv.serviceName);
                imageView.setImageResource(R.drawable.ic_check_circle_blue_24dp);

            } else if (backDataServiceInd == expandedListPosition && backDataServiceInd >= 0) {
                imageView.setImageResource(R.drawable.ic_check_circle_light_blue_24dp);

            } else {
                imageView.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
            }


        } else {
            // Non-data rows clear the icon so a recycled data row's check mark does not carry
            // over.
            imageView.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Counts come from the detail map, not the JNI layer; a title missing from the map gives
        // 0, so the group expands to nothing.
        List<String> values = this.expandableListDetail.get(this.expandableListTitle.get(listPosition));

        if(values == null) return 0;

        return values.size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.service_list_group, parent, false);
        }

        TextView listTitleTextView =  convertView.findViewById(R.id.listTitle);
        // Group titles are also rendered as HTML.
        listTitleTextView.setText(Html.fromHtml(listTitle));

        // Colours are read from the main activity's resources on every call; without a main
        // activity instance the method returns null instead of the inflated view.
        MainActivity ma = MainActivity.getInstance();
        if(ma == null) {
            Log.e(TAG, "null main activity");
            return null;
        }

        convertView.setBackgroundColor(ma.getResources().getColor(R.color.kk_light_grey2));
        listTitleTextView.setTextColor(ma.getResources().getColor(R.color.DeepSkyBlue));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every child row is reported as selectable.
        return true;
    }
}
