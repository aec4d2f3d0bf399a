/*
 * Replacement for net.rimoto:intlphoneinput's IntlPhoneInput (not served by any registry here):
 * a phone number entry with its country, a country Spinner and a number field. Parsing and
 * checking are handed on to libphonenumber. getNumber() gives the number in E.164 form, "" for an
 * empty field, or null when the text is no number. Focus changes of the number field are reported to this
 * view's OnFocusChangeListener as this view's own.
 */
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class IntlPhoneInput extends LinearLayout {
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>();
    private final Spinner countrySpinner;
    private final EditText numberEdit;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // Countries sorted by name, shown as "Name +code".
        TreeMap<String, String> byName = new TreeMap<>();
        for (String region : phoneUtil.getSupportedRegions()) {
            byName.put(new Locale("", region).getDisplayCountry() + " +" + phoneUtil.getCountryCodeForRegion(region), region);
        }
        regions.addAll(byName.values());
        countrySpinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<>(byName.keySet()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        addView(countrySpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        numberEdit = new EditText(context);
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        numberEdit.setOnFocusChangeListener((v, hasFocus) -> {
            OnFocusChangeListener listener = getOnFocusChangeListener();
            if (listener != null) {
                listener.onFocusChange(this, hasFocus);
            }
        });
        addView(numberEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));

        setDefault();
    }

    /** Default country (the device's locale, else US) and an empty number. */
    public void setDefault() {
        String region = Locale.getDefault().getCountry();
        selectRegion(regions.contains(region) ? region : "US");
        numberEdit.setText("");
    }

    /** Shows a number: its country in the Spinner, the national number in the field. */
    public void setNumber(String number) {
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, selectedRegion());
            String region = phoneUtil.getRegionCodeForNumber(parsed);
            if (region == null) {
                region = phoneUtil.getRegionCodeForCountryCode(parsed.getCountryCode());
            }
            if (regions.contains(region)) {
                selectRegion(region);
                numberEdit.setText(phoneUtil.getNationalSignificantNumber(parsed));
            } else {
                numberEdit.setText(number);
            }
        } catch (NumberParseException e) {
            numberEdit.setText(number);
        }
    }

    /** The entered number in E.164 form ("+" and digits), "" when none is entered, or null. */
    public String getNumber() {
        // An empty field gives "" in this stub. The library's IntlPhoneInput parses the text
        // anyway, and libphonenumber rejects empty text, so there getNumber() gives null.
        if (numberEdit.getText().length() == 0) {
            return "";
        }
        Phonenumber.PhoneNumber parsed = parse();
        return parsed == null ? null : phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber parsed = parse();
        return parsed != null && phoneUtil.isValidNumber(parsed);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return phoneUtil.parse(numberEdit.getText().toString(), selectedRegion());
        } catch (NumberParseException e) {
            return null;
        }
    }

    private String selectedRegion() {
        int position = countrySpinner.getSelectedItemPosition();
        return position < 0 ? "US" : regions.get(position);
    }

    private void selectRegion(String region) {
        int position = regions.indexOf(region);
        if (position >= 0) {
            countrySpinner.setSelection(position);
        }
    }
}
