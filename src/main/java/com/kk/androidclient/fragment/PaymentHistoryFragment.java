/*
 * Shows a list of payment history rows that the user can pull down to refresh. onCreate gets the
 * SharedViewModel from the main activity's ViewModelProvider, so every fragment asking that
 * activity gets the same model instance. onCreateView inflates the layout, wires the
 * pull-to-refresh and fills the list once. onViewCreated then subscribes to the model's server
 * data-ready signal, so data that arrives later rebuilds the list. Each rebuild reads the history
 * strings from mJni and sets a new adapter.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.PaymentHistoryArrayAdapter;
import com.kk.androidclient.util.SharedViewModel;

public class PaymentHistoryFragment extends Fragment
{
    private static final String TAG = PaymentHistoryFragment.class.getSimpleName();

    /**
     * The adaptor singleton supplies the history rows and the refresh request.
     */
    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    ListView  mListView;
    /**
     * Set in onCreate; onViewCreated needs it to register its observer.
     */
    SharedViewModel mModel;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        MainActivity mainAct = MainActivity.getInstance();

        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        ViewModelProvider viewModelProvider = new ViewModelProvider( mainAct );
        mModel = viewModelProvider.get( SharedViewModel.class );
    } // onCreate

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // The list is rebuilt on a server data-ready signal while at least STARTED (also when paused
        // under a dialog); a signal that came while stopped is delivered again on return.
        mModel.getKkWebServerDataReady().observe( getViewLifecycleOwner(), entity -> {
            if ( getViewLifecycleOwner().getLifecycle().getCurrentState().isAtLeast( Lifecycle.State.STARTED ) ) {
                Log.e( TAG, "observe called" );
                setupView();
            } // in 'active' state
        } ); // onChanged
    } // onViewCreated

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        // The value from the base call is not used; this method builds and returns its own view.
        super.onCreateView( inflater, container, savedInstanceState );

        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return null; }

        mainAct.setToolbarTitle( getString( R.string.payment_history_a_year ) );

        View view = inflater.inflate( R.layout.fragment_payment_history, container, false);

        // Must be assigned before setupView runs, which happens just below and in the observer.
        mListView = view.findViewById( R.id.listview );

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById( R.id.pullToRefresh );
        // The spinner is stopped at once, not when data comes back. The list changes only on a
        // later setupView call, such as the one made by the data-ready observer.
        swipeRefreshLayout.setOnRefreshListener( () -> {
            mJni.doRefreshFromServer();
            swipeRefreshLayout.setRefreshing( false );
            } );
        // Fills the list with what mJni already holds, so the screen is not empty while it waits
        // for a signal.
        setupView();

        return view;
    } // onCreateView

    /**
     * Each call replaces the adapter, so rows from the previous snapshot are dropped, not merged.
     */
    public void setupView()
    {
        // fill the list with the current payment history
        String[] paymentHistory = mJni.getPaymentHistoryList();

        PaymentHistoryArrayAdapter adapter = new PaymentHistoryArrayAdapter( getContext(), paymentHistory );
        mListView.setAdapter( adapter );
    } // setupView

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    } // onResume

    @Override
    public void onPause()
    {
        super.onPause();
    } // onPause

} // class PaymentHistoryFragment
