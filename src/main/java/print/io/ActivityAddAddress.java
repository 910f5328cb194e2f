/*
 * Collects a postal address in a form, then validates it with a remote service before writing it
 * into the stored address list. The form can be typed, filled from a device contact, completed
 * from place suggestions, or preloaded with a stored entry to edit. onClickSaveAddress checks the
 * fields in order and copies them into the input strings, then shows the address type chooser; the
 * residential or business button calls validateAddress, which builds pendingAddress and hands the
 * reply to applyValidationResult. A high enough score saves at once; otherwise a suggestion panel
 * lets the user accept the proposal, which forces the save, or edit either version. A picked
 * contact is held in pickedContact, including across recreation, until onPostResume has resolved
 * its entries into the form.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.AutocompletePlace;
import print.io.beans.ContactInfo;
import print.io.beans.CountryCode;
import print.io.beans.EmailAddress;
import print.io.beans.PhoneNumber;
import print.io.beans.PostalAddress;
import print.io.beans.State;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProposedAddress;
import print.io.beans.productvariants.Result;
import print.io.network.RestClient;
import print.io.view.AutoCompleteTextViewFont;

import unnamed.ResponseCallback;
import unnamed.ConnectionErrorHandler;
import unnamed.ConfirmDialog;
import unnamed.StatusBarHelper;
import unnamed.DisplayHelper;
import unnamed.StringUtils;
import unnamed.PlacesAutocompleteAdapter;
import unnamed.ChooseItemDialog;

public class ActivityAddAddress extends ActivitySideMenu {

    /**
     * Fields that hideKeyboard passes to the keyboard helper and that onClickSaveAddress resets to
     * one background color before each check.
     */
    private EditText[] formFields;

    /**
     * Panel that shows the proposed address beside the typed one; onClickHelp tests whether it is
     * shown to choose which help text appears.
     */
    private View validationView;
    /**
     * Residential or business chooser, shown only after every field check has passed;
     * onBackPressed closes it before anything else.
     */
    private View addressTypeView;
    /**
     * Created in onCreate before initViews, which attaches it to street1Field, so that order must
     * be kept.
     */
    private PlacesAutocompleteAdapter placeAdapter;

    private ProgressBar streetProgress;

    private EditText firstNameField;
    private EditText lastNameField;
    private AutoCompleteTextView street1Field;
    private View retryView;
    private EditText street2Field;
    private EditText cityField;
    private AutoCompleteTextViewFont stateField;
    private EditText countryField;
    private AutoCompleteTextView zipField;
    private EditText phoneField;
    private EditText emailField;

    private String firstNameInput;
    private String lastNameInput;
    private String street1Input;
    private String street2Input;
    private String cityInput;
    /**
     * Set by onClickSaveAddress. For the United States and Canada this is the code of the state
     * whose name matches the field; otherwise it is the field text as typed.
     */
    private String stateCode;
    private String zipInput;
    private String phoneInput;
    private String emailInput;

    /**
     * Loaded only for the United States and Canada, and null otherwise; onClickSaveAddress uses it
     * to map a state name to its code.
     */
    private ArrayList<State> states;

    /**
     * Set in onActivityResult, restored in onCreate from saved state, and cleared once its details
     * have filled the form, so the form is filled once per pick.
     */
    private ContactInfo pickedContact;

    /**
     * Position in the stored list to replace on save. It is read from the "address_to_edit" extra
     * and is -1 when that key is missing.
     */
    private int editIndex;

    private Address editingAddress;

    /**
     * Address built from the normalized inputs for the request; on a high enough score the
     * proposed city, postal code, state and first street line overwrite its fields before it is
     * saved.
     */
    private Address pendingAddress;

    /**
     * Last reply from the validation service; it stays null until a reply with data arrives.
     */
    private Result validationResult = null;

    /**
     * Fills the suggestion panel: the proposed street, city, state and postal code beside what was
     * typed. Both sides show the same country, because the country is not part of the proposal
     * shown.
     */
    private void showSuggestedAddress() {

        if (validationResult != null) {

            // Without a street line the typed one stays, as the save path keeps it.
            ((TextView) validationView.findViewById(R.id.textview_suggested_address)).setText(validationResult
                    .getProposedAddress().getStreetLines().length > 0 ? validationResult.getProposedAddress()
                    .getStreetLines()[0] : street1Input);

            ((TextView) validationView.findViewById(R.id.textview_suggested_city_zip)).setText(validationResult
                    .getProposedAddress().getCity()
                    + ", "
                    + validationResult.getProposedAddress().getStateOrProvinceCode()
                    + " "
                    + validationResult.getProposedAddress().getPostalCode());

            ((TextView) validationView.findViewById(R.id.textview_suggested_country)).setText(StringUtils.normalize(country
                    .getName()));

            ((TextView) validationView.findViewById(R.id.textview_initial_address)).setText(street1Input);

            ((TextView) validationView.findViewById(R.id.textview_initial_city_zip)).setText(cityInput + ", "
                    + stateCode + " " + zipInput);

            ((TextView) validationView.findViewById(R.id.textview_initial_country)).setText(StringUtils.normalize(country
                    .getName()));

            // The info icon is hidden when help is switched off, so it does not offer help that
            // cannot be opened.
            if (!PIO.isShowHelp()) {

                validationView.findViewById(R.id.imageview_info).setVisibility(View.INVISIBLE);

            }

            validationView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Collects every phone number stored for the contact, with its number and type, in cursor
     * order. The capacity of 2 only sizes the list at the start and does not cap it.
     */
    private List<PhoneNumber> loadPhoneNumbers(long contactId) {

        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>(2);

        Cursor phoneCursor = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null,
                CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);

        while (phoneCursor.moveToNext()) {

            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.number = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            phoneNumber.type = phoneCursor.getInt(phoneCursor.getColumnIndex(CommonDataKinds.Phone.TYPE));

            phoneNumbers.add(phoneNumber);

        }

        phoneCursor.close();

        return phoneNumbers;

    }

    private void showMessage(int messageRes) {

        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();

    }

    /**
     * Marks a field that failed a check with a red stroke and moves focus to it, so the user lands
     * on the field named in the message.
     */
    private void markFieldError(View field) {

        DisplayHelper.setBackgroundResource(field, R.drawable.red_stroke);
        field.requestFocus();
    }

    /**
     * Fills from the contact's address type, which has public fields. Unlike fillFormFromAddress,
     * this type carries no business flag. A null address leaves the form unchanged.
     */
    private void fillFormFromContactAddress(print.io.beans.Address address) {

        if (address != null) {

            firstNameField.setText(address.firstName);
            lastNameField.setText(address.lastName);
            street1Field.setText(address.street);
            street2Field.setText(address.street2);
            cityField.setText(address.city);
            stateField.setText(address.state);
            zipField.setText(address.postalCode);
            phoneField.setText(address.phoneNumber);
            emailField.setText(address.emailAddress);

        }

    }

    /**
     * Fills the form from a stored entry being edited. The country field is not set here; onResume
     * sets it from the current country. A null entry leaves the form as it is.
     */
    private void fillFormFromAddress(Address address) {

        if (address != null) {

            firstNameField.setText(address.getFirstName());
            lastNameField.setText(address.getLastName());
            street1Field.setText(address.getLine1());
            street2Field.setText(address.getLine2());
            cityField.setText(address.getCity());
            stateField.setText(address.getState());
            zipField.setText(address.getPostalCode());
            phoneField.setText(address.getPhone());
            emailField.setText(address.getEmail());

        }

    }

    /**
     * business comes from which type button was pressed and is stored in the address sent. Names,
     * streets, city and state are normalized; the postal code, phone and email go as typed.
     */
    private void validateAddress(final boolean business) {

        showCancelableLoadingDialog();

        // The chooser is hidden before the request, so a second type cannot be picked while the
        // first request runs.
        addressTypeView.setVisibility(View.GONE);

        pendingAddress = new Address(StringUtils.normalize(firstNameInput), StringUtils.normalize(lastNameInput),
                StringUtils.normalize(street1Input), StringUtils.normalize(street2Input), StringUtils.normalize(cityInput),
                StringUtils.normalize(stateCode), country.getCode(), zipInput, business, phoneInput, emailInput);

        // The request runs once start() is called and replies off the UI thread. The callback
        // therefore moves onto the UI thread before touching any view.
        RestClient.validateAddress(this, pendingAddress, new ResponseCallback<Result>() {

            @Override
            public void onResponse(final boolean successful, final boolean hasData, int responseCode, final Result data) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        dismissLoadingDialog();

                        // A reply that arrives while the activity is not resumed is dropped,
                        // leaving the form as it was. The loading dialog is still dismissed first.
                        if (resumed) {

                            if (!successful) {

                                // A failed request shows both the retry view and the shared
                                // connection error. A successful reply with no data shows only the
                                // retry view.
                                retryView.setVisibility(View.VISIBLE);
                                ConnectionErrorHandler.showError(ActivityAddAddress.this);

                            } else {

                                if (!hasData) {

                                    retryView.setVisibility(View.VISIBLE);

                                } else {

                                    // Stored before it is applied, so the suggestion panel and the
                                    // accept and edit buttons can read the same reply later.
                                    validationResult = data;

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            applyValidationResult();

                                        }
                                    });

                                }

                            }

                        }

                    }
                });

            }

        }).start();

    }

    /**
     * Reads structured postal rows from the shared contact data table, matched on both contact id
     * and MIME type. Those rows keep their parts in the generic data columns named here, and each
     * value lands in the field named on its left.
     */
    private List<PostalAddress> loadPostalAddresses(long contactId) {

        ArrayList<PostalAddress> addresses = new ArrayList<PostalAddress>(2);

        Cursor postalCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { Long.toString(contactId), CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);

        while (postalCursor.moveToNext()) {

            PostalAddress address = new PostalAddress();
            address.street = postalCursor.getString(postalCursor.getColumnIndex("data4"));
            address.city = postalCursor.getString(postalCursor.getColumnIndex("data7"));
            address.state = postalCursor.getString(postalCursor.getColumnIndex("data8"));
            address.postalCode = postalCursor.getString(postalCursor.getColumnIndex("data9"));
            address.country = postalCursor.getString(postalCursor.getColumnIndex("data10"));
            address.type = postalCursor.getInt(postalCursor.getColumnIndex("data2"));

            addresses.add(address);

        }

        postalCursor.close();

        return addresses;

    }

    // lets the user choose one entry where the picked contact has several, then fills the form
    private void choosePickedContactDetails() {

        // Resolves one kind per call, in the order postal addresses, then phone numbers, then
        // email addresses. Each dialog cuts its list to one item, or empties it, and calls this
        // method again, so the next kind with several entries is asked about. Once hasMultipleInfo
        // reports false, the form is filled.
        if (pickedContact.hasMultipleInfo()) {

            if (pickedContact.postalAdresses != null && pickedContact.postalAdresses.size() > 1) {

                final ChooseItemDialog<PostalAddress> postalDialog = new ChooseItemDialog<PostalAddress>();
                postalDialog.setItems(pickedContact.postalAdresses);
                postalDialog.setListener(new ChooseItemDialog.OnItemChosenListener<PostalAddress>() {

                    @Override
                    public void onNothingChosen() {

                        // Choosing nothing empties the list rather than leaving it as it was, so
                        // the same dialog does not come back on the next call.
                        pickedContact.postalAdresses.clear();

                        choosePickedContactDetails();

                    }

                    @Override
                    public void onItemChosen(PostalAddress item) {

                        pickedContact.postalAdresses.clear();
                        pickedContact.postalAdresses.add(item);

                        // The dialog is dismissed before the next call, which may show another
                        // dialog.
                        postalDialog.dismiss();

                        choosePickedContactDetails();

                    }

                });
                postalDialog.show(getSupportFragmentManager(), ChooseItemDialog.class.getName());

            } else if (pickedContact.phoneNumbers != null && pickedContact.phoneNumbers.size() > 1) {

                final ChooseItemDialog<PhoneNumber> phoneDialog = new ChooseItemDialog<PhoneNumber>();
                phoneDialog.setItems(pickedContact.phoneNumbers);
                phoneDialog.setListener(new ChooseItemDialog.OnItemChosenListener<PhoneNumber>() {

                    @Override
                    public void onNothingChosen() {

                        pickedContact.phoneNumbers.clear();

                        choosePickedContactDetails();

                    }

                    @Override
                    public void onItemChosen(PhoneNumber item) {

                        pickedContact.phoneNumbers.clear();
                        pickedContact.phoneNumbers.add(item);

                        phoneDialog.dismiss();

                        choosePickedContactDetails();

                    }

                });
                phoneDialog.show(getSupportFragmentManager(), ChooseItemDialog.class.getName());

            } else if (pickedContact.emailAddresses != null && pickedContact.emailAddresses.size() > 1) {

                final ChooseItemDialog<EmailAddress> emailDialog = new ChooseItemDialog<EmailAddress>();
                emailDialog.setItems(pickedContact.emailAddresses);
                emailDialog.setListener(new ChooseItemDialog.OnItemChosenListener<EmailAddress>() {

                    @Override
                    public void onNothingChosen() {

                        pickedContact.emailAddresses.clear();

                        choosePickedContactDetails();

                    }

                    @Override
                    public void onItemChosen(EmailAddress item) {

                        pickedContact.emailAddresses.clear();
                        pickedContact.emailAddresses.add(item);

                        emailDialog.dismiss();

                        choosePickedContactDetails();

                    }

                });
                emailDialog.show(getSupportFragmentManager(), ChooseItemDialog.class.getName());

            }

        } else {

            fillFormFromContactAddress(pickedContact.toAddress());

            // avoiding multiple filling when coming back from choose
            // activities
            pickedContact = null;

        }

    }

    /**
     * Same pattern as loadPhoneNumbers: each email row for the contact becomes one entry holding
     * its address and type.
     */
    private List<EmailAddress> loadEmailAddresses(long contactId) {

        ArrayList<EmailAddress> addresses = new ArrayList<EmailAddress>(2);

        Cursor emailCursor = getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null,
                CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);

        while (emailCursor.moveToNext()) {

            EmailAddress address = new EmailAddress();

            address.address = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.ADDRESS));
            address.type = emailCursor.getInt(emailCursor.getColumnIndex(CommonDataKinds.Email.TYPE));

            addresses.add(address);

        }

        emailCursor.close();

        return addresses;

    }

    /**
     * Binds the form views, wires place suggestions onto the first street line, and sends taps on
     * the country field to a confirmation that opens the country screen.
     */
    private void initViews() {

        // finding views
        validationView = findViewById(R.id.item_address_validation);
        addressTypeView = findViewById(R.id.layout_address_type);

        firstNameField = (EditText) findViewById(R.id.edittext_first_name);
        lastNameField = (EditText) findViewById(R.id.edittext_last_name);
        street1Field = (AutoCompleteTextView) findViewById(R.id.autocompletetextview_street_1);
        streetProgress = (ProgressBar) findViewById(R.id.progressbar_street_1);
        retryView = findViewById(R.id.dialog_please_try_again);
        street2Field = (EditText) findViewById(R.id.edittext_street_2);
        cityField = (EditText) findViewById(R.id.edittext_city);
        stateField = (AutoCompleteTextViewFont) findViewById(R.id.edittext_state);
        countryField = (EditText) findViewById(R.id.edittext_country);
        zipField = (AutoCompleteTextViewFont) findViewById(R.id.edittext_zip_code);
        phoneField = (EditText) findViewById(R.id.edittext_phone_num);
        emailField = (EditText) findViewById(R.id.edittext_email);

        // setting the form fields for the red border utility
        formFields = new EditText[] { firstNameField, lastNameField, street1Field, cityField, zipField, stateField,
                phoneField, emailField, street1Field };

        // googlePlaces
        street1Field.setAdapter(placeAdapter);
        street1Field.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                streetProgress.setVisibility(View.VISIBLE);

                AutocompletePlace place = ((PlacesAutocompleteAdapter) parent.getAdapter()).getPlaces().get(position);

                street1Field.setText(place.terms[0].value);

                street2Field.requestFocus();

                RestClient.getGooglePlacesDetails(place.reference, new ResponseCallback<print.io.beans.Address>() {

                    @Override
                    public void onResponse(final boolean successful, boolean hasData, int responseCode, final print.io.beans.Address placeAddress) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (successful) {

                                    streetProgress.setVisibility(View.INVISIBLE);

                                    // The postal code keyboard is numeric only when the place is
                                    // in the US. It is plain text for any other country, which
                                    // matches what onResume does for the chosen country.
                                    if (CountryCode.US.getCode().equalsIgnoreCase(placeAddress.country)) {

                                        zipField.setInputType(InputType.TYPE_CLASS_NUMBER);

                                    } else {

                                        zipField.setInputType(InputType.TYPE_CLASS_TEXT);

                                    }

                                    cityField.setText(placeAddress.city);
                                    stateField.setText(placeAddress.state);
                                    zipField.setText(placeAddress.postalCode);

                                }

                            }
                        });

                    }
                });

            }
        });

        // Changing the country goes through a warning dialog. Only a confirmed answer opens
        // ActivityCountry, which is told which activity to return to.
        countryField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setMessage(getString(R.string.country_edit_text_warning_message));
                dialog.setListener(new ConfirmDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(boolean confirmed) {

                        if (confirmed) {

                            Intent intent = new Intent(ActivityAddAddress.this, ActivityCountry.class);
                            intent.putExtra("returning_activity_name", ActivityAddAddress.class.getName());
                            startActivity(intent);

                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), ConfirmDialog.class.getName());

            }
        });

    }

    /**
     * Offers only United States entries or only Canadian entries, split by isAmerica. Any other
     * country gets an empty list, so the state field then offers no suggestions.
     */
    private void setUpStateAutocomplete() {

        List<String> stateList = new ArrayList<String>();
        // setting the states autocomptete field
        if (country.getName().equalsIgnoreCase("United States")
                || country.getName().equalsIgnoreCase("Canada")) {

            states = State.loadStates(this);

            if (states != null)
                for (State state : states) {

                    if (country.getName().equalsIgnoreCase("United States") && state.isAmerica()) {

                        stateList.add(state.getName());

                    } else if (country.getName().equalsIgnoreCase("Canada") && !state.isAmerica()) {

                        stateList.add(state.getName());

                    }
                }

        }
        stateField.setAutoCompleteItems(stateList);

    }

    private void hideKeyboard() {

        DisplayHelper.hideKeyboard(ActivityAddAddress.this, formFields);

    }

    /**
     * Takes one of three paths. If the score reaches ADDRESS_VERIFICATION_SCORE_CONSTANT, the
     * proposed values are merged in and the address is saved. If the score is lower, the
     * suggestion panel appears, unless the proposal lacks a city, country code or postal code, in
     * which case the validation failed dialog is shown. If there is no result, the retry view is
     * shown.
     */
    private void applyValidationResult() {

        if (validationResult != null) {
            if (validationResult.getScore() >= Constants.ADDRESS_VERIFICATION_SCORE_CONSTANT) {

                pendingAddress.setCity(validationResult.getProposedAddress().getCity());
                pendingAddress.setPostalCode(validationResult.getProposedAddress().getPostalCode());
                pendingAddress.setState(validationResult.getProposedAddress().getStateOrProvinceCode());

                // The typed first street line is kept when the proposal has no street lines.
                if (validationResult.getProposedAddress().getStreetLines().length > 0) {

                    pendingAddress.setLine1(validationResult.getProposedAddress().getStreetLines()[0]);

                }

                List<Address> list = Address.loadAddresses(this);

                if (list == null) {

                    list = new ArrayList<Address>();

                }

                // Editing replaces the entry in place. For example, with editIndex 2 and five
                // stored entries, index 2 is removed and pendingAddress is inserted there, so the
                // list still has five entries. If the index is beyond the end, as with editIndex 2
                // and two entries, the address is appended.
                if (editIndex > -1 && list.size() > editIndex) {

                    list.remove(editIndex);
                    list.add(editIndex, pendingAddress);

                } else {

                    list.add(pendingAddress);

                }

                Address.saveAddresses(ActivityAddAddress.this, list);

                // Overrides the RESULT_CANCELED set in onCreate, so the caller sees success only
                // after a save.
                setResult(Activity.RESULT_OK);

                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else {

                ProposedAddress proposedAddress = validationResult.getProposedAddress();

                if (proposedAddress == null || proposedAddress.getCity() == null
                        || proposedAddress.getCountryCode() == null || proposedAddress.getPostalCode() == null) {

                    findViewById(R.id.dialog_validation_failed).setVisibility(View.VISIBLE);

                } else {

                    showSuggestedAddress();

                }

            }
        } else {

            retryView.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The request code must match the one used in onClickPickFromContacts. Only a successful
        // pick is read.
        if (requestCode == Constants.REQUEST_CODE_PICK_ADDRESS_FROM_CONTACTS && resultCode == RESULT_OK) {

            pickedContact = readPickedContact(data);

            if (pickedContact != null && !pickedContact.hasAddress()) {

                showMessage(R.string.no_address_saved_for_contact);

            }

        }

    }

    /**
     * Returns null when the picked URI yields no row. Otherwise it uses the contact's _ID to load
     * the given and family name from the first structured name row, sorted by data2, plus every
     * postal address, email address and phone number.
     */
    private ContactInfo readPickedContact(Intent data) {

        final Uri contactUri = data.getData();
        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
        ContactInfo contactInfo = null;

        if (cursor != null && cursor.moveToFirst()) {

            contactInfo = new ContactInfo();

            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

            // The first cursor is closed as soon as the id is read, because every later query uses
            // only that id.
            cursor.close();

            Cursor nameCursor = getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.MIMETYPE + " = ? AND "
                                    + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?",
                            new String[] { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString(id) }, "data2");

            if (nameCursor.moveToFirst()) {

                contactInfo.firstName = nameCursor.getString(nameCursor
                        .getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                contactInfo.lastName = nameCursor.getString(nameCursor
                        .getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));

            }

            nameCursor.close();

            contactInfo.postalAdresses = loadPostalAddresses(id);
            contactInfo.emailAddresses = loadEmailAddresses(id);
            contactInfo.phoneNumbers = loadPhoneNumbers(id);

        } else if (cursor != null) {

            cursor.close();

        }

        return contactInfo;

    }

    /**
     * Each press dismisses one layer: first the type chooser, then the coming soon panel, and only
     * then the activity, with the slide animation.
     */
    @Override
    public void onBackPressed() {

        if (addressTypeView.isShown()) {

            addressTypeView.setVisibility(View.GONE);

        } else {

            hideKeyboard();

            if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {

                findViewById(R.id.item_coming_soon).setVisibility(View.GONE);

            } else {

                super.onBackPressed();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            }

        }

    }

    /**
     * Raises the score to 100 and runs applyValidationResult again. When 100 meets the threshold,
     * the proposed values are merged and saved just as for a high score returned by the service.
     */
    public void onClickAcceptSuggestion(View v) {

        validationView.setVisibility(View.GONE);

        if (validationResult != null) {

            validationResult.setScore(100);

        }

        applyValidationResult();

    }

    /*
     * ------------------------------------------- Buttons Implementation
     * --------------------------------------------
     */

    public void onClickBack(View v) {

        onBackPressed();

    }

    public void onClickBusinessAddress(View v) {

        validateAddress(true);

    }

    /**
     * Puts the values from the last save attempt back into the form and closes the suggestion
     * panel, so the user can correct their own version.
     */
    public void onClickEditAddressAttempt(View v) {

        firstNameField.setText(firstNameInput);
        lastNameField.setText(lastNameInput);
        street1Field.setText(street1Input);
        street2Field.setText(street2Input);
        cityField.setText(cityInput);
        stateField.setText(stateCode);
        countryField.setText(country.getName());
        zipField.setText(zipInput);
        phoneField.setText(phoneInput);
        emailField.setText(emailInput);

        validationView.setVisibility(View.GONE);

    }

    public void onClickEditSuggestion(View v) {

        firstNameField.setText(firstNameInput);
        lastNameField.setText(lastNameInput);
        if (validationResult.getProposedAddress().getStreetLines().length > 0) {

            street1Field.setText(validationResult.getProposedAddress().getStreetLines()[0]);

        }

        if (validationResult.getProposedAddress().getStreetLines().length > 1) {

            street2Field.setText(validationResult.getProposedAddress().getStreetLines()[1]);

        }

        cityField.setText(validationResult.getProposedAddress().getCity());
        stateField.setText(validationResult.getProposedAddress().getStateOrProvinceCode());
        countryField.setText(country.getName());
        zipField.setText(validationResult.getProposedAddress().getPostalCode());
        phoneField.setText(phoneInput);
        emailField.setText(emailInput);

        validationView.setVisibility(View.GONE);

    }

    @Override
    public void onClickHelp(View v) {

        hideKeyboard();

        boolean validationShown = validationView.isShown();

        // The validation panel gets its own help view and text; the plain form gets the other
        // pair.
        View helpView = findViewById(validationShown ? R.id.item_help : R.id.item_help1);
        ((TextView) helpView.findViewById(R.id.textview_help)).setText(validationShown ? R.string.help_address_validation
                : R.string.help_product_add_address);
        helpView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides every overlay this screen owns before handing the tap to the parent handler.
     */
    @Override
    public void onClickOk(View v) {

        findViewById(R.id.dialog_validation_failed).setVisibility(View.GONE);
        findViewById(R.id.item_help1).setVisibility(View.GONE);
        findViewById(R.id.item_help).setVisibility(View.GONE);

        if (retryView.isShown()) {

            retryView.setVisibility(View.GONE);

        }

        super.onClickOk(v);

    }

    /**
     * The result comes back through onActivityResult under the same request code.
     */
    public void onClickPickFromContacts(View v) {

        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        startActivityForResult(intent, Constants.REQUEST_CODE_PICK_ADDRESS_FROM_CONTACTS);

    }

    public void onClickResidentialAddress(View v) {

        validateAddress(false);

    }

    /**
     * Checks the fields in this order: first name, last name, street 1, postal code, city, state,
     * phone, email, and email format. The first failure shows its message, marks that field and
     * stops. Street 2 is never required.
     */
    public void onClickSaveAddress(View v) {

        DisplayHelper.setBackgroundColor(0xFFEFEFF2, formFields);

        // getting first name
        firstNameInput = firstNameField.getText().toString();

        if (StringUtils.isEmpty(firstNameInput)) {

            showMessage(R.string.empty_first_name);
            markFieldError(firstNameField);
            return;

        }

        // getting last name
        lastNameInput = lastNameField.getText().toString();

        if (StringUtils.isEmpty(lastNameInput)) {

            showMessage(R.string.empty_last_name);
            markFieldError(lastNameField);
            return;

        }

        // getting street 1
        street1Input = street1Field.getText().toString();

        if (StringUtils.isEmpty(street1Input)) {

            showMessage(R.string.empty_street);
            markFieldError(street1Field);
            return;

        }

        // getting street 2
        street2Input = street2Field.getText().toString();

        // zip code is required only for the US

        zipInput = zipField.getText().toString();

        // A postal code is required only when the country code is US. For example, an empty code
        // with Canada chosen passes on to the city check.
        if (StringUtils.isEmpty(zipInput) && CountryCode.US.getCode().equalsIgnoreCase(country.getCode())) {

            showMessage(R.string.empty_zip_code);
            markFieldError(zipField);
            return;

        }

        // getting city
        cityInput = cityField.getText().toString();

        if (StringUtils.isEmpty(cityInput)) {

            showMessage(R.string.empty_city);
            markFieldError(cityField);
            return;

        }

        // getting state code

        stateCode = null;

        if (country.getName().equalsIgnoreCase("United States")
                || country.getName().equalsIgnoreCase("Canada")) {

            if (states != null) {

                for (State state : states) {

                    if (stateField.getText().toString().equals(state.getName())) {

                        stateCode = state.getCode();

                        break;

                    }

                }

            }

            if (stateCode == null) {

                // taking the google state code
                stateCode = stateField.getText().toString();

            }

        } else {

            stateCode = stateField.getText().toString();

        }

        ConnectionErrorHandler.log("state code: " + stateCode);

        // The state is required only for the United States, and the test uses the field text
        // rather than the resolved code.
        if (StringUtils.isEmpty(stateField.getText().toString()) && country.getName().equalsIgnoreCase("United States")) {

            showMessage(R.string.empty_state);
            markFieldError(stateField);
            return;

        }

        // getting phone number
        phoneInput = phoneField.getText().toString();

        // The phone must be at least 10 characters in the United States and at least 5 elsewhere.
        // For example, "555123" (6 characters) fails in the United States but passes for Canada.
        if (StringUtils.isEmpty(phoneInput)
                || (phoneInput.length() < 10 && country.getName().equalsIgnoreCase("United States"))
                || (phoneInput.length() < 5 && !country.getName().equalsIgnoreCase("United States"))) {

            showMessage(R.string.empty_telephone_num);
            markFieldError(phoneField);
            return;

        }

        // getting email
        emailInput = emailField.getText().toString();

        if (StringUtils.isEmpty(emailInput)) {

            showMessage(R.string.empty_email);
            markFieldError(emailField);
            return;

        }

        // Validating email
        if (!DisplayHelper.isValidEmail(emailInput)) {

            showMessage(R.string.not_valid_mail);
            markFieldError(emailField);
            return;

        }

        // asking for the address type; validation starts once it is chosen

        addressTypeView.setVisibility(View.VISIBLE);

    }

    /**
     * Sets up the layout, the place adapter limited to the current country, any contact restored
     * from saved state, the views, the state list and, when an entry is being edited, its values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_address);

        if (PIO.isHideStatusBar()) {

            StatusBarHelper.hideStatusBar(this);

        }

        placeAdapter = new PlacesAutocompleteAdapter(ActivityAddAddress.this, R.layout.list_item_place_autocomplete);
        // restricting the suggestions to the chosen country
        placeAdapter.setCountryCode(country.getCode());

        if (savedInstanceState != null) {

            pickedContact = (ContactInfo) savedInstanceState.get("instance_state_contact_info");

        }

        initViews();

        // setting the states autocomplete field
        setUpStateAutocomplete();

        // After initViews has found the form fields, which the entry to edit is filled into
        try {

            // Any failure here, such as a missing extras bundle or an index outside the stored
            // list, is caught and printed, and the form is left empty.
            editIndex = getIntent().getExtras().getInt("address_to_edit", -1);

            if (editIndex > -1) {

                editingAddress = Address.loadAddresses(this).get(editIndex);

                fillFormFromAddress(editingAddress);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Canceled is the default result; only the save path in applyValidationResult replaces it.
        setResult(RESULT_CANCELED);

    }

    /**
     * The contact dialogs are started here rather than in onActivityResult, because fragment
     * dialogs are shown once the activity has fully resumed.
     */
    @Override
    protected void onPostResume() {

        super.onPostResume();

        if (pickedContact != null) {

            choosePickedContactDetails();

        }

    }

    /**
     * Refreshes the country shown and the postal code keyboard type each time the screen returns,
     * for example from ActivityCountry.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (country != null) {

            countryField.setText(country.getName());

            // the country is picked from its own screen
            countryField.setFocusable(false);
            if (CountryCode.US.getCode().equalsIgnoreCase(country.getCode())) {

                zipField.setInputType(InputType.TYPE_CLASS_NUMBER);

            } else {

                zipField.setInputType(InputType.TYPE_CLASS_TEXT);

            }

        }

        firstNameField.requestFocus();

    }

    /**
     * Keeps an unresolved contact pick across recreation; onCreate reads it back under the same
     * key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putParcelable("instance_state_contact_info", pickedContact);

    }

}
