/*
 * Shows the server regions and applies the user's choice to the activity-scoped SharedViewModel.
 * setupView fills the list from the native region names, filtered by the model's premium flag. It
 * runs when the view is built and again whenever the model's data-ready LiveData fires while the
 * view is resumed; pull-to-refresh asks the native layer to refresh from the server. Tapping a row
 * pops back, maps the row to a region index and records it. It then either offers premium to a
 * free user who picked a premium region, or, when connected, flags a reconnect and starts a
 * background disconnect. onCreate must set mModel before onCreateView and onViewCreated use it.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.ServersArrayAdapter;
import com.kk.androidclient.util.SharedViewModel;

public class ServerListFragment extends Fragment {

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    ListView mListView;

    SharedViewModel mModel;

    private static final String TAG = ServerListFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        // The model holds the premium flag, the selected and prior region, and the connection
        // state shared with the activity's other fragments.
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); //call this always
        // The Boolean value is ignored; the adapter is rebuilt only when the view lifecycle is
        // RESUMED, so deliveries that arrive earlier are skipped and the list built in
        // onCreateView stays.
        final Observer<Boolean> doRefreshObserver = KkWebServerDataReady -> {
            if (getViewLifecycleOwner().getLifecycle().getCurrentState() ==
                    Lifecycle.State.RESUMED) {
                Log.e(TAG, "observe called");
                setupView();
            }
        };
        // Bound to the view lifecycle owner, so the observer is dropped when the view is destroyed
        // and is added again for a new view.
        mModel.getKkWebServerDataReady().observe(getViewLifecycleOwner(), doRefreshObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return null;
        }
        mainActivity.setToolbarTitle(getString(R.string.select_a_server));

        View rootView = inflater.inflate(R.layout.fragment_server_list, container, false);
        mListView = rootView.findViewById(R.id.listview);

        mListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Navigation happens first, using the tapped row to find the NavController; the rest
            // of the handler still runs and works only on the model and the activity.
            goBackToPreviousFragment(view);
            String[] countryCodes = mJni.getRegionCodes();
            if (countryCodes == null) {
                //getRegionCodes should never return null
                return;
            }
            int[] regionTypes = mJni.getRegionTypes();
            if (regionTypes == null) {
                return;
            }
            MainActivity currentActivity = MainActivity.getInstance();
            if (currentActivity == null) {
                Log.e(TAG, "null main activity");
                return;
            }
            if (currentActivity.mService == null) {
                Log.d("ConnectFeagment", "Something is wrong. mService is null");
                return;
            }

            // The displayed rows depend on the premium flag, so the row position is mapped through
            // the native layer with the same flag and the region types to get an index into
            // countryCodes.
            int selectedRegionIndex =
                    mJni.getRegionIndex(position, mModel.isPremium, regionTypes);
            // Read before setPriorSelectedRegionPos overwrites it below, so the change test
            // compares against the earlier choice.
            int priorRegionIndex = mModel.getPriorSelectedRegionPos();

            mModel.setSelectedRegionIndex(selectedRegionIndex);
            mModel.setSelectedRegionCode(countryCodes[selectedRegionIndex]);
            Log.d(TAG, "Selected region code [" + mModel.getSelectedRegionCode() +
                    "] No " + selectedRegionIndex +
                    " selected. Prior selected region pos:" +
                    mModel.getPriorSelectedRegionPos());

            //record that we have processed this selection to check if there is a future change
            mModel.setPriorSelectedRegionPos(selectedRegionIndex);
            //only act if the selection differs from the prior one
            if (priorRegionIndex != selectedRegionIndex && priorRegionIndex != -1 ||
                    ((priorRegionIndex == -1 && selectedRegionIndex != 0))) {
                // Reached when the choice changed from a recorded prior, or when there is no prior
                // (-1) and the index is not 0; e.g. 2→3 acts, while 2→2 and -1→0 do not. A region
                // type of 1 marks a premium region here.
                if (!mModel.isPremium && regionTypes[selectedRegionIndex] == 1) {
                    //free user selected a premium server - offer to turn on premium
                    String title = getString(R.string.turn_on_premium);
                    String message = getString(R.string.turn_on_premium_msg);
                    String posBtnCaption = getString(R.string.ok_on_button);
                    String negBtnCaption = getString(R.string.cancel_on_button);
                    // The dialog is shown on the UI thread. The positive action turns premium on
                    // through the model; the negative action restores the earlier region and turns
                    // it off.
                    mainActivity.runOnUiThread(() -> {
                        currentActivity.userChoice(title, message, posBtnCaption,
                                negBtnCaption,
                                () -> mModel.setPremiumServiceFlagNotifyObservers(true),
                                () -> {
                                    //so that the radio button is showing the new correct value
                                    int restoredRegionIndex = Math.max(priorRegionIndex, 0);
                                    mModel.setSelectedRegionIndex(restoredRegionIndex);
                                    mModel.setSelectedRegionCode(
                                            countryCodes[restoredRegionIndex]);
                                    //record that we have processed this selection to check
                                    //if there is a future change
                                    mModel.setPriorSelectedRegionPos(restoredRegionIndex);
                                    // Setting the flag to false also notifies observers, so the
                                    // selection shown is refreshed after the restore.
                                    mModel.setPremiumServiceFlagNotifyObservers(false);
                                });
                    });
                } else {
                    //Still on Free servers or premium customers
                    //Disconnect and connect again after server change
                    if (mModel.getIsConnected()) {
                        Log.d(TAG, "Different server selected, disconnect and connect"
                                + " again after server switch ");
                        // The flag is written to the model before the disconnect starts. When not
                        // connected, the new region is only recorded.
                        mModel.setConnectAfterDisconnectFlag(true);
                        currentActivity.disconnectKkInBackground();
                        Log.d(TAG, "disconnectKkInBackground called " +
                                "after server switch ");
                    }
                }
            }
        });

        SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            mJni.doRefreshFromServer();
            // The spinner stops as soon as doRefreshFromServer returns, not when new region data
            // arrives.
            pullToRefresh.setRefreshing(false);
        });

        setupView();
        // The bottom bar's visibility follows whether the native layer reports its initial
        // check-in as done.
        mainActivity.showBottomNavigationBar(mJni.initialKkCheckinDone());
        return rootView;
    }

    /**
     * Fills the list view with the region display names.
     */
    public void setupView() {
        // Passes true for non-premium users, so the rows shown depend on the premium flag; each
        // call installs a new adapter in place of the old one.
        String[] regionNames = mJni.getRegionDisplayNames(!mModel.isPremium);
        ServersArrayAdapter currentAdapter =
                new ServersArrayAdapter(getContext(), regionNames);
        mListView.setAdapter(currentAdapter);
    }

    /**
     * Pop back to the previous fragment from code that's not on a click
     */
    public void goBackToPreviousFragment(View view) {
        NavController navController = Navigation.findNavController(view);

        // A false result means there was nothing to pop; it is only logged, and the click handler
        // carries on.
        if (!navController.popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
