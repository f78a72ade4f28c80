/*
 * A DialogFragment that shows an emergency address form in a MaterialDialog with save and cancel
 * buttons. getInstance puts the home flag into the arguments and the address into a field.
 * onCreateDialog inflates dialog_profile and looks up its views, then reads the flag back from the
 * arguments. For a home address it hides the description and shows the phone fields, and it copies
 * the address into the edit fields. onStart then fetches the positive button from the built
 * dialog, and each button callback calls dismiss(), which autoDismiss(false) leaves to the
 * callback.
 */
package de.mitano.defiapp.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import de.mitano.defiapp.R
import de.mitano.defiapp.model.defibrillator.EmergencyAddress

class ProfileDialog : DialogFragment() {

    /**
     * Set only through setEmergencyAddress; stays null unless getInstance or a caller supplies it,
     * and it is not written to the arguments.
     */
    private var emergencyAddress: EmergencyAddress? = null

    /**
     * Filled in onStart, once the dialog exists; null before that.
     */
    private var mPositiveButton: View? = null
    /**
     * Only onCreateDialog reads this flag, so setIsHome must be called before the dialog is
     * created. getInstance also keeps it in the arguments, so a recreated dialog reads it there.
     */
    private var isHome = false

    /**
     * Root of the inflated dialog_profile layout; every view below is looked up inside it in
     * onCreateDialog.
     */
    private var mWrapper: ScrollView? = null
    private var profileDialogHeadline: TextView? = null
    private var descriptionHeadline: TextView? = null
    private var descriptionEditText: EditText? = null
    private var namefirmHeadline: TextView? = null
    private var namefirmEditText: EditText? = null
    private var addressHeadline: TextView? = null
    private var streetEditText: EditText? = null
    private var numberEditText: EditText? = null
    private var additionalEditText: EditText? = null
    private var plzEditText: EditText? = null
    private var cityEditText: EditText? = null
    private var phoneHeadline: TextView? = null
    private var phoneEditText: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Build Material Dialog
        val activity = activity

        // inflate dialog view - the custom view
        mWrapper = activity?.layoutInflater?.inflate(R.layout.dialog_profile, null) as ScrollView

        // Each lookup casts to TextView or EditText, so a view id whose type changes in the layout
        // fails here with a ClassCastException.
        profileDialogHeadline = mWrapper?.findViewById<View>(R.id.profiledialog_headline) as TextView
        descriptionHeadline = mWrapper?.findViewById<View>(R.id.description_headline) as TextView
        descriptionEditText = mWrapper?.findViewById<View>(R.id.description_edittext) as EditText
        namefirmHeadline = mWrapper?.findViewById<View>(R.id.namefirm_headline) as TextView
        namefirmEditText = mWrapper?.findViewById<View>(R.id.namefirm_edittext) as EditText
        addressHeadline = mWrapper?.findViewById<View>(R.id.address_headline) as TextView
        streetEditText = mWrapper?.findViewById<View>(R.id.street_edittext) as EditText
        numberEditText = mWrapper?.findViewById<View>(R.id.hnr_edittext) as EditText
        additionalEditText = mWrapper?.findViewById<View>(R.id.additional_edittext) as EditText
        plzEditText = mWrapper?.findViewById<View>(R.id.plz_edittext) as EditText
        cityEditText = mWrapper?.findViewById<View>(R.id.ort_edittext) as EditText
        phoneHeadline = mWrapper?.findViewById<View>(R.id.phone_headline) as TextView
        phoneEditText = mWrapper?.findViewById<View>(R.id.phone_edittext) as EditText

        // Falls back to the field when the arguments or the key are missing, so a fragment built
        // with the plain constructor plus setIsHome still works.
        isHome = arguments?.getBoolean(ARG_IS_HOME, isHome) ?: isHome

        // Only the home case changes visibility; otherwise these four views keep the visibility
        // they were inflated with.
        if (isHome) {
            descriptionHeadline?.visibility = View.GONE
            descriptionEditText?.visibility = View.GONE
            phoneHeadline?.visibility = View.VISIBLE
            phoneEditText?.visibility = View.VISIBLE
        }

        // The address being edited fills the fields. A recreated dialog gets the fields' text back
        // from their saved state.
        emergencyAddress?.let {
            descriptionEditText?.setText(it.description)
            namefirmEditText?.setText(it.name)
            streetEditText?.setText(it.street)
            numberEditText?.setText(it.number)
            additionalEditText?.setText(it.additional)
            plzEditText?.setText(it.zipcode)
            cityEditText?.setText(it.city)
            phoneEditText?.setText(it.phone)
        }

        // setup dialog
        val builder = MaterialDialog.Builder(activity)
        // mWrapper is non-null here because the cast above would have thrown otherwise; false
        // turns off wrapping the custom view in the builder's own scroll view.
        return builder.customView(mWrapper!!, false)
                            .positiveText(this.getText(R.string.save))
                            .negativeText(this.getText(R.string.cancel))
                            .callback(buttonClickCallback)
                            .title("Notfalladresse")
                            .autoDismiss(false) // do not dismiss dialog when button pressed
                            .build()
    }

    override fun onStart() {
        super.onStart()

        // The cast holds because onCreateDialog returns a MaterialDialog built by the builder.
        val dialog = dialog as MaterialDialog
        mPositiveButton = dialog.getActionButton(DialogAction.POSITIVE)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * With autoDismiss(false) the buttons do not close the dialog by themselves, so each handler
     * calls dismiss() on the fragment.
     */
    val buttonClickCallback: MaterialDialog.ButtonCallback = object : MaterialDialog.ButtonCallback() {
        override fun onPositive(dialog: MaterialDialog) {
            dismiss()
        }

        override fun onNegative(dialog: MaterialDialog) {
            dismiss()
        }
    }

    /**
     * Must run before onCreateDialog, which is the only place the address is read.
     */
    fun setEmergencyAddress (address: EmergencyAddress?) {
        emergencyAddress = address
    }

    fun setIsHome (isHome: Boolean) {
        this.isHome = isHome
    }


    companion object {
        private val TAG = ProfileDialog::class.java.name
        /**
         * Argument key written in getInstance and read back in onCreateDialog; both sides must use
         * it.
         */
        private const val ARG_IS_HOME = "isHome"

        /**
         * The home flag is kept in the arguments as well as in its field. The address is kept in a
         * field and written into the edit fields when the dialog is created.
         */
        fun getInstance(address: EmergencyAddress, isHome: Boolean): ProfileDialog {
            val dialog = ProfileDialog()

            // supply arguments
            val args = Bundle()
            args.putBoolean(ARG_IS_HOME, isHome)
            dialog.arguments = args

            if (address != null) {
                dialog.setEmergencyAddress(address)
            }
            dialog.setIsHome(isHome)

            return dialog
        }
    }



}
