/*
 * Shows the app's settings screen from a preference XML resource and sends user actions elsewhere.
 * Clicks on five entries open a mail chooser or one of several MaterialDialogs, and changes to
 * three preferences are posted as PreferenceChangedEvent on EventBus.ANYTOUI. A password dialog
 * unlocks extra settings by writing boolean flags into the default SharedPreferences. onResume and
 * onPasswordEntered both call showActivatedPreferences, which reads the deaf-mode flag back and
 * enables the fax category. The disclaimer dialog stores whether it was accepted, and declining it
 * sends the user to the home screen.
 */
package de.mitano.defiapp.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.nispok.snackbar.enums.SnackbarType

import de.mitano.defiapp.R
import de.mitano.defiapp.activities.MailActivity
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.dialogs.HaftungsausschlussDialog
import de.mitano.defiapp.dialogs.LicenseDialog
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.ActionSnackBarEvent
import de.mitano.defiapp.otto.events.PreferenceChangedEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.utilities.AndroidUtils
import de.mitano.defiapp.utilities.LayoutUtils
import de.mitano.defiapp.utilities.LogUtils

/**
 * One instance is the click and change listener for every preference it registers, so each
 * callback must tell preferences apart itself.
 */
class SettingsFragment : PreferenceFragment(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * The five fields hold the clickable preferences found in onCreate, and onPreferenceClick
     * matches against them, so they must be assigned before any click arrives.
     */
    private var activatePrefs: Preference? = null
    private var feedbackPref: Preference? = null
    private var haftungsauschlussPref: Preference? = null
    private var impressumPref: Preference? = null
    private var openSourcePref: Preference? = null

    /**
     * Lazy, so the activity is only looked up on first use, in onResume or a dialog callback,
     * after the fragment is attached.
     */
    private val prefManager: SharedPreferences? by lazy { PreferenceManager.getDefaultSharedPreferences(activity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences must be inflated before the findPreference lookups below.
        addPreferencesFromResource(R.xml.preferences_setting)

        openSourcePref = findPreference(getString(R.string.third_libraries_key))
        haftungsauschlussPref = findPreference(getString(R.string.disclaimer_key))
        feedbackPref = findPreference(getString(R.string.feedback))
        impressumPref = findPreference(getString(R.string.impressum_key))
        activatePrefs = findPreference(getString(R.string.key_more_settings))

        // Only these three keys report changes; other preferences in the XML change without
        // posting an event.
        findPreference(getString(R.string.mp_show_mylocation))?.let { it.onPreferenceChangeListener = this }
        findPreference(getString(R.string.activate_fax_key))?.let { it.onPreferenceChangeListener = this }
        findPreference(getString(R.string.mp_gehoerlos_key))?.let { it.onPreferenceChangeListener = this }

        // Safe calls mean a key missing from the XML leaves its field null and skips registration
        // instead of throwing.
        openSourcePref?.let { it.onPreferenceClickListener = this }
        haftungsauschlussPref?.let { it.onPreferenceClickListener = this }
        feedbackPref?.let { it.onPreferenceClickListener = this }
        impressumPref?.let { it.onPreferenceClickListener = this }
        activatePrefs?.let { it.onPreferenceClickListener = this }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View? {
        val v = super<PreferenceFragment>.onCreateView(inflater, container, savedInstanceState)
        v?.let {
            // Below Lollipop a fixed top padding from dimens is added. From KitKat on, in portrait
            // only, the bottom padding equals the navigation bar height, e.g. KitKat portrait gets
            // both paddings, Lollipop landscape gets 0 and 0.
            var paddingTop = 0
            if (!AndroidUtils.isLollipopOrHigher())
                paddingTop = resources.getDimension(R.dimen.pref_paddingTop).toInt()
            var paddingBottom = 0
            if (AndroidUtils.isKitKatOrHigher())
                if (!LayoutUtils.isInLandscape(activity))
                    paddingBottom = LayoutUtils.getNavigationBarHeight(activity)

            it.setPadding(0, paddingTop, 0, paddingBottom)
        }
        return v
    }

    override fun onResume() {
        // Runs on every resume, so a flag stored earlier enables the fax category again when the
        // screen comes back.
        this.showActivatedPreferences()
        super<PreferenceFragment>.onResume()
    }

    override fun onDestroy() {
        super<PreferenceFragment>.onDestroy()
    }

    fun showActivatedPreferences() {
        // A missing key and a null prefManager both give false, so only a stored true enables the
        // category.
        val gehorlosAktiviert = prefManager?.getBoolean(SHARED_PREFS_GEHOERLOS_ACTIVE, false) ?: false
        if (gehorlosAktiviert) {
            LogUtils.d("Gehörlos-Test", "pref true")
            // The category is only switched on here, never off; its starting state comes from the
            // XML.
            findPreference(getString(R.string.prefs_cat_fax)).isEnabled = true

            val canCall = AndroidUtils.canCall(activity)
            LogUtils.d("Gehörlos-Test", "canCall:$canCall")
        } else {
            LogUtils.d("Gehörlos-Test", "pref false")
        }
    }

    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        // Returning true lets the new value be saved; receivers get the key, which may be null,
        // and the raw new value.
        EventBus.ANYTOUI.post(PreferenceChangedEvent(preference?.key, newValue))
        return true
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        // null is checked first, so a preference field that stayed null can never match. true
        // marks the click as handled, and false leaves it to default handling.
        when (preference) {
            null -> return false
            // The third argument joins the app_name and feedback strings with a space.
            feedbackPref -> startActivity(MailActivity.getMailIntentChooser(getString(R.string.select_mail_app), getString(R.string.developer_mail), "" + getString(R.string.app_name) + " " + getString(R.string.feedback)))
            activatePrefs -> showPasswordDialog()
            haftungsauschlussPref -> showHaftungsausschlussDialog()
            impressumPref -> showImpressumDialog()
            openSourcePref -> showOpenSourceDialog()
            else -> return false
        }
        return true
    }

    private fun showOpenSourceDialog() {
        activity?.let {
            LicenseDialog.getLicensesDialog(activity)?.build()?.show()
        }
    }

    fun showImpressumDialog() {
        activity?.let {
            MaterialDialog.Builder(activity).content(HelperLib.stringValue(R.string.impressums_text)).title(R.string.impressum).positiveText(R.string.ok).show()
        }
    }

    fun showHaftungsausschlussDialog() {
        activity?.let {
            HaftungsausschlussDialog.getHaftungsauschussDialog(activity)?.let {
                it.callback(object : MaterialDialog.ButtonCallback() {
                    override fun onPositive(dialog: MaterialDialog) {
                        // Accepting stores true under the disclaimer key.
                        prefManager?.edit()?.putBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, true)?.apply()
                    }

                    override fun onNegative(dialog: MaterialDialog) {
                        prefManager?.edit()?.putBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, false)?.apply()
                        // Declining stores false and starts the home screen in a new task, which
                        // takes the user out of the app.
                        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                })?.let {
                    it.build()?.let {
                        // Not cancelable, so the dialog closes only through a button, and each
                        // button writes the flag.
                        it.setCancelable(false)
                        it.show()
                    }
                }
            }
        }
    }

    fun showPasswordDialog() {
        activity?.let {
            val textBox = EditText(activity)
            // The EditText passed as the custom view is what onPositive casts dialog.customView
            // back to.
            val dialog = MaterialDialog.Builder(activity).title(R.string.type_activator).customView(textBox,true).positiveText(R.string.activate).negativeText(R.string.cancel).callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    this@SettingsFragment.onPasswordEntered((dialog.customView as EditText).text.toString())
                }

                override fun onNegative(dialog: MaterialDialog) {
                    // do nothing
                }
            })
            dialog.show()
        }
    }

    /**
     * The deaf-mode codes are checked first: either the gehoerlos_pw string or the literal "112"
     * sets SHARED_PREFS_GEHOERLOS_ACTIVE. Only when neither matches is mitano_pw tried. Any
     * other input posts a retry snackbar and returns without refreshing.
     */
    fun onPasswordEntered(password: String) {
        // With the mitano_pw string, the ROTKREUZPREF flag is set, and showActivatedPreferences
        // still runs at the end, though it reads only the deaf-mode flag.
        if (!(password == getString(R.string.gehoerlos_pw) || password == "112")) {
            if (password == getString(R.string.mitano_pw)) {
                prefManager?.edit()?.putBoolean(SHARED_PREFS_ROTKREUZPREF_ACTIVE, true)?.apply()
                EventBus.ANYTOUI.post(SnackBarEvent(getString(R.string.mitano_settings_activate)))
            } else {
                // The snackbar action reopens showPasswordDialog, so the user can retry any number
                // of times.
                EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent(getString(R.string.password_wrong), type = SnackbarType.MULTI_LINE), HelperLib.stringValue(R.string.repeat), actionEvent = { showPasswordDialog() }))
                return
            }
        } else {
            prefManager?.edit()?.putBoolean(SHARED_PREFS_GEHOERLOS_ACTIVE, true)?.apply()
            EventBus.ANYTOUI.post(SnackBarEvent(getString(R.string.gehoerlos_settings_activate)))
        }
        this.showActivatedPreferences()
    }

    companion object {

        /**
         * Both are SharedPreferences keys shared with other readers, unlike the keys that come
         * from string resources.
         */
        val SHARED_PREFS_ROTKREUZPREF_ACTIVE = "preferences.mitano.activated"
        val SHARED_PREFS_GEHOERLOS_ACTIVE = "preferences.gehorlos.activated"
        /**
         * Creates the fragment without an arguments Bundle.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
