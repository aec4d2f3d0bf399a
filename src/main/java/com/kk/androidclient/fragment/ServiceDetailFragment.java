/*
 * Shows one service picked from the list, found by the index passed in the arguments, and lets the
 * user order it with points or with money. onCreateView reads the service from the JNI adaptor,
 * fills the labels, wires the checkbox, radio and button listeners, then branches on service type:
 * data plans may be paid with points and may become a backup order, while point packages are paid
 * only with money. Each checkbox or radio change reruns checkToEnablePayButton. showPayWithPoints
 * and showPayWithMoney switch the pay label and turn the money-only controls off or on. The pay
 * button either records a points purchase through the adaptor or hands the chosen method and
 * amount to MainActivity.startPayment.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.kkServiceValues;

import java.text.NumberFormat;
import java.util.Locale;

public class ServiceDetailFragment extends Fragment {
    private static final String TAG = ServiceDetailFragment.class.getSimpleName();

    /**
     * Adaptor over the native layer; every service lookup in this fragment goes through it by
     * mPosition.
     */
    JniAdaptorSingleton jni = JniAdaptorSingleton.getInstance(null);
    SharedViewModel mModel;

    /**
     * Index of the service in the adaptor's list, read from the arguments. It stays -1 until
     * onCreateView sets it, and every jni call that takes mPosition, including those in the pay
     * handler, depends on it.
     */
    int mPosition = -1;

    /**
     * When the lookup returns null, onCreateView returns before any listener is set, so the
     * methods reached from those listeners read it without a null check.
     */
    kkServiceValues mTheService;

    CheckBox mUsePointCheckbox;
    RadioGroup mPaymentMethodGroup;
    TextView mPaymentEmailPrompt;
    EditText mPaymentEmail;
    CheckBox mNoRefundCheckBox;
    TextView mTosTextView;
    CheckBox mTosCheckBox;
    TextView mPurchasePointAwardMsg;
    Button mPayButton;
    TextView mRemainingDataReminder;

    public ServiceDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        // The view model is scoped to the activity, so the selected service id and backup flag
        // stored by the pay handler are shared with other fragments of that activity.
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_service_detail, container, false);

        String toolbar_title = "";


        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "getArguments returned null:");
            return null;
        }

        //Here is how to get information passed into the fragment
        Bundle args = getArguments();
        if(args == null) {
            Log.e(TAG, "getArguments returned null:");
            return null;
        }
        // Written by ServiceListFragment.processSelection from the chosen service's index.
        mPosition = args.getInt(ServiceListFragment.BUNDLE_INDEX);
        Log.d(TAG,"Got postion argument:"+mPosition);

        mTheService = jni.getKkServiceValues(mPosition);
        if(mTheService == null) {
            Log.e(TAG,"No kk service found - getKkServiceValues returned null for position:"+mPosition);
            return root;
        }

        //setup the ui elements of the fragment
        LinearLayout linearLayout = root.findViewById(R.id.service_detail_layout);

        TextView promotionMsg = root.findViewById(R.id.service_promotion_msg);
        String message = mTheService.promotion_msg;
        // An empty promotion text removes the view from the layout instead of leaving a blank row;
        // the description below is handled the same way.
        if(message.isEmpty()) {
            linearLayout.removeView(promotionMsg);
        } else {
            promotionMsg.setText(Html.fromHtml(message));
        }

        TextView serviceName = root.findViewById(R.id.service_name);
        serviceName.setText(getString(R.string.service_name) + ":  " + jni.getServiceName(mPosition));

        TextView serviceCode = root.findViewById(R.id.service_code);
        serviceCode.setText(getString(R.string.service_code) + ":  " + jni.getServiceCode(mPosition));

        TextView serviceDescription = root.findViewById(R.id.service_desc);
        String servicedesc = mTheService.serviceDetailsStr;
        if(servicedesc.isEmpty()) {
            linearLayout.removeView(serviceDescription);
        } else {
            serviceDescription.setText(Html.fromHtml(servicedesc));
        }

        TextView promotionPrice = root.findViewById(R.id.promotion_price);
        // This one price drives the label here, the point cost in the data plan branch and the
        // money pay label.
        double amount = jni.getServicePromotionPrice(mPosition);

        String currencyAmountStr = jni.formatPrice(amount);
        String localCurrencyAddonStr = jni.formatUsdPriceLocalCurrencyAddon(amount);

        String servicesavingsmsg = mTheService.servicePriceSavingsStr;
        // The savings text is wrapped in red font markup and always appended, even when it is
        // empty.
        String savingsMsgStr = " <font color='red'>"+servicesavingsmsg+"</font>";

        String price_str = getString(R.string.promotion_price) + ":  " + currencyAmountStr
                + " " + localCurrencyAddonStr
                + savingsMsgStr;

        promotionPrice.setText(Html.fromHtml(price_str));

        //need to get the layout in which the email part is so that we can remove it
        LinearLayout emailLayout = root.findViewById(R.id.email_layout);
        mPaymentEmailPrompt = root.findViewById(R.id.payment_email_prompt);
        mPaymentEmail = root.findViewById(R.id.payment_email);
        mPaymentEmail.setText(jni.getMyEmail());

        mUsePointCheckbox = root.findViewById(R.id.use_point_checkbox);
        mPurchasePointAwardMsg = root.findViewById(R.id.purchase_point_award_msg);
        mPayButton = root.findViewById(R.id.order_button);
        // The button starts disabled, and only checkToEnablePayButton turns it on, once both
        // agreement boxes are ticked.
        mPayButton.setEnabled(false);
        mRemainingDataReminder = root.findViewById(R.id.remaining_data_reminder);

        mPaymentMethodGroup = root.findViewById(R.id.payment_method_radio_group);
        mNoRefundCheckBox = root.findViewById(R.id.no_refund_checkbox);
        mTosCheckBox = root.findViewById(R.id.agree_to_terms_checkbox);
        mTosTextView = root.findViewById(R.id.terms_of_service);
        // LinkMovementMethod makes links inside the terms text clickable, and a click on the view
        // itself opens the agreement screen.
        mTosTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTosTextView.setOnClickListener(view -> Navigation.findNavController(view).navigate(R.id.navigation_agreement));

        // Every field that checkToEnablePayButton reads is assigned above, so the setChecked calls
        // in the branch below can trigger it.
        addListenerOnButton(root);

        //now set up the variable part
        int serviceType = jni.getServiceType(mPosition);
        switch (serviceType) {
            case JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE: // data plan
                toolbar_title = getString(R.string.order_data);

                int currentPointBalance = jni.getKkPoints();
                // one US dollar is worth 100 points
                int pointCost = (int) (100.0 * amount);

                // For a price of 5.0, pointCost is 500, and the string shows that cost next to the
                // current balance.
                String showPointBalance = String.format(Locale.US, getString(R.string.show_point_bal), pointCost, currentPointBalance);

                mUsePointCheckbox.setText(showPointBalance);
                // Ticking the box switches the label to points and disables the money controls.
                // Unticking shows the money price only when the processor accepts this service;
                // otherwise the label keeps the points text.
                mUsePointCheckbox.setOnCheckedChangeListener((cButton, isChecked) -> {
                    checkToEnablePayButton();
                    if (isChecked) {
                        showPayWithPoints(pointCost);
                    } else {
                        if (!mTheService.paymentProcessorRejectsThisService()) {
                            showPayWithMoney(amount);
                        }
                    }
                });

                // For a backup order the title changes, and the reminder shows the data still left
                // on the current plan.
                if (orderingBackupService()) {
                    toolbar_title = getString(R.string.order_backup_data);
                    String currentRemainingData = jni.formatDataGBStrPrecise(jni.getRemainingData());
                    String messege = String.format(Locale.US, getString(R.string.ordering_backup_data_reminder), currentRemainingData);
                    mRemainingDataReminder.setText(Html.fromHtml(messege));
                }

                // Points are preselected when the balance covers the cost, e.g. 600 points against
                // a 500-point plan. The listener registered above also fires when this call
                // changes the box.
                if (currentPointBalance >= pointCost) {
                    mUsePointCheckbox.setChecked(true);
                    showPayWithPoints(pointCost);
                } else {
                    if (!mTheService.paymentProcessorRejectsThisService()) {
                        mUsePointCheckbox.setChecked(false);
                        showPayWithMoney(amount);
                    }
                }
                // When the processor rejects the service, points are the only way to pay, so the
                // method group and the email row are removed and the points box is forced on.
                if (mTheService.paymentProcessorRejectsThisService()) {
                    linearLayout.removeView(mPaymentMethodGroup);
                    linearLayout.removeView(emailLayout);
                    mUsePointCheckbox.setChecked(true);
                }

                // Data still left plus an existing backup means nothing more can be ordered. The
                // screen pops back and returns before the toolbar title is set.
                if (!jni.isDataExhaustedOrExpired() && jni.getBackupServiceId() > 0) {
                    Log.i(TAG, "Data limit hasn't exceeded/expired yet, and there is a backup service - can't order more, and we are going back to the previous fragment");
                    Toast.makeText(mainActivity, getString(R.string.no_ordering_data_already_has_2), Toast.LENGTH_LONG).show();
                    goBackToPreviousFragment();
                    return root;
                }

                break;
            case JniAdaptorSingleton.SERVICE_TYPE_POINT: // point package
                // Point packages are not paid with points and are never backup orders, so these
                // two views are removed.
                linearLayout.removeView(mUsePointCheckbox);
                linearLayout.removeView(mRemainingDataReminder);
                toolbar_title = getString(R.string.order_points);

                // For a point package the service length is the number of points received; the pay
                // handler sends the same value as pointCount.
                int pointsToReceive = jni.getServiceLength(mPosition);



                if (!mTheService.paymentProcessorRejectsThisService()) {
                    showPayWithMoney(amount);
                } else {
                    Log.e(TAG, "Point product with paymentProcessorRejects on leaves user no way of paying for it. Points:" + pointsToReceive + " price:" + amount);
                }

                Log.d(TAG, "Initial point payment amount:" + amount);

                break;
        }

        mainActivity.setToolbarTitle(toolbar_title);

        return root;
    }

    public void goBackToPreviousFragment() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        mainActivity.goBackToPreviousFragment();
    }

    /**
     * True only for a data plan ordered while the current plan still has data, a current service
     * exists, no backup is set yet and the user is not on the free trial. The pay handler calls it
     * again at click time, so the result reflects the state at that moment and decides between
     * setting a backup and switching service.
     */
    public  boolean orderingBackupService() {
        return jni.getServiceType(mPosition) == JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE // data plan
                        && !jni.isDataExhaustedOrExpired()//still has data
                        && jni.getCurrentServiceId() > 0 //has current service
                        && jni.getBackupServiceId() <= 0//haven't ordered backup yet
                        && !jni.isFreeTrialService()
                ;
    }
    /**
     * Treats every child of the group as a RadioButton, so the group must hold only RadioButtons.
     * The email field and its prompt follow the same flag.
     */
    public void enablePaymentMethods(boolean enabled) {
        for (int i = 0; i < mPaymentMethodGroup.getChildCount(); i++) {
            ((RadioButton) mPaymentMethodGroup.getChildAt(i)).setEnabled(enabled);
        }
        mPaymentEmail.setEnabled(enabled);
        mPaymentEmailPrompt.setEnabled(enabled);
    }

    /**
     * Award points are the amount times 100 times the award percent, truncated. For example, a
     * price of 10.0 with 0.05 shows "5%" and 50 points.
     */
    public void displayPurchasePointAwardMsg(double amount) {
        NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);

        double percent = jni.getPurchaseAwardPercent();

        String percentString = nf.format(percent);
        Log.d(TAG, "referral_purchase_percent_str       ["+getString(R.string.purchase_award_point_msg)+"]");

        String purchase_award_point_msg = String.format(Locale.US, getString(R.string.purchase_award_point_msg), percentString, (int) (amount * 100.0 * percent));

        Log.d(TAG, "purchase_award_point_msg after format ["+purchase_award_point_msg+"]");
        // only data plans award points
        if(mTheService.serviceType != JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE) {
            purchase_award_point_msg = "";
        }
        mPurchasePointAwardMsg.setText(Html.fromHtml(purchase_award_point_msg));
    }

    /**
     * The local-currency addon is appended only when it is non-empty, so the label does not end in
     * a stray space. This also re-enables the money controls and shows the award message that
     * showPayWithPoints hid.
     */
    public void showPayWithMoney(double amount ) {
        String currencyAmountStr = jni.formatPrice(amount);
        String localCurrencyAddonStr = jni.formatUsdPriceLocalCurrencyAddon(amount);
        String amountStr;
        if (!localCurrencyAddonStr.isEmpty()) {
            amountStr = currencyAmountStr + " " + localCurrencyAddonStr;
        } else {
            amountStr = currencyAmountStr;
        }
        mPayButton.setText(getString(R.string.pay) + " " + amountStr);
        enablePaymentMethods(true);
        mPurchasePointAwardMsg.setVisibility(View.VISIBLE);

        displayPurchasePointAwardMsg(amount);
    }

    /**
     * The count is formatted in the default locale, e.g. 500 yields the pay label, 500 and the
     * points label. INVISIBLE hides the award message but keeps its space in the layout.
     */
    public void showPayWithPoints(int pointCount) {
        String pointsStr = String.format(Locale.getDefault(), "%d", pointCount) + " "+ getString(R.string.points);
        mPayButton.setText(getString(R.string.pay) + " " + pointsStr);
        enablePaymentMethods(false);
        mPurchasePointAwardMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Accepts the three known method ids; the test method id is only logged and still returns
     * true. getCheckedRadioButtonId gives -1 when nothing is checked, which falls into the invalid
     * branch.
     */
    private boolean validPwSelection() {
        // get selected radio button from radioGroup
        int selectedId = mPaymentMethodGroup.getCheckedRadioButtonId();

        int testMethodId = getIdFromRId("test_paymentmethod");
        boolean retVal =  true;
        if(selectedId == testMethodId) {
            Log.e(TAG,"Test payment method is not for release build. Something is wrong! ");
        } else if (   (selectedId == R.id.alipay)
                || (selectedId == R.id.paypal)
                || (selectedId == R.id.all_payment_methods)) {
            //valid selection - fall through
        } else {
            Log.e(TAG,"Invalid payment method: " + selectedId);
            retVal = false;
        }
        return retVal;
    }

    private void checkToEnablePayButton() {
        boolean validPayMethodFound = validPwSelection();
        boolean pwRejects = mTheService.paymentProcessorRejectsThisService();

        // Enabled only when both agreement boxes are ticked and either points are chosen or a
        // valid method is selected for a service the processor accepts.
        mPayButton.setEnabled(mTosCheckBox.isChecked() && mNoRefundCheckBox.isChecked() && (mUsePointCheckbox.isChecked() || (validPayMethodFound && !pwRejects) ));
    }

    /**
     * Attaches the pay click handler and the listeners that recheck the button. With no activity
     * none of them are attached, and the button stays disabled.
     */
    public void addListenerOnButton(View root) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return ;
        }

        mPayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Type and price are read again from the adaptor at click time rather than taken
                // from the values captured in onCreateView.
                int serviceType = jni.getServiceType(mPosition);
                double amount = jni.getServicePromotionPrice(mPosition);

                int paymentMethod;
                int pointCount = 0;

                // The backup flag and service id are stored in the shared model before either
                // payment path runs, so both paths leave them set.
                boolean isOrderingBackupService = orderingBackupService();
                mModel.setSelectedServiceId(0);
                mModel.setOrderingBackupService(isOrderingBackupService);

                long newServiceId = jni.getServiceId(mPosition);
                mModel.setSelectedServiceId(newServiceId);

                if(serviceType == JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE) { // data plan
                    CheckBox usePointCheckBox = root.findViewById(R.id.use_point_checkbox);
                    boolean usingPoints = usePointCheckBox.isChecked();

                    if (usingPoints) {
                        // Uses the same formula as onCreateView, so the charged cost matches the
                        // one displayed. The balance is read again because it may differ from when
                        // the screen was built.
                        int pointCost = (int) (amount * 100.0);
                        Log.d(TAG,"use points instead of money to pay - points:"+pointCost);

                        int userCurrentPoints = jni.getKkPoints();
                        if(userCurrentPoints < pointCost) {
                            Toast.makeText(mainActivity, getString(R.string.not_enough_points_to_pay_for_data), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A backup order stores the service as the backup; otherwise the current
                        // service is switched. Both are paid with pointCost.
                        if(isOrderingBackupService ) {
                            Log.i(TAG, "set backup service to "+newServiceId);

                            jni.setBackupServiceIdWithPoints(newServiceId, pointCost);
                        } else {
                            Log.i(TAG, "switch service to "+newServiceId);
                            jni.switchToServiceWithPoints(newServiceId, pointCost);
                        }

                        // After the points purchase the app connects if needed and moves to the
                        // connect screen. The toast text depends on whether the model reports a
                        // live connection.
                        mainActivity.connectKkInBackgroundIfNotConnected();
                        Log.i(TAG, "Go premium and go to Connect frag to connect, user just used points to purchase data:"+newServiceId);
                        mModel.gotoConnectGoPremiumConnect();

                        String pointPaymentMsg = (mModel.getIsConnected()) ? getString(R.string.point_payment_completed) : getString(R.string.point_payment_completed_connect_kk_to_sync);

                        Toast.makeText(mainActivity, pointPaymentMsg, Toast.LENGTH_LONG).show();
                        // Points purchases end here and never reach startPayment.
                        return;
                    } else { // paying with money - which payment method?
                        pointCount = 0;
                    }
                } else if(serviceType == JniAdaptorSingleton.SERVICE_TYPE_POINT) { // point package
                    pointCount = jni.getServiceLength(mPosition);
                } else {
                    // Any other service type goes on to payment with a zero amount and zero
                    // points.
                    amount = 0.0;
                    pointCount = 0;
                }

                // Even when money is chosen, a service the processor rejects stops here before any
                // payment starts.
                if(mTheService.paymentProcessorRejectsThisService()) {
                    Log.e(TAG,"Error - product is not allowed by Paymentwall but code allowed it to come to this point to take Pw payment. Abort");
                    return;
                }

                String email = mPaymentEmail.getText().toString();
                int selectedId = mPaymentMethodGroup.getCheckedRadioButtonId();
                int  testMethodId = getIdFromRId("test_paymentmethod");


                // payment methods: 1 = Alipay, 2 = PayPal, 3 = all methods
                if(selectedId == testMethodId) {
                    Log.e(TAG,"Test payment method is not for release build. Something is wrong! ");
                    paymentMethod = 1;
                } else if (selectedId == R.id.alipay) {
                    paymentMethod = 1;
                } else if (selectedId == R.id.paypal) {
                    paymentMethod = 2;
                } else if (selectedId == R.id.all_payment_methods) {
                    paymentMethod = 3;
                } else {
                    Log.e(TAG,"Invalid payment method! ");
                    return;
                }

                // The product id is the same service id stored in the model above, and the service
                // code serves as the product name.
                String productId = Long.toString(jni.getServiceId(mPosition));
                String productName = jni.getServiceCode(mPosition);

                Log.d(TAG,"about to startPayment ");
                // pointCount is 0 for data plans and the package size for point packages.
                boolean bSuccess = mainActivity.startPayment(paymentMethod, productName, productId, email, amount, pointCount, isOrderingBackupService);
                Log.d(TAG,"done with startPayment ");
                if (bSuccess) {
                    Log.e(TAG,"startPayment returned ");
                } else {
                    Log.e(TAG,"startPayment failed");
                }
            }
        });

        mNoRefundCheckBox.setText(Html.fromHtml(getString(R.string.norefund)));
        mNoRefundCheckBox.setOnCheckedChangeListener((cButton, isChecked) -> {
            checkToEnablePayButton();
        });

        mTosCheckBox.setOnCheckedChangeListener((cButton, isChecked) -> {
            checkToEnablePayButton();
        });

        // Together with the two agreement boxes and the points box, this listener covers every
        // input that checkToEnablePayButton reads.
        mPaymentMethodGroup.setOnCheckedChangeListener((group, checkedId) -> checkToEnablePayButton());
    }

    /**
     * Resolves a view id by its name through the activity; returns 0 when there is no activity.
     */
    private int getIdFromRId(String idName ) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return 0;
        }
        return mainActivity.getIdFromRId(idName);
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
