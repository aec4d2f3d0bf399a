/*
 * Builds and refreshes the account profile screen: account code and version, service and
 * data-usage bar, the L2TP account section, points, payments, referrer, email and mobile rows.
 * onCreateView inflates the layout, caches the child views in fields and calls setupView, which
 * re-reads every value from the JNI adaptor singleton each time it runs. onViewCreated observes a
 * data-ready flag on the activity-scoped SharedViewModel and reruns setupView while the view is
 * resumed. Because setupView detaches and reattaches some cached views, those views must be
 * captured before its first call. onResume shows a count-limited toast and then lets the activity
 * handle any pending deep link.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.KkApp;
import com.kk.androidclient.util.L2tpAcctsArrayAdapter;
import com.kk.androidclient.util.SharedViewModel;

import java.util.Locale;

public class ProfileFragment extends Fragment {
    private static final String TAG = "ProfileFragment";

    View mProfileView;
    /**
     * Fetched once when the fragment object is constructed; every value shown on this screen is
     * read through this adaptor.
     */
    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    /**
     * Scoped to the activity, so the same instance, and its counters, is shared with other
     * fragments of that activity and outlives this fragment's view.
     */
    SharedViewModel mModel;

    private TextView mAppIDTextView;
    private TextView mAppVersionTextView;
    private TextView mSharedDataPackageHeaderTextView;
    private TextView mSharingAcctsHeaderTextView;
    private TextView mSharingAcctsFooterTextView;
    private TextView mCurrentServiceTextView;
    private TextView mDataUsedProgressBarText;
    private ProgressBar mDataUsedProgressBar;
    private TextView mDataUsedProgressBarTermText;
    private TextView mAppName;
    private TextView mMyAppDescView;

    /**
     * These views are kept as fields because setupView removes them from their parent layouts and
     * later adds the same objects back.
     */
    ListView mListView;
    LinearLayout mL2tpButtonLinearLayout;
    LinearLayout mL2tpListLinearLayout;

    TextView mL2tpAcctsFooterNoteView;

    /**
     * Status text and request button share one slot in mL2tpButtonLinearLayout; setupView leaves
     * at most one of them attached.
     */
    private TextView mRequestFreeL2tpAcctStatus;

    private Button mOrderButton;
    private Button mRequestFreeL2tpAcctButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no activity exists yet, mModel stays unset for this instance.
        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(TAG, "null main activity");
            return;
        }
        mModel = new ViewModelProvider(activity).get(SharedViewModel.class);
    }

    @Override
    public void onDestroyView()   {
        super.onDestroyView();
    }

    /**
     * Chooses the toolbar title by whether the account code from the adaptor is empty.
     */
    private String getProfileTitle(){
        String profile_title;
        if (mJni.getKkAccountCode().isEmpty())
            profile_title = getString(R.string.connect_kk_first);
        else
            profile_title = getString(R.string.title_profile_mine);
        return profile_title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(TAG, "null main activity");
            return null;
        }

        // Title is set on each view creation, so it reflects the account code as it stands at that
        // moment.
        activity.setToolbarTitle(getProfileTitle());

        mProfileView = inflater.inflate(R.layout.fragment_profile, container, false);

        // Pull-to-refresh asks the adaptor to refresh from the server and clears the indicator at
        // once; this listener itself does not redraw the screen.
        SwipeRefreshLayout pullToRefresh = mProfileView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mJni.doRefreshFromServer();
                        pullToRefresh.setRefreshing(false);
                    }
                }
        );

        mAppIDTextView = mProfileView.findViewById(R.id.app_id_msg);
        mAppVersionTextView = mProfileView.findViewById(R.id.app_name_version_msg);
        mSharedDataPackageHeaderTextView = mProfileView.findViewById(R.id.shared_data_package_header);
        mOrderButton = mProfileView.findViewById(R.id.btnOrderService);
        // Navigates to the service list destination using the controller that owns the clicked
        // view.
        mOrderButton.setOnClickListener(v -> {
            Log.d(TAG, "Order Service button clicked.");
            NavController nc = Navigation.findNavController(v);
            nc.navigate(R.id.navigation_service_list);
        });

        mSharingAcctsHeaderTextView = mProfileView.findViewById(R.id.sharing_accts_header);
        mSharingAcctsFooterTextView = mProfileView.findViewById(R.id.sharing_accts_footer);
        mCurrentServiceTextView = mProfileView.findViewById(R.id.current_service);
        mDataUsedProgressBarText = mProfileView.findViewById(R.id.dataUsedProgressBarText);
        mDataUsedProgressBar = mProfileView.findViewById(R.id.dataUsedProgressBar);
        mDataUsedProgressBarTermText = mProfileView.findViewById(R.id.dataUsedProgressBarTermText);

        mAppName = mProfileView.findViewById(R.id.app_name);
        mMyAppDescView = mProfileView.findViewById(R.id.desc);

        // List, footer note, button and status are all looked up here while still attached, before
        // setupView may detach any of them.
        mListView = mProfileView.findViewById(R.id.listview);
        mL2tpAcctsFooterNoteView = mProfileView.findViewById(R.id.l2tp_accts_footer_note);

        mL2tpButtonLinearLayout = mProfileView.findViewById(R.id.l2tp_button_layout);
        mL2tpListLinearLayout = mProfileView.findViewById(R.id.l2tp_list_layout);

        mRequestFreeL2tpAcctButton = mProfileView.findViewById(R.id.request_free_l2tp_btn);
        mRequestFreeL2tpAcctStatus = mProfileView.findViewById(R.id.request_free_l2tp_status);

        // Needs every field above assigned first; this draws the screen once with the data
        // available now.
        setupView();

        return mProfileView;
    }

    // register data ready observer
    @Override
    public void onViewCreated(@NonNull  View view, Bundle savedInstanceState) {
        // The observer is tied to the view lifecycle, so it stops when this view is destroyed; the
        // emitted value is ignored and any change triggers a full redraw.
        super.onViewCreated(view, savedInstanceState);
        mModel.getKkWebServerDataReady().observe(getViewLifecycleOwner(), dataReady -> {
            // Changes delivered while the view is only started are dropped; onCreateView has
            // already drawn the screen, so only updates that arrive while resumed redraw it.
            if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
            {
                Log.i(TAG, "observe called");
                setupView();
                MainActivity activity = MainActivity.getInstance();
                if (null == activity) {
                    Log.e(TAG, "null main activity");
                    return;
                }
                // Hides the spinner that the request button or the pending-accounts timer shows
                // before asking for new data.
                activity.spinningGearHide();
            }
        });
    }

    public void showInitialSnackbarMsg(){
        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(TAG, "null main activity");
            return;
        }

        if (mJni.isReferredByEntered()) {
            // Post-increment compares the old count, then adds one; with a limit of 3 the toast
            // appears at counts 0, 1 and 2 only, and the count lives in the shared model so it
            // persists across view recreation. The count only grows while a referrer has been
            // entered.
            if (mModel.referFriendMsgShowCount++ < mModel.referFriendMsgShowLimit) //limit to show just a few times
                activity.onetimeShowToastMessege(mJni.getReferFriendShortAd());
        }
    }

    /**
     * Free-trial service measures app data, other service measures premium data; the byte count is
     * divided by 10^9 to get decimal GB.
     */
    public void showDataUsedPercentAndFaction() {
        String dataUsedPercentStr;
        String dataUsedFractionStr;
        long appDataUsedLong;

        if (mJni.isFreeTrialService()) {
            appDataUsedLong = mJni.getAppDataUsedLong();
        } else {
            appDataUsedLong = mJni.getPremiumDataUsedLong();
        }
        double appDataUsed = appDataUsedLong / 1000000000.0;
        String premiumEffectiveDataLimitGB = mJni.getPremiumEffectiveDataLimitGB();

        // An unparsable limit string leaves the limit at 0, which yields a bar with max 0 and
        // progress 0.
        double dataLimitGB = 0;
        try {
            dataLimitGB = Double.parseDouble(premiumEffectiveDataLimitGB);
        } catch(NumberFormatException e) {
            Log.d(TAG, " parseDouble exception for string: [" + premiumEffectiveDataLimitGB + "]; use 0 instead and continue. - " + e.getMessage());
        }

        // The percent and fraction texts come from the adaptor for the same byte count and are
        // independent of the bar math below.
        dataUsedPercentStr = mJni.getDataUsedStr(appDataUsedLong, JniAdaptorSingleton.DATA_PERCENT);
        dataUsedFractionStr = mJni.getDataUsedStr(appDataUsedLong, JniAdaptorSingleton.DATA_FRACTION);
        // Bar units are hundredths of a GB and usage is capped at the limit, so progress never
        // exceeds max; e.g. 2,555,000,000 bytes with limit "10" gives max 1000 and progress 255,
        // the cast truncating 255.5.
        int progress = (int) (Math.min(appDataUsed, dataLimitGB) * 100);
        double progressLimit = dataLimitGB * 100;
        mDataUsedProgressBar.setMax((int) (progressLimit));
        mDataUsedProgressBar.setProgress(0);
        mDataUsedProgressBar.setProgress(progress);

        Log.d(TAG, "progress bar: progress/limit (*100): " + progress + "/" + (int) (progressLimit));

        mDataUsedProgressBarText.setText(dataUsedPercentStr + " " + dataUsedFractionStr);
    }

    public String getServiceTermDescription() {
        return (mJni.getServiceTermString());
    }

    /**
     * Re-reads all profile data and rewrites every row; it can run many times on the same view, so
     * it adds views only when absent and replaces click listeners each call.
     */
    public void setupView() {
        String msg;

        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(TAG, "null main activity");
            return;
        }

        mAppIDTextView.setText(String.format(Locale.getDefault(), getString(R.string.app_id_msg), mJni.getKkAccountCode().toString()));
        mAppVersionTextView.setText(String.format(Locale.getDefault(), getString(R.string.app_name_version_msg), mJni.getAppCurrentVersion()));

        // Free-trial service gets its own pair of section headers; header and footer strings
        // contain markup, hence Html.fromHtml.
        String shared_data_package_header = mJni.isFreeTrialService() ?
                KkApp.getContext().getString(R.string.header_app_data_package) :
                KkApp.getContext().getString(R.string.header_shared_data_package);
        String sharing_accts_header = mJni.isFreeTrialService() ?
                KkApp.getContext().getString(R.string.header_my_accts):
                KkApp.getContext().getString(R.string.header_sharing_accts);
        mSharedDataPackageHeaderTextView.setText(Html.fromHtml(shared_data_package_header));
        mSharingAcctsHeaderTextView.setText(Html.fromHtml(sharing_accts_header));
        mSharingAcctsFooterTextView.setText(Html.fromHtml(KkApp.getContext().getString(R.string.sharing_accts_footer)));
        mCurrentServiceTextView.setText(Html.fromHtml(mJni.getServiceNames(true)));
        mDataUsedProgressBarTermText.setText(getServiceTermDescription());
        showDataUsedPercentAndFaction();

        msg = "App" + mJni.getKkAccountCode();
        mAppName.setText(Html.fromHtml(msg));

        // Uses app data used whatever the service type, unlike the progress bar, which switches to
        // premium data for paid service.
        long app_data_bytes = mJni.getAppDataUsedLong();
        msg = mJni.formatDataGBStr(app_data_bytes);
        mMyAppDescView.setText(msg);

        // With accounts or a pending request the request button is removed; pending or deleted
        // then shows the status text, otherwise the status is removed too.
        if (mJni.userHasL2tpAccts() || mJni.l2tpAcctsPending()) {
            mL2tpButtonLinearLayout.removeView(mRequestFreeL2tpAcctButton);

            if (mJni.l2tpAcctsPending() || mJni.isL2tpAcctsDeleted()) {
                // addView on a view that is already a child throws, so the status is added only
                // when it is not found inside the layout.
                if (null == mL2tpButtonLinearLayout.findViewById(R.id.request_free_l2tp_status)) {
                    mL2tpButtonLinearLayout.addView(mRequestFreeL2tpAcctStatus);
                }

                if (mJni.l2tpAcctsPending()) {
                    msg = KkApp.getContext().getString(R.string.l2tp_accts_pending);
                } else {
                    msg = KkApp.getContext().getString(R.string.l2tp_accts_tried);
                }

                mRequestFreeL2tpAcctStatus.setText(msg);
                if (mJni.l2tpAcctsPending()) {
                    // The timer is static on MainActivity, so only one check is scheduled; if
                    // setupView runs again while still pending and the timer exists, the status
                    // switches to the pending-too-long text instead.
                    if (MainActivity.mL2tpAcctsPendingCheckTimer == null) {
                        //wait for a check to fix the condition
                        long l2tp_temp_accts_check_offset = 65000;
                        // After a delay value of 65000 the task shows the spinner and asks the
                        // model for a check-in; it fetches the current activity rather than the
                        // captured one, and the spinner call is posted to the UI thread.
                        MainActivity.mL2tpAcctsPendingCheckTimer = activity.runTaskInBackground(
                                l2tp_temp_accts_check_offset,
                                MainActivity.mL2tpAcctsPendingCheckTimer, () -> {
                                    MainActivity currentActivity = MainActivity.getInstance();
                                    if (null == currentActivity) {
                                        Log.e(TAG, "null main activity");
                                        return;
                                    }
                                    currentActivity.runOnUiThread(() -> {
                                        currentActivity.spinningGearShow();
                                    });
                                    mModel.requestCheckin();
                                });
                    } else {
                        msg = KkApp.getContext().getString(R.string.l2tp_accts_pending_too_long);
                        mRequestFreeL2tpAcctStatus.setText(msg);
                    }
                }
            } else {
                mL2tpButtonLinearLayout.removeView(mRequestFreeL2tpAcctStatus);
            }

        } else {
            // No accounts and nothing pending: make sure the request button is attached and the
            // status text is not.
            if (null == mL2tpButtonLinearLayout.findViewById(R.id.request_free_l2tp_btn)) {
                mL2tpButtonLinearLayout.addView(mRequestFreeL2tpAcctButton);
            }
            mL2tpButtonLinearLayout.removeView(mRequestFreeL2tpAcctStatus);

            // The click handler checks state again at click time: deleted accounts without valid
            // paid data prompt a purchase, existing accounts just log and return, otherwise a
            // free-account request is sent and the spinner shown until the data-ready observer
            // hides it.
            mRequestFreeL2tpAcctButton.setOnClickListener(view -> {
                if (mJni.isL2tpAcctsDeleted() && !mJni.isPaidDataStillValid()) {
                    //l2tp accounts have been deleted, ask user to purchase data to get l2tp accounts
                    activity.askUserToPurchaseDataToGetL2tpAccounts();
                } else if (mJni.userHasL2tpAccts()) {
                    Log.e(TAG, "Something is wrong - user has l2tp accounts but the get l2tp account button was shown and user has clicked it - just return");
                    return;
                } else {
                    Log.d(TAG, "Request free L2tp accts button clicked.");
                    activity.spinningGearShow();
                    mModel.requestFreeL2tpAccts();
                }
            });
        }

        // Without accounts the list and footer note are both removed; with accounts each is
        // reattached only if it is not already a child.
        if (!mJni.userHasL2tpAccts()) {
            mL2tpListLinearLayout.removeAllViews();
        } else {
            if (null == mL2tpListLinearLayout.findViewById(R.id.listview)) {
                mL2tpListLinearLayout.addView(mListView);
            }
            if (null == mL2tpListLinearLayout.findViewById(R.id.l2tp_accts_footer_note)) {
                mL2tpListLinearLayout.addView(mL2tpAcctsFooterNoteView);
            }

            String l2tpAcctExpirationDate = mJni.getL2tpAcctExpirationDate();
            String l2tpAcctDeleteDate = mJni.getL2tpAcctDeleteDate();

            String footer_note;
            // Free trial: an ending trial shows the expiration date, an ended one shows the delete
            // date, otherwise no note; paid service shows the delete date only when expired and
            // about to be deleted.
            if (mJni.isFreeTrialService()) {
                if (mJni.isL2tpFreeTrialEnding()) {
                    footer_note = String.format(Locale.getDefault(), getString(R.string.l2tp_accts_footer_note_free_trial_about_to_expire), l2tpAcctExpirationDate);
                } else if (mJni.isL2tpFreeTrialEndedAboutToDelete()) {
                    footer_note = String.format(Locale.getDefault(), getString(R.string.l2tp_accts_footer_note_free_trial_about_to_delete), l2tpAcctDeleteDate);
                } else {
                    footer_note = "";
                }
            }
            //for paid service
            else {
                if (mJni.isL2tpPaidDataExpiredAboutToDelete()) {
                    footer_note = String.format(Locale.getDefault(), getString(R.string.l2tp_accts_footer_note_paid_about_to_delete), l2tpAcctDeleteDate);
                } else {
                    footer_note = getString(R.string.l2tp_accts_footer_note_paid);
                }
            }
            mL2tpAcctsFooterNoteView.setText(Html.fromHtml(footer_note));

            // The tapped row's position is passed on as the index of the account to show setup
            // steps for.
            mListView.setOnItemClickListener((adapter, view, position, id) -> {
                processSelection(position, view);
            });

            String[] values = mJni.getL2tpAcctList();

            // A new adapter is built from the current list on every call, replacing the previous
            // one.
            L2tpAcctsArrayAdapter adapter = new L2tpAcctsArrayAdapter(getContext(), values);
            mListView.setAdapter(adapter);

            // Cap the size of the ListView
            if (adapter.getCount() >= 2) {
                // Measures the first row with unspecified size specs (0, 0) to learn its natural
                // height.
                View listViewItem = adapter.getView(0, null, mListView);

                listViewItem.measure(0, 0);

                // Height is fixed at two rows, so with two or more accounts the list shows two
                // rows and scrolls; a single account keeps the layout's own height.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2 * listViewItem.getMeasuredHeight());
                mListView.setLayoutParams(params);
            }
        }

        TextView sharing_accts_footer_view = mProfileView.findViewById(R.id.sharing_accts_footer);
        String sharing_accts_footer = getString(R.string.sharing_accts_footer);
        sharing_accts_footer_view.setText(Html.fromHtml(sharing_accts_footer));

        // Points show with grouping; a positive balance also shows its dollar worth at 100 points
        // per dollar, e.g. 12345 points becomes "12,345", the worth text and "$123.45", with
        // separators following the default locale.
        int points = mJni.getKkPoints();
        String points_str = String.format(Locale.getDefault(), "%,d", points);
        String points_worth = "";

        if (points > 0) {
            double amount = Double.valueOf(points);
            amount = amount / 100.0;
            points_worth = String.format(Locale.getDefault(), "$%,.02f", amount);
            points_str += " " + getString(R.string.worth) + " " + points_worth;
        }

        String my_points_footer_msg = mJni.getMyPointsFooterMsg();

        // When the two referral award amounts sum to zero or less, the adaptor's footer message is
        // replaced by the initial policy text.
        if ((mJni.getReferralAwardPoints1st() + mJni.getReferralAwardPoints2nd()) <= 0)
            my_points_footer_msg = getString(R.string.point_policy_msg_initial);

        TextView points_text_view = mProfileView.findViewById(R.id.points_value);
        TextView points_footer_text_view = mProfileView.findViewById(R.id.points_footer);
        points_footer_text_view.setText(Html.fromHtml(my_points_footer_msg));

        //points
        points_text_view.setText(getString(R.string.points_balance));
        TextView points_balance_text_view = mProfileView.findViewById(R.id.points_more);
        points_balance_text_view.setText(points_str + " >");
        // Both the label and the value row open the point history, giving a larger tap target.
        points_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_point_history);
        });
        points_balance_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_point_history);
        });

        //payment
        TextView payment_text_view = mProfileView.findViewById(R.id.payment_history);
        TextView payment_more_text_view = mProfileView.findViewById(R.id.payments_more);
        // Label and arrow row both open the payment history.
        payment_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_payment_history);
        });
        payment_more_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_payment_history);
        });

        //Referred By
        TextView referred_by_footer_text_view = mProfileView.findViewById(R.id.referred_by_footer);
        TextView referred_by_text_view = mProfileView.findViewById(R.id.referred_by);
        referred_by_text_view.setText(getString(R.string.referred_by_prompt));
        TextView referred_by_more_text_view = mProfileView.findViewById(R.id.referred_by_more);
        // Each tap re-reads the code, so once a referrer is saved the rows stop navigating without
        // the listeners being replaced.
        referred_by_text_view.setOnClickListener(view -> {
            if (mJni.getReferredByCode() == 0) // 0 means not entered yet.
            {
                NavController nc = Navigation.findNavController(view);
                nc.navigate(R.id.navigation_referrer);
            } else {
                Log.d(TAG, "Referred_by already entered, can't be edited any more.");
            }
        });
        referred_by_more_text_view.setOnClickListener(view -> {
            if (mJni.getReferredByCode() == 0) // 0 means not entered yet.
            {
                NavController nc = Navigation.findNavController(view);
                nc.navigate(R.id.navigation_referrer);
            } else {
                Log.d(TAG, "Referred_by already entered, can't be edited any more.");
            }
        });
        // A positive code is shown in place of the arrow text; zero leaves the layout's own text
        // in place.
        long referred_by_code = mJni.getReferredByCode();
        if (referred_by_code != 0) {
            String referred_by_code_str = Long.toString(referred_by_code);
            referred_by_more_text_view.setText(referred_by_code_str);
        }

        String my_referrer_footer_msg = mJni.getMyReferrerFooterMsg();

        long referred_by_code_check = mJni.getReferredByCode(); // <0 means migrated account not eligible for referral entry
        // Zero shows the adaptor's prompt footer, a positive code clears the footer, and a
        // negative code shows the migrated-account text.
        if (referred_by_code_check == 0)
            referred_by_footer_text_view.setText(Html.fromHtml(my_referrer_footer_msg));
        else if (referred_by_code_check > 0)
            referred_by_footer_text_view.setText("");
        else
            referred_by_footer_text_view.setText(getString(R.string.account_migrated));

        // Contact info
        TextView contact_info_header = mProfileView.findViewById(R.id.contact_info_header);
        contact_info_header.setText(getString(R.string.contact_info_header));
        TextView contact_info_footer = mProfileView.findViewById(R.id.contact_info_footer);
        // The contact footer message comes from the adaptor and may contain markup.
        String contact_info_footer_msg = mJni.getMyContactInfoFooterMsg();
        contact_info_footer.setText(Html.fromHtml(contact_info_footer_msg));

        TextView email_text_view = mProfileView.findViewById(R.id.email);
        email_text_view.setText(getString(R.string.email));
        String email = mJni.getMyEmail();
        TextView email_more_text_view = mProfileView.findViewById(R.id.email_more);
        // The email row shows the stored address followed by an arrow; an empty address shows only
        // the arrow.
        email_more_text_view.setText(email + " >");
        String email_verified = ""; // no email / email not verified/ email verified
        // The verification label stays empty when there is no email, otherwise it reflects the
        // adaptor's verified flag.
        if (!mJni.getMyEmail().isEmpty()) {
            if (mJni.isEmailVerified()) {
                email_verified = getString(R.string.verified);
            } else {
                email_verified = getString(R.string.unverified);
            }
        }
        TextView email_verified_text_view = mProfileView.findViewById(R.id.email_verified);
        email_verified_text_view.setText(email_verified);
        email_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_email);
        });
        email_more_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_email);
        });

        TextView mobile_text_view = mProfileView.findViewById(R.id.mobile);
        mobile_text_view.setText(getString(R.string.mobile));
        // Mobile number is shown as stored, followed by an arrow, and both rows open the mobile
        // screen.
        String mobile = mJni.getMyMobile();
        TextView mobile_more_text_view = mProfileView.findViewById(R.id.mobile_more);
        mobile_more_text_view.setText(mobile + " >");

        mobile_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_mobile);
        });
        mobile_more_text_view.setOnClickListener(view -> {
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.navigation_mobile);
        });
    }

    /**
     * Passes the tapped row index under "BUNDLE_INDEX"; the controller is found through the
     * activity's nav host, and with no activity nothing happens.
     */
    public void processSelection(int i, View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_INDEX", i);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            NavController nc = Navigation.findNavController(activity, R.id.nav_host_fragment);
            nc.navigate(R.id.navigation_l2tp_setup_instructions_list, bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the activity check below because showInitialSnackbarMsg performs its own
        // check.
        showInitialSnackbarMsg();

        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(TAG, "null main activity");
            return;
        }

        // Called on every resume so a pending deep link can be followed from this tab.
        activity.deeplinkNavigateFromTabToFragment();
    }
}
