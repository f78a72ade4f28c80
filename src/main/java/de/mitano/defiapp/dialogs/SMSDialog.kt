/*
 * Builds a short emergency text from a name, an address and ticked services and situations, then
 * sends it as a fax through FaxApi and, when sendNative is true, also as native SMS. getInstance
 * packs the numbers and options into fragment arguments, and onCreateDialog copies them into
 * fields and builds the views. onStart then either dismisses at once or attaches the listeners
 * that onStop removes again. Each checkbox or text change rebuilds the message through
 * refreshToSendText, and calcLettercount keeps the send button enabled only while the text fits
 * 160 characters. The positive button picks the police or default route, sends, dismisses and
 * starts followingIntent if one is set.
 */
package de.mitano.defiapp.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R
import de.mitano.defiapp.activities.MainActivity
import de.mitano.defiapp.controller.ContextHelper
import de.mitano.defiapp.controller.FaxApi
import de.mitano.defiapp.utilities.LogUtils
import de.mitano.defiapp.utilities.PhoneUtils
import de.mitano.defiapp.utilities.model.EmergencyAdresses

import java.util.Arrays

/**
 * Dialog for composing and sending an emergency fax / SMS
 */
class SMSDialog : DialogFragment(), AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Argument keys shared by getInstance, which writes them, and onCreateDialog, which reads them
     * back; each value must use the same key on both sides or it is silently lost.
     */
    companion object {
        private var BUNDLE_SENDNATIVE = "bundle.sendnative"
        private var BUNDLE_DEFIID = "bundle.defiid"
        private var BUNDLE_BINGEHOERLOS = "bundle.bingehoerlos"
        private var BUNDLE_FAXNUM = "bundle.faxnum"
        private var BUNDLE_NOTRUFANRUF = "bundle.notrufanruf"
        private var BUNDLE_NOTRUF_SMS = "bundle.notrufsms"
        private var BUNDLE_POLIZEIFAXNUM = "bundle.polizeifaxnum"
        private var BUNDLE_POLIZEI_SMS = "bundle.polizeisms"
        private var BUNDLE_ADDRESSES = "bundle.addresses"
        private var BUNDLE_INTENT = "bundle.intent"

        internal val TAG = SMSDialog::class.java.name

        /**
         * Get an instance of this emergency fax / SMS dialog
         */
        fun getInstance(
            sendNative: Boolean,
            defiId: String,
            bingehoerlos: String,
            faxnummer: String,
            polizeifaxnummer: String,
            notrufSMS: String,
            polizeiSMS: String,
            notrufNummerAnruf: String,
            addresses: Array<String>? = null,
            followingIntent: Intent? = null
        ): SMSDialog {
            // Values go into the fragment's arguments rather than straight into fields, so they
            // are read back in onCreateDialog, including when the platform recreates the fragment
            // from its arguments.
            val fragment = SMSDialog()

            val args = Bundle()
            args.putBoolean(BUNDLE_SENDNATIVE, sendNative)
            args.putString(BUNDLE_DEFIID, defiId)
            args.putString(BUNDLE_BINGEHOERLOS, bingehoerlos)
            args.putString(BUNDLE_FAXNUM, faxnummer)
            args.putString(BUNDLE_NOTRUFANRUF, notrufNummerAnruf)
            args.putString(BUNDLE_NOTRUF_SMS, notrufSMS)
            args.putString(BUNDLE_POLIZEIFAXNUM, polizeifaxnummer)
            args.putString(BUNDLE_POLIZEI_SMS, polizeiSMS)

            LogUtils.e(TAG, "getInstance faxnummer '" + faxnummer + "'")
            LogUtils.e(TAG, "getInstance polizeifaxnummer '" + polizeifaxnummer + "'")
            LogUtils.e(TAG, "getInstance notrufSMS '" + notrufSMS + "'")
            LogUtils.e(TAG, "getInstance polizeiSMS '" + polizeiSMS + "'")

            // The addresses key is only written when addresses are given; without it,
            // onCreateDialog keeps the empty default array and the address spinner stays hidden.
            if (addresses != null)
                args.putStringArray(BUNDLE_ADDRESSES, addresses)

            // Without a following intent, the buttons read sent and cancel instead of the
            // navigation labels, and no activity is started after dismissing.
            if (followingIntent != null)
                args.putParcelable(BUNDLE_INTENT, followingIntent)

            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Button for positive behavior
     */
    private var mPositiveButton: View? = null
    /**
     * Views found in the inflated layout by onCreateDialog; they stay null until then, which is
     * why most uses go through safe calls.
     */
    private var mNameEditText: EditText? = null
    private var mAdressEditText: EditText? = null
    private var mAddressSpinner: Spinner? = null
    private var mWrapper: ScrollView? = null

    /**
     * Text of toSend SMS
     */
    private var mToSendEditText: EditText? = null
    /**
     * Text of toSend SMS
     */
    internal var mToSendTextView: TextView? = null
    /**
     * Feuerwehr checkbox
     */
    internal var feuerwehrCheckBox: CheckBox? = null
    /**
     * Feuer checkbox
     */
    private var feuerCheckBox: CheckBox? = null
    /**
     * Notlage checkbox
     */
    private var notlageCheckBox: CheckBox? = null
    /**
     * Unfall checkbox
     */
    private var unfallCheckBox: CheckBox? = null
    /**
     * Rettungsdienst checkbox
     */
    private var rettungsdienstCheckBox: CheckBox? = null
    /**
     * Notarzt checkbox
     */
    private var notarztCheckBox: CheckBox? = null
    /**
     * Verletzung checkbox
     */
    private var verletzungCheckBox: CheckBox? = null
    /**
     * Erkrankung checkbox
     */
    private var erkrankungCheckBox: CheckBox? = null
    /**
     * Mehrere Verletzte checkbox
     */
    private var mehrereVerletzteCheckBox: CheckBox? = null
    /**
     * Polizei checkbox
     */
    internal var polizeiCheckBox: CheckBox? = null
    /**
     * Einbruch checkbox
     */
    private var einbruchCheckBox: CheckBox? = null
    /**
     * Überfall checkbox
     */
    private var ueberfallCheckBox: CheckBox? = null
    /**
     * Schlaegerei checkbox
     */
    private var schlaegereiCheckbox: CheckBox? = null

    /**
     * Notrufnummer
     */
    private var notrufNummerAnruf: String? = null
    /**
     * Notfaxnummer
     */
    private var faxnummer: String? = null
    /**
     * Notrufsms
     */
    private var notrufSMS: String? = null
    /**
     * Polizeifaxnummer
     */
    private var polizeifaxnummer: String? = null
    /**
     * Polizeisms
     */
    private var polizeiSMS: String? = null


    /**
     * Only a value of true makes onPositive also send native SMS; false or null sends just the
     * fax.
     */
    private var sendNative: Boolean? = false
    /**
     * Passed unchanged to FaxApi.sendFax as its sixth argument.
     */
    private var defiId: String? = null

    /**
     * Placed first, unchanged, in every message that refreshToSendText builds.
     */
    private var bingehoerlos: String? = null


    /**
     * A string array of address to use
     */
    private var addresses: Array<String> = arrayOf()
    /**
     * Intent to use after this dialog closes
     */
    internal var followingIntent: Intent? = null

    /**
     * Delivered listener
     */
    internal var onSentListener: SMSDialogOnSentListener? = null

    /**
     * Local listener for the dialog buttons
     */
    val buttonClickCallback = object : MaterialDialog.ButtonCallback() {
        // Chooses the route and sends. With police data present, Polizei checked and neither
        // Rettungsdienst nor Feuerwehr checked, the fax goes to polizeifaxnummer and only the
        // police SMS is kept. Polizei together with Feuerwehr keeps the default fax number and the
        // emergency SMS instead.
        override fun onPositive(dialog: MaterialDialog) {
            // The literal value fail is treated as no fax number, so the fax branch below is
            // skipped unless the police route supplies a number.
            if (faxnummer.toString() == "fail") faxnummer = ""
            var phonenumberSMS = faxnummer
            var polizeiSMSNumber = ""
            var notrufSMSNumber = notrufSMS
            if (faxnummer != null) {
                LogUtils.e(TAG, "faxnummer!=null trifft zu" + " faxnummer:" + faxnummer)
            } else {
                LogUtils.e(TAG, "faxnummer!=null trifft nicht zu" + " " + " faxnummer:" + faxnummer)
            }

            // Police routing is considered only when at least one of the police fax number or
            // police SMS number is non-empty.
            if (!(polizeifaxnummer.isNullOrEmpty() && polizeiSMS.isNullOrEmpty())) { // Testen auf
                // Polizeidaten der
                // Defi
                // existieren
                if (polizeiCheckBox?.isChecked() ?: false) {
                    // Police routing applies only when the police are the sole service requested;
                    // any other ticked service keeps the default numbers.
                    if (rettungsdienstCheckBox?.isChecked() != true && feuerwehrCheckBox?.isChecked() != true) {
                        phonenumberSMS = polizeifaxnummer
                        notrufSMSNumber = ""
                        polizeiSMSNumber = polizeiSMS.toString()
                    }
                }

            }

            // The label holds the same text as the edit field, because refreshToSendText writes
            // both.
            val sendText = mToSendTextView!!.getText().toString()

            // A fax is sent only when the chosen number is non-empty; the native SMS below does
            // not depend on this.
            if (!phonenumberSMS.isNullOrEmpty()) {
                val context = ContextHelper.getInstance().getContext()
                val faxApi = FaxApi(context)
                // These callbacks report the outcome of the fax; only the success path informs
                // onSentListener.
                faxApi.setSyncActiveView(object : FaxApi.SyncAdapter() {
                    // Success path: shows the delivered toast and then notifies the listener, if
                    // one was registered through setOnSentListener.
                    override fun syncFollowUpEnd(data: Any?) {
                        LogUtils.i(TAG, "sentFollowUpEnd")
                        Toast.makeText(ContextHelper.getInstance().getContext(),
                            R.string.sms_delivered_msg, Toast.LENGTH_LONG).show()
                        if (onSentListener != null)
                            onSentListener!!.onSent()
                    }

                    override fun startIndicator() {
                        LogUtils.i(TAG, "startIndicator")
                    }

                    override fun stopIndicator() {
                        LogUtils.i(TAG, "stopIndicator")
                    }

                    // Failure only shows a retry toast; the listener is not notified.
                    override fun fail(data: Any?) {
                        LogUtils.i(TAG, "fail")
                        Toast.makeText(ContextHelper.getInstance().getContext(),
                            R.string.error_while_sending_sms_retry,
                            Toast.LENGTH_LONG).show()
                    }
                })

                // Besides the target number, call number and text, this passes the user's own
                // number and country code from EmergencyAdresses, the defiId, and false as the
                // last argument.
                faxApi.sendFax(phonenumberSMS.toString(), // Faxnummer, an die gerichtet werden soll
                    notrufNummerAnruf, // Notrufnummer
                    sendText, // Sendtext
                    EmergencyAdresses.getEmergencyNumber(context),
                    EmergencyAdresses.getEmergencyCountrycode(context),
                    defiId, false)
                LogUtils.e(TAG, "-- Sende Polizeifax /Notfax -SMS mit Inhalt: " + sendText
                        + " nach " + phonenumberSMS)
            }

            // Each native SMS is sent separately and only if its number is non-empty. On the
            // police route notrufSMSNumber was cleared, so only the police SMS goes out.
            if (sendNative == true) {
                if (!notrufSMSNumber.isNullOrEmpty()) {
                    PhoneUtils.sendSMS(activity.getApplicationContext(),
                        notrufSMSNumber.toString(),
                        sendText)
                    LogUtils.e(TAG, "UseCase Native SMS -- Sende Native NotrufSMS -SMS mit Inhalt: "
                            + sendText + " nach " + notrufSMSNumber)
                }

                // polizeiSMSNumber stays empty unless the police route above was taken.
                if (!polizeiSMSNumber.isNullOrEmpty()) {
                    PhoneUtils.sendSMS(activity.getApplicationContext(), polizeiSMSNumber, sendText)
                    LogUtils.e(TAG, "UseCase Native SMS -- Sende Native PolizeiSMS -SMS mit Inhalt: "
                            + sendText + " nach " + polizeiSMSNumber)
                }
            }


            // Copying activity into a local value lets the is check smart-cast it, which the
            // activity property itself does not allow.
            val act = activity

            if (act != null && act is MainActivity) {
                act.setNotrufIsDone(true)
            }

            // The dialog is built with autoDismiss(false), so each button callback has to close it
            // itself.
            dismiss()

            // The next screen is opened only after the dialog has been dismissed.
            if (followingIntent != null)
                startActivity(followingIntent)
        }


        // Sends nothing, but still closes the dialog and continues to followingIntent, so the
        // navigation flow goes on without a message.
        override fun onNegative(dialog: MaterialDialog) {
            dismiss()

            if (followingIntent != null)
                startActivity(followingIntent)
        }
    }


    /**
     * Local Listener when address or name edittext changes
     */
    val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Called after each edit of the name or address field (attached in onStart), so the
        // message follows what is typed.
        override fun afterTextChanged(s: Editable) {
            refreshToSendText()
        }
    }

    /**
     * Callback for gui building
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Each field is overwritten only when its key is present; otherwise it keeps its declared
        // default, such as null or the empty address array.
        val args = getArguments()

        if (args.containsKey(BUNDLE_SENDNATIVE)) {
            sendNative = args.getBoolean(BUNDLE_SENDNATIVE)
            LogUtils.e(TAG, "createDialog sendNative $sendNative")
        }
        if (args.containsKey(BUNDLE_DEFIID)) {
            defiId = args.getString(BUNDLE_DEFIID)
            LogUtils.e(TAG, "createDialog defiId $defiId")
        }

        if (args.containsKey(BUNDLE_BINGEHOERLOS)) {
            bingehoerlos = args.getString(BUNDLE_BINGEHOERLOS)
            LogUtils.e(TAG, "createDialog bingehoerlos $bingehoerlos")
        }

        if (args.containsKey(BUNDLE_FAXNUM)) {
            faxnummer = args.getString(BUNDLE_FAXNUM)
            LogUtils.e(TAG, "createDialog faxnummer $faxnummer")
        }
        if (args.containsKey(BUNDLE_NOTRUFANRUF)) {
            notrufNummerAnruf = args.getString(BUNDLE_NOTRUFANRUF)
            LogUtils.e(TAG, "createDialog notrufNummerAnruf $notrufNummerAnruf")
        }
        if (args.containsKey(BUNDLE_NOTRUF_SMS)) {
            notrufSMS = args.getString(BUNDLE_NOTRUF_SMS)
            LogUtils.e(TAG, "createDialog notrufSMS $notrufSMS")
        }
        if (args.containsKey(BUNDLE_POLIZEIFAXNUM)) {
            polizeifaxnummer = args.getString(BUNDLE_POLIZEIFAXNUM)
            LogUtils.e(TAG, "createDialog polizeifaxnummer $polizeifaxnummer")
        }

        if (args.containsKey(BUNDLE_POLIZEI_SMS)) {
            polizeiSMS = args.getString(BUNDLE_POLIZEI_SMS)
            LogUtils.e(TAG, "createDialog polizeiSMS $polizeiSMS")
        }


        if (args.containsKey(BUNDLE_ADDRESSES)) {
            addresses = args.getStringArray(BUNDLE_ADDRESSES)
        }

        if (args.containsKey(BUNDLE_INTENT))
            followingIntent = args.getParcelable(BUNDLE_INTENT)


        val inflater = activity?.getLayoutInflater()
        // Inflated without a parent because the layout becomes the dialog's custom view below.
        mWrapper = inflater?.inflate(R.layout.dialog_sms, null) as ScrollView

        mNameEditText = mWrapper!!.findViewById(R.id.name_edittext) as EditText
        // Fills the name field in advance with the stored emergency name, if one exists.
        if (EmergencyAdresses.getEmergencyName(activity).length > 0) {
            mNameEditText?.setText(EmergencyAdresses.getEmergencyName(activity))
        }

        mAddressSpinner = mWrapper!!.findViewById(R.id.adress_spinner) as Spinner
        mAdressEditText = mWrapper!!.findViewById(R.id.adress_edittext) as EditText

        // With no addresses the spinner is hidden. Otherwise a last entry, Andere, is added: with
        // two addresses the spinner shows three items, and picking position 2 leaves the address
        // field empty in onItemSelected.
        if (addresses.size == 0) {
            mAddressSpinner?.setVisibility(View.GONE)
        } else {
            mAddressSpinner?.setVisibility(View.VISIBLE)

            val adressesTmp = Arrays.copyOf(addresses, addresses.size + 1)
            adressesTmp[adressesTmp.size - 1] = "Andere"
            mAddressSpinner!!.setAdapter(ArrayAdapter(activity,
                android.R.layout.simple_spinner_dropdown_item,
                adressesTmp))

        }
        feuerwehrCheckBox = mWrapper!!.findViewById(R.id.cb_feuerwehr) as CheckBox
        feuerCheckBox = mWrapper!!.findViewById(R.id.cbFeuer) as CheckBox
        notlageCheckBox = mWrapper!!.findViewById(R.id.cbNotlage) as CheckBox
        unfallCheckBox = mWrapper!!.findViewById(R.id.cbUnfall) as CheckBox
        rettungsdienstCheckBox = mWrapper!!.findViewById(R.id.cbRettungsdienst) as CheckBox
        notarztCheckBox = mWrapper!!.findViewById(R.id.cbNotarzt) as CheckBox
        verletzungCheckBox = mWrapper!!.findViewById(R.id.cbVerletzung) as CheckBox
        erkrankungCheckBox = mWrapper!!.findViewById(R.id.cbErkrankung) as CheckBox
        mehrereVerletzteCheckBox = mWrapper!!.findViewById(R.id.cbMoreVerletzung) as CheckBox
        polizeiCheckBox = mWrapper!!.findViewById(R.id.cbPolizei) as CheckBox
        einbruchCheckBox = mWrapper!!.findViewById(R.id.cbEinbruch) as CheckBox
        ueberfallCheckBox = mWrapper!!.findViewById(R.id.cbUeberfall) as CheckBox
        schlaegereiCheckbox = mWrapper!!.findViewById(R.id.cbSchlaegerei) as CheckBox

        mToSendTextView = mWrapper!!.findViewById(R.id.toSendTextLbl) as TextView
        mToSendEditText = mWrapper!!.findViewById(R.id.toSendText) as EditText

        LogUtils.e(TAG, "createDialog before return  ")
        // autoDismiss(false) keeps the buttons from closing the dialog on their own, so the
        // callbacks can send first and then dismiss. The labels depend on whether a following
        // intent exists.
        return MaterialDialog.Builder(activity).customView(mWrapper!!, false)
            .positiveText(if (followingIntent != null) getText(R.string.sent_then_navi) else getText(
                R.string.sent))
            .negativeText(if (followingIntent != null) getText(R.string.directly_to_navigation) else getText(
                R.string.cancel))
            .title("Notfallfax")
            .autoDismiss(false)
            .callback(buttonClickCallback)
            .build()
    }


    /**
     * Runs after onCreateDialog, so the argument fields are already set. The dialog closes at once
     * when neither a fax number nor an emergency SMS number is present, even if police numbers are
     * present.
     */
    override fun onStart() {
        super.onStart()

        val dialog = dialog as MaterialDialog

        // Check for params
        if (faxnummer.isNullOrEmpty() && notrufSMS.isNullOrEmpty()) {
            dialog.dismiss()
            return
        }

        // The action button exists only once the dialog is built, so it is fetched here; until
        // then calcLettercount has no button to enable or disable.
        mPositiveButton = dialog.getActionButton(DialogAction.POSITIVE)

        // Text watchers are added here and removed in onStop. Because addTextChangedListener adds
        // rather than replaces, skipping that removal would register a second watcher on every
        // restart.
        mAdressEditText?.addTextChangedListener(textWatcher)
        mNameEditText?.addTextChangedListener(textWatcher)

        notlageCheckBox?.setOnCheckedChangeListener(this)
        feuerwehrCheckBox?.setOnCheckedChangeListener(this)
        feuerCheckBox?.setOnCheckedChangeListener(this)
        unfallCheckBox?.setOnCheckedChangeListener(this)
        rettungsdienstCheckBox?.setOnCheckedChangeListener(this)
        notarztCheckBox?.setOnCheckedChangeListener(this)
        verletzungCheckBox?.setOnCheckedChangeListener(this)
        mehrereVerletzteCheckBox?.setOnCheckedChangeListener(this)
        erkrankungCheckBox?.setOnCheckedChangeListener(this)
        polizeiCheckBox?.setOnCheckedChangeListener(this)
        einbruchCheckBox?.setOnCheckedChangeListener(this)
        ueberfallCheckBox?.setOnCheckedChangeListener(this)
        schlaegereiCheckbox?.setOnCheckedChangeListener(this)

        mAddressSpinner?.setOnItemSelectedListener(this)

        // Sets the starting enabled state of the sub-checkboxes and of the send button. The
        // message itself is first built on the first checkbox or text change.
        enableSituations()
        calcLettercount()
    }

    /**
     * Undoes every registration made in onStart, so changes made while stopped trigger no
     * callbacks.
     */
    override fun onStop() {
        mAdressEditText?.removeTextChangedListener(textWatcher)
        mNameEditText?.removeTextChangedListener(textWatcher)

        notlageCheckBox?.setOnCheckedChangeListener(null)
        feuerwehrCheckBox?.setOnCheckedChangeListener(null)
        feuerCheckBox?.setOnCheckedChangeListener(null)
        unfallCheckBox?.setOnCheckedChangeListener(null)
        rettungsdienstCheckBox?.setOnCheckedChangeListener(null)
        notarztCheckBox?.setOnCheckedChangeListener(null)
        verletzungCheckBox?.setOnCheckedChangeListener(null)
        mehrereVerletzteCheckBox?.setOnCheckedChangeListener(null)
        erkrankungCheckBox?.setOnCheckedChangeListener(null)
        polizeiCheckBox?.setOnCheckedChangeListener(null)
        einbruchCheckBox?.setOnCheckedChangeListener(null)
        ueberfallCheckBox?.setOnCheckedChangeListener(null)
        schlaegereiCheckbox?.setOnCheckedChangeListener(null)

        mAddressSpinner?.setOnItemSelectedListener(null)


        super.onStop()
    }

    /**
     * Refresh the text about to sent
     */
    private fun refreshToSendText() {

        // The message is bingehoerlos, then the name, address, services, situations and phone
        // parts, each part left out when empty.
        val context = ContextHelper.getInstance().getContext()

        // Services are listed as police, rescue, then fire. With only Polizei checked this gives
        // ", Brauche: Polizei," with the trailing comma kept.
        var services = (if (polizeiCheckBox?.isChecked == true) "Polizei," else "")
        services += if (rettungsdienstCheckBox?.isChecked == true) "Rettungsdienst," else ""
        services += if (feuerwehrCheckBox?.isChecked == true) "Feuerwehr" else ""
        // An empty services string stays empty, so the Brauche part is left out.
        if (TextUtils.isEmpty(services))
            services = ""
        else
            services = ", Brauche: $services"

        // The separator after Verletzung, "," or " (Mehrere Verletzte),", is appended only with
        // Verletzung checked. With no situation checked the part is dropped entirely. Verletzung
        // with Mehrere Verletzte gives ", Situation: Verletzung (Mehrere Verletzte),".
        var situations = (if (feuerCheckBox?.isChecked == true) "Feuer," else "")
        situations += if (notlageCheckBox?.isChecked == true) "Notlage," else ""
        situations += if (unfallCheckBox?.isChecked == true) "Unfall," else ""
        situations += if (notarztCheckBox?.isChecked == true) "Notarzt," else ""
        situations += if (verletzungCheckBox?.isChecked == true) "Verletzung" else ""
        situations += if (mehrereVerletzteCheckBox?.isChecked == true) " (Mehrere Verletzte)," else if (verletzungCheckBox?.isChecked == true) "," else ""
        situations += if (erkrankungCheckBox?.isChecked == true) "Erkrankung," else ""
        situations += if (einbruchCheckBox?.isChecked == true) "Einbruch," else ""
        situations += if (ueberfallCheckBox?.isChecked == true) "\u00dcberfall," else ""
        situations += if (schlaegereiCheckbox?.isChecked == true) "Schl\u00e4gerei" else ""
        if (!TextUtils.isEmpty(situations))
            situations = ", Situation: $situations"

        // A non-empty name is added as ". Name: " followed by the name; an empty name adds
        // nothing.
        val name = mNameEditText?.getText() ?: ""
        val namePart = if (TextUtils.isEmpty(name)) name else ". Name: $name"

        val addressStr = mAdressEditText?.getText() ?: ""
        val addressPart = if (TextUtils.isEmpty(addressStr)) addressStr else ", Adresse: $addressStr"

        // The country code is prefixed with + and followed by a space only when it is non-empty.
        // Code 49 and number 1701234567 give " Meine Telefonnummer: +49 1701234567".
        var telString = " Meine Telefonnummer: "

        if (!EmergencyAdresses.getEmergencyCountrycode(context).isNullOrEmpty()) {
            telString += "+" + EmergencyAdresses.getEmergencyCountrycode(context) + " "
        }
        telString += EmergencyAdresses.getEmergencyNumber(context)


        val text =
            bingehoerlos.toString() + namePart + addressPart + services + situations + telString

        // Both views get the text: calcLettercount measures the edit field, and onPositive sends
        // the label's text.
        mToSendEditText?.setText(text)
        mToSendTextView?.setText(text)

        // The send button follows the 160-character limit of the new text.
        calcLettercount()
    }

    /**
     * Limit of 160 characters: 170 characters leave -10 and disable sending, while exactly 160
     * leave 0 and keep it enabled. A missing edit field counts as 161, so the button is disabled.
     */
    private fun calcLettercount() {
        val maxtextlen = 160
        val textlen = mToSendEditText?.getText()?.length ?: 161
        val lettersLeft = maxtextlen - textlen

        mPositiveButton?.setEnabled(lettersLeft >= 0)
    }

    /**
     * Marks the first onItemSelected call, which a Spinner makes for its initial selection rather
     * than for a choice by the user.
     */
    private var firsttime = true

    /**
     * User selected an address from the spinner
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // On that first call, an address already in the field is kept; an empty field is filled
        // with the selected address. Every later selection overwrites the field.
        if (firsttime) {
            firsttime = false
            if (mAdressEditText?.getText().toString() != "")
                return
        }

        // The field is cleared first, so picking the added Andere entry, whose position equals
        // addresses.size, leaves it empty.
        mAdressEditText!!.setText("")
        if (position < addresses.size) {
            mAdressEditText?.setText(addresses[position])
        }
    }

    /**
     * Falls back to the first address when the spinner reports no selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        mAdressEditText?.setText(addresses[0])
    }


    /**
     * Enables or disables checkboxes/situations
     */
    private fun enableSituations() {
        // A sub-checkbox is usable only while its parent is checked: Feuer, Notlage and Unfall
        // under Feuerwehr; Notarzt, Verletzung and Erkrankung under Rettungsdienst; Mehrere
        // Verletzte under Verletzung; Einbruch, Überfall and Schlägerei under Polizei.
        feuerCheckBox?.setEnabled(feuerwehrCheckBox?.isChecked ?: false)
        notlageCheckBox?.setEnabled(feuerwehrCheckBox?.isChecked ?: false)
        unfallCheckBox?.setEnabled(feuerwehrCheckBox?.isChecked ?: false)

        notarztCheckBox?.setEnabled(rettungsdienstCheckBox?.isChecked ?: false)
        verletzungCheckBox?.setEnabled(rettungsdienstCheckBox?.isChecked ?: false)
        mehrereVerletzteCheckBox?.setEnabled(verletzungCheckBox?.isChecked ?: false)
        erkrankungCheckBox?.setEnabled(rettungsdienstCheckBox?.isChecked ?: false)

        einbruchCheckBox?.setEnabled(polizeiCheckBox?.isChecked ?: false)
        ueberfallCheckBox?.setEnabled(polizeiCheckBox?.isChecked ?: false)
        schlaegereiCheckbox?.setEnabled(polizeiCheckBox?.isChecked ?: false)

    }

    /**
     * Unchecking a parent also unchecks its children. Each child that changes fires this callback
     * again while the listener is attached, so the enabled state and the message are rebuilt once
     * per change.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            if (buttonView === feuerwehrCheckBox) {
                feuerCheckBox?.setChecked(false)
                notlageCheckBox?.setChecked(false)
                unfallCheckBox?.setChecked(false)
            } else if (buttonView === rettungsdienstCheckBox) {
                notarztCheckBox?.setChecked(false)
                verletzungCheckBox?.setChecked(false)
                erkrankungCheckBox?.setChecked(false)

                // Mehrere Verletzte depends on Verletzung, so it is cleared together with the
                // rescue group.
                mehrereVerletzteCheckBox?.setChecked(false)
            } else if (buttonView === verletzungCheckBox) {
                mehrereVerletzteCheckBox?.setChecked(false)
            } else if (buttonView === polizeiCheckBox) {
                einbruchCheckBox?.setChecked(false)
                ueberfallCheckBox?.setChecked(false)
                schlaegereiCheckbox?.setChecked(false)
            }
        }

        // Runs after the unchecking above, so the cleared children also end up disabled.
        enableSituations()

        refreshToSendText()
    }

    /**
     * Knows if a notruf or fax was successfully completed
     */
    fun setOnSentListener(listener: SMSDialogOnSentListener) {
        // The listener is only called from the fax success callback in onPositive, and not after
        // native SMS or a failed fax.
        this.onSentListener = listener
    }
}
