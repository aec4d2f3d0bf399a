/*
 * Lists the orderable services in two expandable groups, data plans then point packages, and
 * handles a tapped child by opening the detail screen or, for a free data plan, switching to it
 * directly. onCreateView builds the group-to-names map from the adaptor, hands it to the adapter
 * and expands the data plan group. Each child click goes to processSelection, which looks up the
 * service by the group's type and the child position. The chosen service's index is passed to
 * ServiceDetailFragment under BUNDLE_INDEX. On every resume the model's point-worth message is
 * shown through the activity.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.ServiceListCustomExpandableListAdapter;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.kkServiceValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ServiceListFragment extends Fragment {
    private static final String TAG = ServiceListFragment.class.getSimpleName();

    /**
     * Key under which processSelection stores the service index that ServiceDetailFragment reads
     * as its position.
     */
    public static final String BUNDLE_INDEX = "BUNDLE_INDEX";

    JniAdaptorSingleton jni = JniAdaptorSingleton.getInstance(null);
    SharedViewModel mModel;

    LinkedHashMap<String, List<String>> expandableListDetail;
    List<String> expandableListTitle;
    ExpandableListAdapter expandableListAdapter;
    ExpandableListView expandableListView;

    public ServiceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
    }

    public void processSelection(int groupPosition, int childPosition, View v) {

        // The group position becomes a service type, and the child position indexes services of
        // that type. This lines up only if getServiceTypeBy follows the group order built in
        // fillExpandableListWithData.
        int groupServiceType = jni.getServiceTypeBy(groupPosition);
        kkServiceValues theService = jni.getKkServiceValues(groupServiceType, childPosition);
        if(theService == null) {
            Log.e(TAG,"No kk service found - getKkServiceValues returned null for group:"+groupPosition+" child:"+childPosition);
            return;
        }
        int serviceType = theService.serviceType;
        long selectedServiceId = theService.serviceId;
        long currentId = jni.getCurrentServiceId();
        double amount = theService.promPrice;

        Bundle bundle = new Bundle();
        // theService.index is passed on rather than childPosition, because the detail screen looks
        // services up by that index alone.
        bundle.putInt(ServiceListFragment.BUNDLE_INDEX, theService.index);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        boolean userIsInAFreeTrial = jni.isFreeTrialService();

        if (serviceType == JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE) { // data plan
            // A priced data plan can't be ordered while data remains and a backup already exists,
            // unless the user is on the free trial. The detail screen repeats this check without
            // the trial exemption.
            if(amount > 0) {
                if (!userIsInAFreeTrial && !jni.isDataExhaustedOrExpired() && jni.getBackupServiceId() > 0) {
                    Toast.makeText(mainActivity, getString(R.string.no_ordering_data_already_has_2), Toast.LENGTH_LONG).show();
                    goBackToPreviousFragment(v);
                    return;
                }
            } else {
                // A data plan priced at zero or less is switched to here without opening the
                // detail screen. It must differ from the current plan, its data must be exhausted
                // or expired, and no backup may be waiting.
                if(selectedServiceId == currentId) {
                    Toast.makeText(mainActivity, getString(R.string.pick_a_different_plan), Toast.LENGTH_LONG).show();
                    return;
                }
                if((!jni.isDataExhaustedOrExpired()) || jni.getBackupServiceId() > 0) {
                    Toast.makeText(mainActivity, getString(R.string.paid_service_data_not_used_cannot_switch_to_free_service), Toast.LENGTH_LONG).show();
                    return;
                }
                mainActivity.connectKkInBackgroundIfNotConnected();
                Log.i(TAG, "connect kk and switch service to "+selectedServiceId);

                jni.switchToService(selectedServiceId);
                Log.i("MaintActivity", "switch set use premium flag since user just purchased data:"+selectedServiceId);

                Toast.makeText(mainActivity, getString(R.string.switched_to_free_trial), Toast.LENGTH_LONG).show();


                // Moves to the connect screen after the switch, as the points purchase path of the
                // detail screen also does.
                mModel.gotoConnectGoPremiumConnect();
                return;
            }
        }

        // Priced data plans that pass the check above, and every point package, reach this
        // navigation.
        Navigation.findNavController(mainActivity, R.id.nav_host_fragment).navigate(R.id.navigation_service_detail, bundle);
    }

    public void goBackToPreviousFragment(View v) {
        // popBackStack returns false when there was nothing to pop.
        if (!Navigation.findNavController(v).popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
        }
    }


    /**
     * LinkedHashMap keeps insertion order, so data plans become group 0 and point packages group
     * 1. expandGroup(0) in onCreateView and getServiceTypeBy in processSelection both rely on that
     * order.
     */
    public LinkedHashMap<String, List<String>> fillExpandableListWithData() {
        LinkedHashMap<String, List<String>> expandableListDetail = new LinkedHashMap<>();


        ArrayList<String> pointsList = jni.getServiceList(JniAdaptorSingleton.SERVICE_TYPE_POINT); // point packages

        ArrayList<String> dataServicesList = jni.getServiceList(JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE); // data plans

        String servicesGroupLabel = getString(R.string.service_group_data_package);
        String pointsGroupLabel = getString(R.string.service_group_points);

        expandableListDetail.put(servicesGroupLabel, dataServicesList);
        expandableListDetail.put(pointsGroupLabel, pointsList);

        return expandableListDetail;
    }


        @Override
        public View onCreateView (
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
        ){
            super.onCreateView(inflater, container, savedInstanceState);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity == null) {
                Log.e(TAG, "null main activity");
                return null;
            }
            mainActivity.setToolbarTitle(getString(R.string.title_order_data_or_points));

            jni.printAllServices();
            View root = inflater.inflate(R.layout.fragment_service_list, container, false);

            expandableListView = root.findViewById(R.id.expandableListView);
            expandableListDetail = fillExpandableListWithData();
            // Titles are copied from the key set in the same insertion order that the adapter's
            // groups follow.
            expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());
            expandableListAdapter = new ServiceListCustomExpandableListAdapter(mainActivity, expandableListTitle, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.expandGroup(0);
            expandableListView.setOnGroupExpandListener(groupPosition -> {
            });
            expandableListView.setOnGroupCollapseListener(groupPosition -> {
            });
            expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            // root is passed on as the view for navigation, and returning false leaves the click
            // unconsumed.
            processSelection(groupPosition, childPosition, root);
            return false;
        });

        return root;
    }

    public void showInitialSnackbarMsg() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        String pointMsg = mModel.formatPointWorthMessage();
        Log.e(TAG, "About to show point balance and its worth:" + pointMsg );
        mainActivity.onetimeShowToastMessege(pointMsg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the detail screen; whether the message
        // repeats depends on the activity's onetimeShowToastMessege.
        showInitialSnackbarMsg();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
