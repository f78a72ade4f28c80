/*
 * Runs the app's main screen. A navigation drawer swaps a map, a profile and a settings fragment
 * into one container, a floating action menu finds the closest defibrillator or starts an
 * emergency call or fax, and a bottom info view shows the chosen map marker. onStart binds the
 * presenters and connects GoogleApiManager, onResume registers on the Otto buses and holds
 * everything behind the disclaimer dialog until it is accepted, and onPause and onStop undo these
 * steps. Location events store ownLocation and run autoStartLogik, while view events from the map
 * fragment put the closest defibrillator into defiNext. The SOS, call-number, SMS and fax methods
 * all read defiNext, and the flags set by the SOSStartDialog choice decide which path
 * startSOSAdressOnChosenAction takes once an address is chosen.
 */
package de.mitano.defiapp.activities

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import com.nispok.snackbar.listeners.ActionClickListener
import com.nispok.snackbar.listeners.EventListener
import com.squareup.otto.Subscribe

import de.mitano.defiapp.R
import de.mitano.defiapp.controller.ContextHelper
import de.mitano.defiapp.controller.DefiMeldenApi
import de.mitano.defiapp.controller.FaxApi
import de.mitano.defiapp.controller.FeiertagController
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.controller.LocationHelper
import de.mitano.defiapp.controller.SMSApi
import de.mitano.defiapp.controller.StopTimer
import de.mitano.defiapp.dialogs.CallDialog
import de.mitano.defiapp.dialogs.DefiAbmeldeDialog
import de.mitano.defiapp.dialogs.DefiAnmeldeDialog
import de.mitano.defiapp.dialogs.FaxDialog
import de.mitano.defiapp.dialogs.HaftungsausschlussDialog
import de.mitano.defiapp.dialogs.SOSAdressDialog
import de.mitano.defiapp.dialogs.SOSBeforeStartDialog
import de.mitano.defiapp.dialogs.SOSStartDialog
import de.mitano.defiapp.dialogs.VideoDialog
import de.mitano.defiapp.fragments.DefibrillatorMapFragment
import de.mitano.defiapp.fragments.ProfileFragment
import de.mitano.defiapp.fragments.SettingsFragment
import de.mitano.defiapp.listener.PhoneCallListener
import de.mitano.defiapp.manager.GoogleApiManager
import de.mitano.defiapp.model.defibrillator.AbmeldeDefi
import de.mitano.defiapp.model.defibrillator.AnmeldeDefi
import de.mitano.defiapp.model.defibrillator.Defibrillator
import de.mitano.defiapp.model.defibrillator.EmergencyAddress
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.ActionSnackBarEvent
import de.mitano.defiapp.otto.events.LoadingEvent
import de.mitano.defiapp.otto.events.LocationEvent
import de.mitano.defiapp.otto.events.PreferenceChangedEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.otto.events.ViewEvent
import de.mitano.defiapp.presenter.DefiFullImageViewPresenter
import de.mitano.defiapp.presenter.MarkerInfoViewPresenter
import de.mitano.defiapp.services.BootLoaderReceiver
import de.mitano.defiapp.services.DefiLoaderService
import de.mitano.defiapp.utilities.AndroidUtils
import de.mitano.defiapp.utilities.LayoutUtils
import de.mitano.defiapp.utilities.LocationUtils
import de.mitano.defiapp.utilities.LogUtils
import de.mitano.defiapp.utilities.extensions.toLatLng
import de.mitano.defiapp.utilities.model.EmergencyAdresses
import de.mitano.defiapp.utilities.modelutilities.Defibrillators
import de.mitano.defiapp.views.VideoPlayer

import kotlinx.android.synthetic.main.activity_main.*

import java.util.ArrayList
import java.util.Locale

import rx.Observable
import rx.Subscription
import rx.android.app.AppObservable
import rx.subscriptions.CompositeSubscription

/**
 * Implements the three MarkerInfoViewPresenter listener interfaces so the info view can report its
 * show and hide animations, navigation clicks and report clicks back here. onStart registers this
 * activity for all of them.
 */
class MainActivity : AppCompatActivity(),
        MarkerInfoViewPresenter.InfoViewAnimationListener,
        MarkerInfoViewPresenter.NavigationButtonClickListener,
        MarkerInfoViewPresenter.ReportButtonClickListener {

    //region private data members
    companion object {
        val TAG = MainActivity.javaClass.name
        /**
         * Drawer position of the map item. Dividers take positions too, so the real items sit at 0
         * (map), 2 (profile), 4 (settings), 6 (video) and 8 (report), and every position switch in
         * this class uses these numbers.
         */
        val DEFAULT_FRAGMENT_POSITION = 0
        /**
         * Bundle key under which onSaveInstanceState stores the current fragment and
         * onRestoreInstanceState looks it up again.
         */
        val KEY_FRAGMENT_STATE = "fragment.state"
        /**
         * Intent extra that onCreate reads into notrufDone. When it is true,
         * onNavigationButtonClick starts navigation without first offering an emergency call or
         * fax.
         */
        val KEY_NOTRUF_DONE = "notruf.done"
        /**
         * Both first-run flags start as true and are set to false by onResumeWhenAccepted. Only
         * the V2 flag also opens the drawer and expands the FAB menu, so each runs its effect once
         * after the disclaimer is accepted.
         */
        val SHARED_PREFS_APP_FIRSTRUN_V1 = "defiapp.firstrun"
        val SHARED_PREFS_APP_FIRSTRUN_V2 = "defiapp.firstrun.v2"

        /**
         * CLEAR_TOP brings an existing instance of this activity to the front instead of stacking
         * a new one above it. NEW_TASK allows the intent to be started from a context that is not
         * an activity. startAnruf uses this intent by default as the target after a call.
         */
        fun getIntent(ctx: Context, notrufdone: Boolean = false): Intent {
            return Intent(ctx, MainActivity::class.java)
                    .putExtra(KEY_NOTRUF_DONE, notrufdone)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }

    /**
     * The toolbar background drawable, kept so showFragmentWithTitle can set its alpha to 0 over
     * the map and to 255 for the other fragments.
     */
    private var actionBarBackgroundDrawable: Drawable? = null
    /**
     * Bottom inset from LayoutUtils. It is added below the FAB wrapper and the info view, and it
     * is subtracted from every upward FAB translation so the FAB does not overshoot.
     */
    private var bottomPadding = 0
    /**
     * Set lazily to fragmentManager by whichever of save, restore or show runs first; each of them
     * checks for null before using it.
     */
    private var curFragmentManager: FragmentManager? = null
    /**
     * Reassigned on every drawer selection from the position. Positions 6 and 8 open a player or
     * dialog and return null, so after them this field is null even though the earlier fragment is
     * still displayed.
     */
    private var curFragment: Fragment? = null
    private var drawerResult: Drawer.Result? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Collects the Rx subscriptions added through subscribe(). It is created in onCreate and
     * unsubscribed in onDestroy, which cancels any fax lookup still running when the activity is
     * destroyed.
     */
    private var compositeSubscription: CompositeSubscription? = null
    /**
     * Mirror of the mp_show_mylocation preference, which defaults to true. It is read in onCreate
     * and onResumeWhenAccepted and changed by enableOwnLocationSetting or a
     * PreferenceChangedEvent.
     */
    private var locationEnabled = false
    /**
     * Latest position from a LocationEvent, null until the first one arrives. The SOS, fax,
     * call-number, report and data-load paths all check it before they use it.
     */
    private var ownLocation: Location? = null
    /**
     * Top insets from LayoutUtils. The value with the toolbar pads the fragment container below
     * the toolbar, and the value without it pads the toolbar and loading bar themselves.
     */
    private var topPaddingWithToolbar = 0
    private var topPaddingWithoutToolbar = 0

    /**
     * Default shared preferences, created on first access. The first access happens in onCreate,
     * after the activity has a context.
     */
    private val prefManager by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    private val wifiManager by lazy { this@MainActivity.getSystemService(Context.WIFI_SERVICE) as WifiManager }
    /**
     * Shared GoogleApiManager instance. It is connected in onStart, and in onStop its location
     * updates are stopped and it is disconnected.
     */
    private val googleApiManager by lazy { GoogleApiManager.getInstance(baseContext) }
    /**
     * Public so other code can reach it; startAnruf hands it, with audioManager, to each
     * PhoneCallListener it creates.
     */
    val telephonyManager by lazy { this@MainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    private val audioManager by lazy { this@MainActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Both presenters are created once per activity instance, bound to their views in onStart and
     * unbound in onStop.
     */
    private val infoViewPresenter by lazy { MarkerInfoViewPresenter() }
    private val fullImageViewPresenter by lazy { DefiFullImageViewPresenter() }
    //endregion

    //region INTERN

    var isGehoerlosActivated = false
    /**
     * Set to true only by the "cannot speak" choice in SOSStartDialog. It routes
     * startSOSAdressOnChosenAction to sendFaxApi, which then uses sendFax with the defibrillator's
     * call number.
     */
    var cannotSpeak = false
    /**
     * When true, a successful fax in sendFaxApi is followed by startAnruf. The SOS choices set it
     * according to locale and fax mode, and startAnruf and a successful helper SMS clear it.
     */
    var firstFaxThen112 = true
    /**
     * Set by the helper choice in SOSStartDialog and cleared by every other choice and after a
     * successful helper SMS. It is checked first in startSOSAdressOnChosenAction.
     */
    var notfaxHelperChosen = false
    var trysNextDefi = 0
    var maxTrysNextDefi = 5
    /**
     * Address chosen in the SOS address dialog. It is cleared again after the helper SMS has been
     * sent.
     */
    var curEmergencyAdress: EmergencyAddress? = null
    /**
     * The three fragments are created on their first drawer selection and then reused, so
     * switching back to an earlier item shows the same instance.
     */
    var mapFragment: DefibrillatorMapFragment? = null
    var profileFragment: ProfileFragment? = null
    var settingsFragment: SettingsFragment? = null
    /**
     * Closest defibrillator as last read from mapFragment.getClosestDefi() when an SOS ViewEvent
     * arrives; it is null until then. It decides whether the SOS flow searches first, which number
     * is dialled, and who receives the SMS or fax.
     */
    var defiNext: Defibrillator? = null
    /**
     * Kept so the SMS and fax callbacks can dismiss the open address dialog once sending ends.
     */
    var sosAdressDialog: SOSAdressDialog? = null
    /**
     * Kept so onLocationChanged can pass new positions to an open report dialog.
     */
    var defiAnmeldeDialog: DefiAnmeldeDialog? = null
    //endregion

    //region CALL
    var afterCallIntentVar: Intent? = null
    /**
     * afterCallIntentVar and this flag hold the arguments of the last startAnruf call, so the
     * notruf_text ViewEvent can call again with the same follow-up intent.
     */
    var isNavigationIntentVar: Boolean = false
    /**
     * Set to true only by the "call with location" choice. It makes sendFaxApi use sendFaxStandard
     * and makes a successful fax continue with startAnruf.
     */
    var notrufLocation: Boolean = false
    /**
     * Guards autoStartLogik so its body runs at most once per activity instance, even though every
     * location event calls it.
     */
    var onceAutoStart: Boolean = false
    /**
     * True once an emergency call is known to have been made, either from the launching intent or
     * from setNotrufIsDone. It suppresses the call prompt before navigation.
     */
    var notrufDone: Boolean = false
    var locationCounter: Int = 0
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The insets are read before any view setup, because the toolbar, loading bar, FAB wrapper
        // and info view setup all add them to their padding.
        bottomPadding = LayoutUtils.getPaddingBottom(this)
        topPaddingWithoutToolbar = LayoutUtils.getPaddingTopWithoutActionBar(this)
        topPaddingWithToolbar = LayoutUtils.getPaddingTopWithActionBar(this)

        // A missing intent or extra counts as false, so navigation will ask about an emergency
        // call first.
        notrufDone = intent?.getBooleanExtra(KEY_NOTRUF_DONE, false) ?: false

        Log.d("HelperLib", "isGerman:" + HelperLib.isGermanLocale())

        setupToolbar()

        setupLoadingbar()

        // Adds the bottom inset to the FAB wrapper's own bottom padding, so repeated calls would
        // add it again; onCreate runs it once.
        fabWrapper.setPadding(fabWrapper.paddingLeft, fabWrapper.paddingTop, fabWrapper.paddingRight, fabWrapper.paddingBottom + bottomPadding)

        // The FAB menu is first built from the stored fax preferences; onPreferenceChangedEvent
        // and the SOS events rebuild it later.
        setupFABMenu(isGehoerlosAktiviert())

        setupInfoView()

        // The drawer is attached to the toolbar, so setupToolbar must run before it.
        setupDrawer(savedInstanceState)

        // Always starts on the map, even after recreation; onRestoreInstanceState may then replace
        // it with the saved fragment.
        showFragmentForPositon(DEFAULT_FRAGMENT_POSITION)

        // The preference can have changed since the field was declared, so it is read again here
        // before the GPS check below uses it.
        locationEnabled = prefManager?.getBoolean(getString(R.string.mp_show_mylocation), true) ?: locationEnabled

        // Must exist before startFax runs, because subscribe() only adds a subscription when this
        // is non-null.
        compositeSubscription = CompositeSubscription()

        // Prompts only when the app wants to show the position but the system location provider is
        // off.
        if (locationEnabled && !AndroidUtils.isGPSEnabled(this)) {
            showGPSDisabledDialog()
        }

        // Collapses the menu. Only when both the app setting and system GPS are on does it post a
        // CLICKED ViewEvent for R.id.findClosestDefiFab on the UI bus; otherwise
        // checkLocationAvailable has already shown a snackbar with an activate action.
        findClosestDefiFab.setOnClickListener {
            menuFab.collapse()
            if (checkLocationAvailable()) {
                Log.d(TAG, "checkLocationAvailable() = true")
                EventBus.UI.post(ViewEvent(R.id.findClosestDefiFab, ViewEvent.VIEWEVENTTYPE.CLICKED))
            }
        }

        // sendFaxApi and its callbacks read this context back from ContextHelper instead of using
        // the activity directly.
        ContextHelper.getInstance().context = this

        loadAllFeiertage()
        Log.d(TAG, "currentLocale:" + Locale.getDefault().displayLanguage)

    }

    /**
     * Called from every LocationEvent, but it does its work only after the disclaimer is accepted
     * and only once. With an emergency profile and a known defiNext it opens the pre-SOS dialog;
     * with a profile but no defiNext it only logs; without a profile it offers the video dialog.
     * In every case it then starts a non-manual data load.
     */
    fun autoStartLogik() {
        // True when the disclaimer flag is false or missing, so a missing preference counts as not
        // accepted.
        val haftungsausschlussNeeded = prefManager?.getBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, false)?.not() ?: true
        if (!onceAutoStart && !haftungsausschlussNeeded) {
            StopTimer.getInstance().stop("autoStartLogik in MainActivity")

            // SOS, IF THERE IS A DEFIBRILLATOR
            if (EmergencyAdresses.hasEmergencyProfile(this)) {
                if (defiNext != null) {
                    Log.i("SOSDefi", "defiNext!=null")
                    startBeforeSOSView()
                } else {
                    Log.i("SOSDefi", "defiNext=null")
                }
            } else {
                startVideoDialog()
            }

            // onLocationChanged stores ownLocation just before it calls this method, so loadData's
            // position check sees the new location on this path.
            loadData(false)
            // Set only after the load has been started, so a later location event skips the whole
            // block.
            onceAutoStart = true
        }
    }

    private fun loadAllFeiertage() {
        FeiertagController.getInstance(this).loadFeiertageFromApi()
    }

    private fun startVideoDialog() {
        val fm = fragmentManager
        val videoDialog = VideoDialog()
        // The adapter is overridden only for play and profile. Play starts the bundled video;
        // profile switches to drawer position 2.
        videoDialog.setVideoDialogListener(object : VideoDialog.VideoDialogAdapter() {
            override fun onPlay() {
                playVideo(getString(R.string.video_src))
            }

            override fun onProfile() {
                showFragmentForPositon(2)
            }
        })
        videoDialog.show(fm, "fragment_sos_address")
    }

    /**
     * Presenters are bound to their views and listeners here and released in onStop, so they only
     * hold view references while the activity is visible.
     */
    override fun onStart() {
        //check for Google Play Services
        startGoogleApiManager()

        fullImageViewPresenter.bindView(fullimgwrapper, this)
        infoViewPresenter.bindView(infoView, this)
        infoViewPresenter.setAnimationListener(this)
        infoViewPresenter.setOnImageViewClickedListener(fullImageViewPresenter)
        infoViewPresenter.setNavigationButtonListener(this)
        infoViewPresenter.setReportButtonClickListener(this)

        super.onStart()

    }

    /**
     * Connects only when showErrorDialogIfNotAvailable reports that Play Services are available;
     * locationEnabled is passed to connect. Results with REQUEST_CODE_RECOVER_PLAY_SERVICES are
     * handed back to the manager in onActivityResult.
     */
    fun startGoogleApiManager() {
        if (googleApiManager.showErrorDialogIfNotAvailable(this)) {
            googleApiManager.connect(locationEnabled)
        }
    }

    override fun onResume() {
        // Registered on all three buses from resume to pause, so events posted while the activity
        // is paused are not received here.
        EventBus.UI.register(this)
        EventBus.ANY.register(this)
        EventBus.ANYTOUI.register(this)
        // Paired with Defibrillators.unregisterEventBus() in onPause.
        Defibrillators.registerEventBus()

        // While the disclaimer dialog is open, onResumeWhenAccepted waits for the dialog's
        // positive button instead of running now.
        if (!showHaftungsauschlussDialogIfNeeded()) {
            onResumeWhenAccepted()
        }

        super.onResume()

    }

    /**
     * Returns true when it showed the disclaimer. The dialog cannot be cancelled, so one of the
     * buttons must be pressed. Accepting stores the flag and continues with onResumeWhenAccepted.
     * Declining stores false and opens the home screen, leaving this activity in the background;
     * the dialog appears again on the next resume.
     */
    fun showHaftungsauschlussDialogIfNeeded(): Boolean {
        var returnValue = false

        // True when the flag is false or unset, or when prefManager is null.
        if (prefManager != null && !prefManager!!.getBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, false) || prefManager == null) {
            val dialog = HaftungsausschlussDialog.getHaftungsauschussDialog(this)
            ?.callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    prefManager?.edit()?.putBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, true)?.apply()
                    onResumeWhenAccepted()
                }

                override fun onNegative(dialog: MaterialDialog) {
                    prefManager?.edit()?.putBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, false)?.apply()
                    startActivity(Intent(Intent.ACTION_MAIN).
                            addCategory(Intent.CATEGORY_HOME).
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })?.build()
            dialog?.setCancelable(false)
            dialog?.show()
            returnValue = true
        }

        return returnValue
    }

    /**
     * Resume work that needs the accepted disclaimer. It enables or disables the boot receiver
     * according to mp_download_background (default true), passes SHARED_PREFS_ROTKREUZPREF_ACTIVE
     * to the info view presenter, re-reads locationEnabled and handles the first-run flags.
     */
    fun onResumeWhenAccepted() {
        enableRepeatingAlarmAfterReboot(prefManager!!.getBoolean(getString(R.string.mp_download_background), true))

        val isFirstRunV1 = prefManager!!.getBoolean(SHARED_PREFS_APP_FIRSTRUN_V1, true)

        val isFirstRunV2 = prefManager!!.getBoolean(SHARED_PREFS_APP_FIRSTRUN_V2, true)

        val isWartungsModeEnabled = prefManager!!.getBoolean(SettingsFragment.SHARED_PREFS_ROTKREUZPREF_ACTIVE, false)
        infoViewPresenter.setWartungsModeEnabled(isWartungsModeEnabled)

        locationEnabled = prefManager?.getBoolean(getString(R.string.mp_show_mylocation), true) ?: locationEnabled

        // The V1 flag is only cleared here; nothing else in this class reacts to it.
        if (isFirstRunV1) {
            prefManager!!.edit().putBoolean(SHARED_PREFS_APP_FIRSTRUN_V1, false).apply()
        }

        // The flag is written before the drawer opens, so later resumes never open the drawer or
        // expand the menu automatically again.
        if (isFirstRunV2) {
            prefManager!!.edit().putBoolean(SHARED_PREFS_APP_FIRSTRUN_V2, false).apply()
            drawerResult?.openDrawer()
            menuFab.expand()
        }
    }

    override fun onPause() {
        // Mirrors onResume: unregistering from all three buses stops event delivery while the
        // activity is in the background.
        EventBus.UI.unregister(this)
        EventBus.ANY.unregister(this)
        EventBus.ANYTOUI.unregister(this)
        Defibrillators.unregisterEventBus()

        super.onPause()
    }

    override fun onStop() {
        // Reverses onStart: location updates stop and the Play Services connection closes while
        // the activity is not visible.
        googleApiManager.getLocationManager().stopLocationUpdates()
        googleApiManager.disconnect()

        infoViewPresenter.unbindView()
        fullImageViewPresenter.unbindView()
        infoViewPresenter.removeAnimationListener()
        infoViewPresenter.removeOnImageViewClickedListener()
        infoViewPresenter.removeNavigationButtonListener()

        super.onStop()
    }

    override fun onDestroy() {
        // Cancels every Rx subscription added through subscribe(), including any fax search still
        // running.
        compositeSubscription?.unsubscribe()
        super.onDestroy()
    }

    // Persist the current fragment's state
    override fun onSaveInstanceState(savedInstanceState: Bundle?) {
        // The drawer adds its own state to the bundle and returns it; without a drawer the
        // incoming bundle is used as is. That bundle is then passed to super.
        val outState = if (drawerResult != null) drawerResult!!.saveInstanceState(savedInstanceState) else savedInstanceState

        super.onSaveInstanceState(outState)

        if (curFragmentManager == null) {
            curFragmentManager = fragmentManager
        }
        // The current fragment is stored by reference under KEY_FRAGMENT_STATE, so
        // onRestoreInstanceState can get the same instance back from the fragment manager. Nothing
        // is stored when curFragment is null.
        if (curFragment != null && savedInstanceState != null) {
            curFragmentManager!!.putFragment(savedInstanceState, KEY_FRAGMENT_STATE, curFragment!!)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // Restores the state of the current fragment
        if (savedInstanceState != null) {
            // Gets our manager for dealing with Fragments
            if (curFragmentManager == null) {
                curFragmentManager = fragmentManager
            }

            // Finds the fragment based on the key of our Bundle
            curFragment = curFragmentManager!!.getFragment(savedInstanceState, KEY_FRAGMENT_STATE)

            if (curFragment != null) {
                (curFragment as? DefibrillatorMapFragment)?.let { mapFragment = it }
                // A null title leaves the current activity title unchanged.
                showFragmentWithTitle(curFragment!!, null)
            }
        }
    }

    override fun onBackPressed() {
        // Without an accepted disclaimer, back finishes the activity outright.
        val haftungsausschlussNeeded = prefManager?.getBoolean(HaftungsausschlussDialog.PREFERENCE_KEY_DISCLAIMER_ACCEPTED, false)?.not() ?: true

        if (haftungsausschlussNeeded) {
            finish()
        } else {
            // An open drawer is closed first. Only then does back go to super, which pops the
            // fragment transactions added by showFragmentWithTitle before it leaves the activity.
            if (drawerResult != null && drawerResult!!.isDrawerOpen) {
                drawerResult!!.closeDrawer()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle icon with the drawer state after any restore has run in onCreate.
        drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only Play Services recovery results are handled; every other request code is ignored.
        if (requestCode == GoogleApiManager.REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            googleApiManager.handleActivityResult(resultCode, requestCode, data)
        }
    }

    //endregion

    //region UI

    private fun refreshData() {
        // The mp_download_mobile preference is read into isWifiDownloadAllowed and allows loading
        // over mobile data. A load runs on Wi-Fi, or on a mobile connection when that is allowed.
        // Example: Wi-Fi off, mobile on and the preference false fails both checks, so the last
        // branch offers to allow mobile data.
        val isWifiDownloadAllowed = prefManager?.getBoolean(getString(R.string.mp_download_mobile), false) ?: false
        val isMobileConnected = AndroidUtils.isMobileConnected(this)
        val isWifiConnected = AndroidUtils.isWifiConnected(this)
        if (isWifiDownloadAllowed && isMobileConnected || isWifiConnected) {
            loadData(true)
        } else if (isWifiDownloadAllowed) {
            showSnackbarWithAction(HelperLib.stringValue(R.string.your_wifi_is_inactive),
                    HelperLib.stringValue(R.string.activate),
                    type = SnackbarType.MULTI_LINE,
                    actionEvent = { enableNetwork() })
        } else {
            showSnackbarWithAction(HelperLib.stringValue(R.string.mobile_data_inactive),
                    HelperLib.stringValue(R.string.activate),
                    type = SnackbarType.MULTI_LINE,
                    actionEvent = { enableMobileNetwork() })
        }
    }

    /**
     * Returns true only when both the app's location setting and system GPS are on. Otherwise it
     * posts an ActionSnackBarEvent on ANYTOUI, which onActionSnackBarEvent shows. The snackbar's
     * action either re-enables the app setting or opens the GPS settings, and callers stop their
     * flow on false.
     */
    private fun checkLocationAvailable(): Boolean {
        var returnValue = false

        if (!locationEnabled) {
            EventBus.ANYTOUI.post(ActionSnackBarEvent(
                    SnackBarEvent(
                            HelperLib.stringValue(R.string.position_detection_inactive2),
                            type = SnackbarType.MULTI_LINE),
                    HelperLib.stringValue(R.string.activate),
                    actionEvent = {
                        enableOwnLocationSetting()
                    }))
        } else if (!AndroidUtils.isGPSEnabled(this)) {
            EventBus.ANYTOUI.post(ActionSnackBarEvent(
                    SnackBarEvent(
                            HelperLib.stringValue(R.string.android_location_inactive),
                            type = SnackbarType.MULTI_LINE),
                    HelperLib.stringValue(R.string.activate),
                    actionEvent = {
                        startActivity(SettingsActivity.getGPSSettingsIntent())
                    }))
        } else {
            returnValue = true
        }

        return returnValue
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The background drawable is kept so showFragmentWithTitle can change its alpha per
        // fragment.
        actionBarBackgroundDrawable = toolbar.background
        toolbar.setPadding(0, topPaddingWithoutToolbar, 0, 0)
    }

    private fun setupInfoView() {
        infoView.setPadding(infoView.paddingLeft, infoView.paddingTop, infoView.paddingRight, infoView.paddingBottom + bottomPadding)
    }

    private fun setupLoadingbar() {
        // Adds the top inset to the loading bar's existing top padding so the bar is not hidden
        // under the top inset.
        loadingBar.setPadding(loadingBar.paddingLeft, loadingBar.paddingTop + topPaddingWithoutToolbar, loadingBar.paddingRight, loadingBar.paddingBottom)
    }

    //region fab
    private fun setupFABMenu(isGehoerlosAktiviertVar: Boolean) {
        // Rebuilds notrufFab for the current mode on every call, and each call sets a fresh click
        // listener that replaces the previous one. Devices that cannot call lose the button
        // entirely. In fax mode the button gets the fax icon and title, otherwise the call icon
        // and title. In both modes a click collapses the menu and then checks for the closest
        // defibrillator when an emergency profile exists, or opens the pre-SOS dialog when it does
        // not.
        this.isGehoerlosActivated = isGehoerlosAktiviertVar

        if (!AndroidUtils.canCall(this)) {
            menuFab.removeButton(notrufFab)
        } else {
            Log.d(TAG, "fax is on: " + isGehoerlosAktiviertVar)
            if (isGehoerlosAktiviertVar) {

                notrufFab.setIcon(R.drawable.fax)
                notrufFab.title = getString(R.string.start_fax_title)

                notrufFab.setOnClickListener {
                    menuFab.collapse()

                    if (EmergencyAdresses.hasEmergencyProfile(this)) {
                        checkHelferDefi(true)
                    } else {
                        startBeforeSOSView()
                    }
                    Log.d(TAG, "defiNext ?? = " + defiNext)
                    if (defiNext == null) {
                        Log.d(TAG, "fax visibilty gone")
                        notrufFab.visibility = View.GONE
                    } else {
                        Log.d(TAG, "fax visibilty visible")
                        notrufFab.visibility = View.VISIBLE
                    }
                    notrufFab.visibility = View.VISIBLE
                }
            } else {
                notrufFab.visibility = View.VISIBLE
                notrufFab.setIcon(R.drawable.call)
                notrufFab.title = getString(R.string.start_call_title)

                notrufFab.setOnClickListener {
                    menuFab.collapse()
                    if (EmergencyAdresses.hasEmergencyProfile(this)) {
                        checkHelferDefi(true)
                    } else {
                        startBeforeSOSView()
                    }
                }
            }
        }
        notrufFab.invalidate()
    }

    /**
     * Fax mode counts as on only when activate_fax_key is true and mp_gehoerlos_key holds a value
     * other than "0". For example, the switch on with mp_gehoerlos_key still at its default "0"
     * gives false. onPreferenceChangedEvent applies the same rule using the event's new value.
     */
    fun isGehoerlosAktiviert(): Boolean {
        return prefManager?.getBoolean(getString(R.string.activate_fax_key), false) ?: false
                && !(prefManager?.getString(getString(R.string.mp_gehoerlos_key), "0")?.equals("0") ?: true)
    }
    //endregion

    //region Drawer
    private fun setupDrawer(savedInstanceState: Bundle?) {
        // drawerToggle is taken from the built drawer so onPostCreate and onConfigurationChanged
        // can keep its icon in sync.
        drawerResult = getDrawer(savedInstanceState)
        if (drawerResult != null) {
            drawerToggle = drawerResult?.actionBarDrawerToggle
        }
    }

    private fun getDrawer(savedInstanceState: Bundle?): Drawer.Result {

        // withSavedInstance restores the drawer's selection after recreation. Every item click
        // goes to showFragmentForPositon with the clicked position, dividers counted.
        return Drawer()
                .withActivity(this)
                .withFullscreen(true)
                .withToolbar(toolbar)
                .withTranslucentActionBarCompatibility(false)
                .addDrawerItems(
                        PrimaryDrawerItem().withName(R.string.map).withIcon(R.drawable.ic_explore_grey600_24dp),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.benutzerprofil).withIcon(R.drawable.ic_person_black_24dp),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.settings).withIcon(R.drawable.ic_settings_applications_grey600_24dp),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.video).withIcon(R.drawable.ic_play_circle_filled_black_24dp),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.defi_anmelden).withIcon(R.drawable.ic_feedback_black_24dp)
                )
                .withSelectedItem(DEFAULT_FRAGMENT_POSITION)
                .withSavedInstance(savedInstanceState)
                .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long, drawerItem: IDrawerItem?) {
                        showFragmentForPositon(position)
                    }
                })
                .build()
    }

    private fun showFragmentForPositon(position: Int) {
        // The title, fragment, loading bar colours and FAB visibility all key off the same
        // position. For 6 and 8, the fragment lookup starts the video or the report dialog and
        // returns null, so the container keeps its previous fragment.
        val title = getTitleForDrawerItemPosition(position)
        curFragment = getFragmentForDrawerItemPosition(position)
        Log.d(TAG, "curFragment:" + curFragment)
        if (curFragment != null) {
            showFragmentWithTitle(curFragment!!, title)
        }
        setLoadingBarColorsForPosition(position)
        // The FAB menu is shown only for position 0, so after choosing the video or report entry
        // it is hidden even though the map stays visible.
        setFABVisibilityForPosition(position)
    }

    /**
     * Returns true once a transaction has been committed, and false only when no fragment manager
     * is available.
     */
    private fun showFragmentWithTitle(fragment: Fragment, title: String?): Boolean {

        var returnValue = false
        if (curFragmentManager == null) {
            curFragmentManager = fragmentManager
        }

        // Over the map the toolbar becomes fully transparent, hides its title and the map starts
        // at the top edge. For other fragments the toolbar is opaque with a title and the
        // container is padded below it.
        val isMap = fragment is DefibrillatorMapFragment
        actionBarBackgroundDrawable?.alpha = if (isMap) 0 else 255
        supportActionBar?.setDisplayShowTitleEnabled(!isMap)
        fragment_container.setPadding(0, if (isMap) 0 else topPaddingWithToolbar, 0, 0)

        curFragmentManager?.beginTransaction()?.apply {
            replace(R.id.fragment_container, fragment)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // Each replace goes onto the back stack under "fragment" plus the title, so back
            // returns to the previous screen; a null title gives "fragmentnull".
            addToBackStack("fragment" + title)
            commit()

            if (title != null) {
                // Inside apply, setTitle resolves to the activity's setTitle, because
                // FragmentTransaction has no method of that name.
                setTitle(title)
            }

            returnValue = true
        }

        return returnValue
    }

    private fun setFABVisibilityForPosition(position: Int) {
        menuFab.visibility = if (position == DEFAULT_FRAGMENT_POSITION) View.VISIBLE else View.GONE
    }

    private fun setLoadingBarColorsForPosition(position: Int) {
        // Only positions 0 and 2 set colours; every other position keeps the colours of the
        // previous selection.
        when (position) {
            DEFAULT_FRAGMENT_POSITION -> loadingBar.setSmoothProgressDrawableColors(resources.getIntArray(R.array.progressBarColorsMap))
            2                         -> loadingBar.setSmoothProgressDrawableColors(resources.getIntArray(R.array.progressBarColors))
        }
    }

    private fun getTitleForDrawerItemPosition(position: Int): String? {
        // Positions without a fragment screen return null, and showFragmentWithTitle leaves the
        // title unchanged for null.
        return when (position) {
            DEFAULT_FRAGMENT_POSITION -> getString(R.string.map)
            2                         -> getString(R.string.benutzerprofil)
            4                         -> getString(R.string.settings)
            else                      -> null
        }
    }

    private fun getFragmentForDrawerItemPosition(position: Int): Fragment? {
        return when (position) {
            DEFAULT_FRAGMENT_POSITION -> {
                if (mapFragment == null) {
                    mapFragment = DefibrillatorMapFragment.newInstance()
                }
                mapFragment
            }
            2                         -> {
                // The marker info view is hidden before profile or settings is shown, so the panel
                // does not stay over them.
                infoViewPresenter.show(false)
                if (profileFragment == null) {
                    profileFragment = ProfileFragment()
                }
                profileFragment
            }
            4                         -> {
                infoViewPresenter.show(false)
                if (settingsFragment == null) {
                    settingsFragment = SettingsFragment.newInstance()
                }
                settingsFragment
            }
            // The video and report entries start their own screen and return null, so no fragment
            // replace happens.
            6                         -> {
                playVideo(getString(R.string.video_src))
                null
            }
            8                         -> {
                startDefiAnmeldeView()
                null
            }
            else                      -> {
                null
            }
        }
    }
    //endregion

    //endregion

    //region menu entries
    fun enableNetwork(enable: Boolean = true) {
        // Switches the device's Wi-Fi through WifiManager; this is the action of the "Wi-Fi
        // inactive" snackbar in refreshData.
        wifiManager.setWifiEnabled(enable)
    }

    fun enableMobileNetwork(enable: Boolean = true) {
        // Only stores the app's permission to load over mobile data; the device's mobile
        // connection itself is not changed.
        prefManager?.edit()?.putBoolean(getString(R.string.mp_download_mobile), enable)?.apply()
    }

    fun enableOwnLocationSetting(enable: Boolean = true) {
        // Updates the field and the stored preference together, so onResumeWhenAccepted later
        // reads the same value back.
        locationEnabled = enable
        prefManager?.edit()?.putBoolean(getString(R.string.mp_show_mylocation), enable)?.apply()
    }

    private fun showGPSDisabledDialog() {
        // Only the positive button has an action, which opens the system GPS settings; the
        // negative button just closes the dialog.
        MaterialDialog.Builder(this)
                .title(HelperLib.stringValue(R.string.position_detection_inactive))
                .content(HelperLib.stringValue(R.string.activate_google_location_services))
                .positiveText(HelperLib.stringValue(R.string.Yes))
                .negativeText(HelperLib.stringValue(R.string.No))
                .callback(object : MaterialDialog.ButtonCallback() {
                    override fun onPositive(dialog: MaterialDialog) {
                        // Open GPS settings:
                        startActivity(SettingsActivity.getGPSSettingsIntent())
                    }
                })
                .show()
    }

    //endregion

    //region ICH KANN NICHT SPRECHEN | NOTRUF MIT STANDORTÜBERMITTLUNG | NOTRUF MIT HELFER | OHNE HELFER
    fun checkHelferDefi(startSOSView: Boolean = false) {
        // The startSOSView parameter is only logged. With a usable location and no defiNext, it
        // asks the map for the closest marker and returns; defiNext is set later by onViewEvent
        // from mapFragment.getClosestDefi(). With a known defiNext, it refreshes the FAB menu and
        // opens the pre-SOS dialog when an emergency profile exists. Without a location it only
        // logs.
        Log.i("SOSDefi", "checkHelferDefi($startSOSView)")
        val currentLoc = ownLocation

        if (checkLocationAvailable() && currentLoc != null) {
            if (defiNext == null) {
                mapFragment?.showMarkersClosestTo(ownLocation!!, 20, 20, false, 1, true)
            } else {
                Log.i("SOSDefi", "defiNext!=null start SOS View" + defiNext)
                setupFABMenu(isGehoerlosAktiviert())

                //SOS, IF THERE IS A DEFIBRILLATOR
                if (EmergencyAdresses.hasEmergencyProfile(this)) {
                    startBeforeSOSView()
                }
            }
        } else {
            Log.i("SOSDefi", "checkLocationAvailable() && currentLoc!=null  > false")
        }
    }

    fun startFax(followIntent: Intent? = null, firstAddress: String? = "") {
        val currentLoc = ownLocation
        // Read before the location check and passed on to StartFaxDefiListener; a missing value
        // becomes "0".
        val gehoerlosSetting = prefManager?.getString(getString(R.string.mp_gehoerlos_key), "0")

        // Without app location, GPS and a position, the fax is not started; checkLocationAvailable
        // has already offered a snackbar action when a setting is off.
        if (checkLocationAvailable() && currentLoc != null) {
            // Starts the loading bar through the ANYTOUI bus and onLoadingEvent; the tag names the
            // caller in the event.
            EventBus.ANYTOUI.post(LoadingEvent(true, "$TAG.startFax()"))

            // The search box is built around the own position with 5000.0, in the units
            // LocationUtils.getBoundingBox takes; boundingBox[0] and [1] are its two corners for
            // findDefibrillatorsInBound.
            val boundingBox = LocationUtils.getBoundingBox(currentLoc.toLatLng(), 5000.0)

            // Filters
            val filters = ArrayList<(Defibrillator) -> Boolean>()
            // Both filters must pass for a defibrillator to stay in the list: NotfaxFilter and the
            // Feiertag opening filter from Defibrillators.
            filters.add(NotfaxFilter)
            filters.add(Defibrillators.getIsOpenedAtFeiertag())

            // Defibrillators around the own location, closest first; the first one with a fax
            // number gets the SMSDialog of the fax flow.
            val faxRequest = Defibrillators.findDefibrillatorsInBound(boundingBox[0], boundingBox[1], filters)
                    .toSortedList(DefibrillatorDistanceComparator(currentLoc))
                    .doOnUnsubscribe(StartFaxUnsubscribedAction)
                    .doOnTerminate(StartFaxTerminatedAction)

            // bind() ties the stream to this activity, and subscribe() keeps the subscription for
            // onDestroy. followIntent goes to both the result and the error listener.
            val subscription = bind(faxRequest)
                    .subscribe(StartFaxDefiListener(this, currentLoc, firstAddress, gehoerlosSetting ?: "0", followIntent),
                            StartFaxErrorListener(this, currentLoc, followIntent))

            subscribe(subscription)
        }
    }

    /**
     * Returns the number startAnruf dials. An empty string means no call now, because a map search
     * for the closest marker was started instead.
     */
    fun checkNotrufnummerForCall(): String {
        var nummer = ""

        if (defiNext != null) {
            // A known defibrillator resets the search attempts, so a later lookup without defiNext
            // starts counting from 0 again.
            trysNextDefi = 0
            Log.d(TAG, "startAnruf checkNotrufnummer defiNext:" + defiNext)
            // Only a defibrillator whose isGerman is exactly false and that has a
            // notrufNummerAnruf gets a local number; isGerman true or null, or a missing number,
            // gives "112".
            if (defiNext?.isGerman == false && !defiNext?.notrufNummerAnruf.isNullOrEmpty()) {
                Log.d(TAG, "startAnruf isGerman() false notrufNummerAnruf iz da " + defiNext?.notrufNummerAnruf)
                var nummerserach: String? = defiNext?.notrufNummerAnruf
                val notrufnummerfuehrendeNull = nummerserach?.startsWith("0")

                // Drops one leading 0 and prefixes "+" and the vorwahl, or "0" when no vorwahl is
                // set. Example: vorwahl "43" and notrufNummerAnruf "0123" give "+43123"; without a
                // vorwahl they give "0123".
                if (notrufnummerfuehrendeNull == true) {
                    Log.d(TAG, "startAnruf fuehrendeNull true")
                    nummerserach = nummerserach?.substring(1)
                }
                nummer = ""
                if (defiNext?.vorwahl.isNullOrEmpty()) {
                    nummer += "0"
                } else {
                    nummer += "+" + defiNext?.vorwahl

                }

                nummer += nummerserach
                Log.d(TAG, "startAnruf isGerman() false notrufnummer  " + nummer)
            } else {
                Log.d(TAG, "startAnruf isGerman() true 112")
                nummer = "112"
            }
        } else {
            // Without defiNext, each call counts one attempt and asks the map for the closest
            // markers instead of dialing. Counting from 0, calls one to four search and return "",
            // and the fifth returns "112"; without an own position there is nothing to search
            // around, and "112" is returned at once. Finding a defibrillator resets the count to 0.
            Log.d(TAG, "startAnruf defiNext null getIt trysNextDefi:" + trysNextDefi)
            trysNextDefi += 1
            if (trysNextDefi < maxTrysNextDefi && ownLocation != null) {
                mapFragment?.showMarkersClosestTo(ownLocation!!, 20, 20, false, 1, false, null, true)
            } else {
                nummer = "112"
            }
        }

        return nummer
    }

    /**
     * Stores the arguments for the notruf_text ViewEvent and clears firstFaxThen112, so a later
     * fax success does not start a second call. With an empty number no dialog appears; the
     * notruf_text handler calls this method again with the stored arguments. The default intent
     * returns to this activity with notrufdone false.
     */
    fun startAnruf(afterCallIntent: Intent? = MainActivity.getIntent(this, false), isNavigationIntent: Boolean = false) {
        afterCallIntentVar = afterCallIntent
        isNavigationIntentVar = isNavigationIntent
        firstFaxThen112 = false
        Log.d(TAG, "startAnruf")
        val nummer: String = checkNotrufnummerForCall()
        Log.d(TAG, "startAnruf nummer" + nummer)
        if (nummer != "") {
            val nummern = ArrayList<String>()
            nummern.add(nummer)
            // The listener gets a list holding only this number, along with the follow-up intent
            // and the navigation flag.
            val callListener = PhoneCallListener(telephonyManager, audioManager,
                    afterCallIntent,
                    this,
                    isNavigationIntent,
                    nummern)



            // The buttons: positive calls, negative calls with the speaker on, neutral cancels or
            // goes straight to navigation.
            val dialog = CallDialog.getCallDialog(this, isNavigationIntent)
            ?.callback(StartAnrufButtonCallback(this, callListener, nummer, isNavigationIntent, afterCallIntent ?: getIntent(this)))
            ?.build()

            dialog?.show()
        }

    }

    //endregion

    //region DEFI Anmelde
    fun startDefiAnmeldeView() {
        // The dialog is kept in defiAnmeldeDialog so onLocationChanged can update its position
        // while it is open. The finished data goes to sendDefiAnmedlung.
        val fm = fragmentManager
        defiAnmeldeDialog = DefiAnmeldeDialog()
        defiAnmeldeDialog?.setAnmeldeDialogListener(object : DefiAnmeldeDialog.DefiAnmeldeDialogAdapter() {
            override fun onFinishDialog(aD: AnmeldeDefi) {
                sendDefiAnmedlung(aD)
            }
        })

        // Passes the current position, which is null until the first location event.
        defiAnmeldeDialog?.setOwnLocation(ownLocation)
        defiAnmeldeDialog?.show(fm, "fragment_defi_anmelden")
    }

    fun startDefiAbmeldeView(defi: Defibrillator?) {
        val fm = fragmentManager
        // Only onReportButtonClick calls this, and only with a non-null defibrillator, whose id is
        // handed to the dialog; the finished report goes to sendDefiAbmedlung.
        val defiAbmeldeDialog = DefiAbmeldeDialog()
        defiAbmeldeDialog.setAbmeldeDialogListener(object : DefiAbmeldeDialog.DefiAbmeldeDialogAdapter() {
            override fun onFinishDialog(aD: AbmeldeDefi) {
                Log.d("DefiAbmelde", "aD:" + aD.toString())
                sendDefiAbmedlung(aD)
            }
        })
        defiAbmeldeDialog.setIdDefi(defi?.defiId as Int)
        defiAbmeldeDialog.show(fm, "fragment_defi_abmelden")
    }


    /**
     * Each report uses its own DefiMeldenApi. The user sees only the result, as a long snackbar
     * that cannot be swiped away, while the indicator callbacks only log.
     */
    fun sendDefiAnmedlung(aD: AnmeldeDefi) {
        val defiApi = DefiMeldenApi(this)
        defiApi.setSyncActiveView(object : DefiMeldenApi.SyncAdapter() {
            override fun syncFollowUpEnd(data: Any?) {
                Log.i("DefiAnmelde", "sentFollowUpEnd")
                showSnackbar(getString(R.string.daten_success), (Snackbar.SnackbarDuration.LENGTH_LONG), SnackbarType.SINGLE_LINE, false)
            }

            override fun startIndicator() {
                Log.i("DefiAnmelde", "startIndicator")
            }

            override fun stopIndicator() {
                Log.i("DefiAnmelde", "stopIndicator")
            }

            override fun fail(data: Any?) {
                Log.i("DefiAnmelde", "fail")
                showSnackbar(getString(R.string.daten_fail), (Snackbar.SnackbarDuration.LENGTH_LONG), SnackbarType.SINGLE_LINE, false)
            }
        })
        defiApi.sendDefiAnmeldung(aD, false)
    }

    /**
     * Same reporting pattern as sendDefiAnmedlung, for removal reports, with the same success and
     * failure snackbars.
     */
    fun sendDefiAbmedlung(aD: AbmeldeDefi) {
        val defiApi = DefiMeldenApi(this)
        defiApi.setSyncActiveView(object : DefiMeldenApi.SyncAdapter() {
            override fun syncFollowUpEnd(data: Any?) {
                Log.i("DefiAbmelde", "sentFollowUpEnd")
                showSnackbar(getString(R.string.daten_success), (Snackbar.SnackbarDuration.LENGTH_LONG), SnackbarType.SINGLE_LINE, false)
            }

            override fun startIndicator() {
                Log.i("DefiAbmelde", "startIndicator")
            }

            override fun stopIndicator() {
                Log.i("DefiAbmelde", "stopIndicator")
            }

            override fun fail(data: Any?) {
                Log.i("DefiAbmelde", "fail")
                showSnackbar(getString(R.string.daten_fail), (Snackbar.SnackbarDuration.LENGTH_LONG), SnackbarType.SINGLE_LINE, false)
            }
        })
        defiApi.sendDefiAbmeldung(aD, false)
    }
    //endregion

    //region SOS
    fun startBeforeSOSView() {
        Log.i("SOSDefi", "startBeforeSOSView((defiNext!=null)=" + (defiNext != null).toString() + ")")
        Log.i("SOSDefi", "startBeforeSOSView((defiNext=" + defiNext + ")")
        Log.i("SOSDefi", "startBeforeSOSView((defiNext?.getHelferListString().isNullOrEmpty())=" + defiNext?.helferListString.isNullOrEmpty() + ")")
        // In fax mode the pre-SOS dialog is skipped and the SOS choice dialog opens directly.
        // Otherwise SOSBeforeStartDialog is shown, and its onNotruf leads to startSOSView.
        if (isGehoerlosAktiviert()) {
            startSOSView()
        } else {
            val fm = fragmentManager
            val sosBeforeStartDialog = SOSBeforeStartDialog()
            sosBeforeStartDialog.setSOSBeforeDialogListener(object : SOSBeforeStartDialog.SOSBeforeDialogAdapter() {
                override fun onNotruf() {
                    startSOSView()
                }
            })
            sosBeforeStartDialog.show(fm, "fragment_sos_before_start")
        }
    }

    /**
     * Builds a German message from the stored emergency profile and the chosen address, with the
     * name and phone parts only when set. Example with both set: "Name: N, Standort: A, Meine
     * Telefonnummer: +CC P". Only the location and cannot-speak paths send it. On success a toast
     * appears, and startAnruf follows when firstFaxThen112 or notrufLocation is set.
     */
    fun sendFaxApi(defi: Defibrillator?, emergencyAdress: EmergencyAddress?) {
        // onCreate sets this context to the activity, so the profile reads and the toasts use it.
        val context = ContextHelper.getInstance().context
        var text = ""
        if (!EmergencyAdresses.getEmergencyName(context).isNullOrEmpty()) {
            text += "Name: " + EmergencyAdresses.getEmergencyName(context) + ", "
        }
        text += "Standort: " + emergencyAdress?.adress

        if (!EmergencyAdresses.getEmergencyNumber(context).isNullOrEmpty()) {
            text += ", Meine Telefonnummer: +" + EmergencyAdresses.getEmergencyCountrycode(context) + " " + EmergencyAdresses.getEmergencyNumber(context)
        }

        Log.i("SOSDefi", text)

        val faxApi = FaxApi(context)
        faxApi.setSyncActiveView(object : FaxApi.SyncAdapter() {
            override fun syncFollowUpEnd(data: Any?) {
                LogUtils.i("SOSDefi", "sentFollowUpEnd")
                Toast.makeText(ContextHelper.getInstance().context, R.string.sms_delivered_msg, Toast.LENGTH_LONG).show()
                if (firstFaxThen112 || notrufLocation) {
                    startAnruf()
                }
            }

            override fun startIndicator() {
                LogUtils.i("SOSDefi", "startIndicator")
            }

            override fun stopIndicator() {
                LogUtils.i("SOSDefi", "stopIndicator")
                // stopIndicator dismisses the address dialog whether sending succeeded or failed.
                if (sosAdressDialog != null) {
                    sosAdressDialog!!.dismiss()
                }
            }

            override fun fail(data: Any?) {
                LogUtils.i("SOSDefi", "fail")
                Toast.makeText(ContextHelper.getInstance().context, R.string.error_while_sending_sms_retry, Toast.LENGTH_LONG).show()
            }
        })
        // The location path uses sendFaxStandard with an empty second number, while the
        // cannot-speak path passes the defibrillator's call number too. With neither flag set, no
        // fax is sent.
        if (notrufLocation) {
            faxApi.sendFaxStandard(defi?.notrufNummer.toString(), "", text, EmergencyAdresses.getEmergencyNumber(context), EmergencyAdresses.getEmergencyCountrycode(context), defi?.defiId?.toString() ?: null.toString(), false)
        } else if (cannotSpeak) {
            faxApi.sendFax(defi?.notrufNummer.toString(), defi?.notrufNummerAnruf, text, EmergencyAdresses.getEmergencyNumber(context), EmergencyAdresses.getEmergencyCountrycode(context), defi?.defiId?.toString() ?: null.toString(), false)
        }
    }

    fun startSOSView() {
        Log.i("SOSDefi", "startSOSView((defiNext!=null)=" + (defiNext != null).toString() + ")")
        Log.i("SOSDefi", "startSOSView((defiNext?.getHelferListString().isNullOrEmpty())=" + defiNext?.helferListString.isNullOrEmpty() + ")")

        val fm = fragmentManager
        val sosStartDialog = SOSStartDialog()
        // The helper option is offered only with a known defiNext that has a helper list and with
        // an emergency profile.
        sosStartDialog.setHasHelper(defiNext != null && !defiNext?.helferListString.isNullOrEmpty() && EmergencyAdresses.hasEmergencyProfile(this))
        sosStartDialog.setIsGehoerlos(isGehoerlosAktiviert())

        sosStartDialog.setSOSDialogListener(object : SOSStartDialog.SOSStartDialogAdapter() {

            // Helper choice. The address dialog always comes next. firstFaxThen112 is true only
            // outside the German locale, where startSOSAdressOnChosenAction then uses the fax
            // search instead of the helper SMS.
            override fun onHelperNotruf() {
                notfaxHelperChosen = true
                cannotSpeak = false
                notrufLocation = false
                if (HelperLib.isGermanLocale()) {
                    firstFaxThen112 = false
                    startSOSAdressView()
                } else {
                    firstFaxThen112 = true
                    startSOSAdressView()
                }
            }

            // Plain call. With fax mode off and a German locale it calls at once without asking
            // for an address. Other locales go through the address dialog with firstFaxThen112
            // set, and fax mode goes through it with the flag cleared.
            override fun onNotruf() {
                notfaxHelperChosen = false
                cannotSpeak = false
                notrufLocation = false
                if (!isGehoerlosActivated) {
                    if (HelperLib.isGermanLocale()) {
                        startAnruf()
                    } else {
                        firstFaxThen112 = true
                        startSOSAdressView()
                    }
                } else {
                    firstFaxThen112 = false
                    startSOSAdressView()
                }
            }

            // Call with location: the address dialog comes next, then sendFaxApi sends the
            // standard fax and a call follows on success.
            override fun onNotrufLocation() {
                LogUtils.d("SOSDefi", "Notruf mit Standortübermittlung")
                firstFaxThen112 = false

                notfaxHelperChosen = false
                cannotSpeak = false
                notrufLocation = true

                startSOSAdressView()
            }

            // Cannot speak: the address dialog comes next, then sendFaxApi sends the fax with the
            // call number; no call follows, since both firstFaxThen112 and notrufLocation are
            // false.
            override fun onNotrufNospeak() {
                LogUtils.d("SOSDefi", "Ich kann nicht sprechen")
                firstFaxThen112 = false

                notfaxHelperChosen = false
                cannotSpeak = true
                notrufLocation = false

                startSOSAdressView()
            }

            // Goes back to the pre-SOS dialog, which in fax mode reopens this dialog directly.
            override fun onBackButton() {
                startBeforeSOSView()
            }
        })
        sosStartDialog.show(fm, "fragment_sos_start")
    }

    /**
     * Runs the chosen SOS path once an address is known, reading the flags set by the
     * SOSStartDialog choice. The helper choice leads to the helper SMS (German locale, fax mode
     * off) or the fax search. Cannot speak and call with location both go to sendFaxApi with
     * defiNext. With no flag set, the fax search runs.
     */
    fun startSOSAdressOnChosenAction(emergencyAdress: EmergencyAddress?) {
        if (notfaxHelperChosen) {
            showSnackbar("startFax A1b", Snackbar.SnackbarDuration.LENGTH_INDEFINITE, SnackbarType.SINGLE_LINE, false)
            // NOTRUF MIT HELFER
            Log.i("SOSDefi", "NOTRUF MIT HELFER")
            Log.i("SOSDefi", "startSOSAdressView notfaxHelperChosen=true")
            if (!isGehoerlosActivated) {
                if (HelperLib.isGermanLocale()) {
                    startHelperSMS(emergencyAdress)
                } else {
                    firstFaxThen112 = true
                    startFax(null, emergencyAdress?.adress)
                }
            } else {
                firstFaxThen112 = false
                startFax(null, emergencyAdress?.adress)
            }
        } else if (cannotSpeak) {
            // ICH KANN NICHT SPRECHEN
            Log.i("SOSDefi", "ICH KANN NICHT SPRECHEN")
            Log.i("SOSDefi", defiNext.toString())
            sendFaxApi(defiNext, emergencyAdress)
        } else if (notrufLocation) {
            // NOTRUF MIT STANDORTÜBERMITTLUNG
            Log.i("SOSDefi", "STANDORTÜBERMITTLUNG")
            sendFaxApi(defiNext, emergencyAdress)
        } else {
            // OHNE HELFER
            Log.i("SOSDefi", "OHNE HELFER")
            Log.i("SOSDefi", "startSOSAdressView notfaxHelperChosen=false")
            startFax(null, emergencyAdress?.adress)
        }
        if (firstFaxThen112) {
            startFax(null, emergencyAdress?.adress)
        }
    }

    fun startSOSAdressView() {
        val fm = fragmentManager
        // A new dialog is created on every call and kept for the SMS and fax callbacks to dismiss.
        // onCancelData does nothing, so cancelling ends the flow with the flags left as the last
        // choice set them.
        sosAdressDialog = SOSAdressDialog()
        sosAdressDialog?.setSosAdressDialogListener(object : SOSAdressDialog.SOSAdressDialogAdapter() {

            override fun onChosenData(emergencyAdress: EmergencyAddress?) {
                curEmergencyAdress = emergencyAdress
                Log.i("SOSDefi", "startSOSAdressView emergencyAdress=" + emergencyAdress?.adress)
                // If no defibrillator is known yet and the own position is, the map is asked for
                // the closest one together with the chosen address. Both come back through the
                // sos_adresses_view event, which reads them from mapFragment and continues in
                // startSOSAdressOnChosenAction.
                if (defiNext != null || ownLocation == null) {
                    startSOSAdressOnChosenAction(emergencyAdress)
                } else {
                    mapFragment?.showMarkersClosestTo(ownLocation!!, 20, 20, false, 1, false, emergencyAdress)
                }
            }

            override fun onBackData() {
                startSOSView()
            }

            override fun onCancelData() {
            }

        })
        // The dialog receives the current position, which may still be null.
        sosAdressDialog?.setLocation(ownLocation)
        sosAdressDialog?.show(fm, "fragment_sos_address")
    }

    /**
     * The text starts with a fixed German opening, adds the mp_gehoerlos_key value in fax mode,
     * then name, address and phone. Example with fax mode off, country code 49 and number P: "...
     * Name: N, Adresse: A, Telefon: +49 P". Without a country code the "+" part is left out.
     */
    fun startHelperSMS(emergencyAdress: EmergencyAddress?) {
        Log.i("SOSDefi", "startHelperSMS('" + emergencyAdress + "')")

        // send sms
        var text = "Hilfe, ich brauche einen Defibrillator! "
        if (isGehoerlosAktiviert()) {
            val gehoerlosSetting = prefManager?.getString(getString(R.string.mp_gehoerlos_key), "0")
            text += "$gehoerlosSetting. "
        }

        text += "Name: " + EmergencyAdresses.getEmergencyName(this) + ", "
        text += "Adresse: " + emergencyAdress?.adress + ", "

        text += "Telefon: "
        if (!EmergencyAdresses.getEmergencyCountrycode(this).isNullOrEmpty()) {
            text += "+" + EmergencyAdresses.getEmergencyCountrycode(this) + " "
        }
        text += EmergencyAdresses.getEmergencyNumber(this)

        // startIndicator shows an indefinite snackbar, and stopIndicator dismisses it. On success
        // the address dialog closes, a call follows unless fax mode is on, and the helper state is
        // reset. On failure only a log entry is written and the flags stay set.
        val smsApi = SMSApi(this)
        smsApi.setSyncActiveView(object : SMSApi.SyncAdapter() {
            override fun syncFollowUpEnd(data: Any?) {
                Log.i("SOSDefi", "sentFollowUpEnd")
                if (sosAdressDialog != null) {
                    sosAdressDialog!!.dismiss()
                }
                if (!isGehoerlosActivated) {
                    startAnruf()
                }
                notfaxHelperChosen = false
                curEmergencyAdress = null
                firstFaxThen112 = false
            }

            override fun startIndicator() {
                Log.i("SOSDefi", "startIndicator")
                showSnackbar(getString(R.string.helper_will_alarm), Snackbar.SnackbarDuration.LENGTH_INDEFINITE, SnackbarType.SINGLE_LINE, false)
            }

            override fun stopIndicator() {
                Log.i("SOSDefi", "stopIndicator")
                SnackbarManager.dismiss()
            }

            override fun fail(data: Any?) {
                // API failed
                Log.i("SOSDefi", "fail")
            }
        })

        // Sends only when defiNext has a helper list; otherwise it only logs.
        if (!defiNext?.helferListString.isNullOrEmpty()) {
            smsApi.sendSMS(defiNext?.helferListString, text, EmergencyAdresses.getEmergencyNumber(this), EmergencyAdresses.getEmergencyCountrycode(this), defiNext?.defiId.toString(), false)
            Log.i("SOSDefi", "sendSMS('" + defiNext?.helferListString.toString() + "','" + text + "')")
        } else {
            Log.i("SOSDefi", defiNext.toString())
            Log.i("SOSDefi", "defiNext?.getHelferListString().isNullOrEmpty()")
        }

    }

    //endregion

    //region loadData
    private fun loadData(manual: Boolean) {
        // Starts DefiLoaderService only when a position is known; a non-null ownLocation always
        // has both coordinates, so the check comes down to that. manual is true from refreshData
        // and false from autoStartLogik. Without a position a snackbar event is posted instead.
        StopTimer.getInstance().stopReset("loadData in MainActivity")
        if (ownLocation?.latitude != null && ownLocation?.longitude != null) {
            startService(DefiLoaderService.getUpdateIntent(applicationContext, manual))
        } else {
            EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.own_position_not_available)))
        }
    }
    //endregion

    private fun enableRepeatingAlarmAfterReboot(enable: Boolean) {
        // Enables or disables BootLoaderReceiver as a manifest component. DONT_KILL_APP keeps the
        // app process running while the setting changes.
        packageManager.setComponentEnabledSetting(ComponentName(this, BootLoaderReceiver::class.java),
                if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
    }

    //region event handling
    @Subscribe fun onPreferenceChangedEvent(event: PreferenceChangedEvent) {
        // Only three preference keys are handled; events for any other key are logged and ignored.
        Log.i(TAG, "PreferenceChangedEvent received: " + event)

        when (event.prefKey) {
            getString(R.string.mp_show_mylocation)        -> {
                // Start/Stop location updates on preference changed:
                locationEnabled = (event.newValue as? Boolean) ?: locationEnabled
                if (locationEnabled) {
                    googleApiManager.getLocationManager().startLocationUpdates()
                } else {
                    googleApiManager.getLocationManager().stopLocationUpdates()
                }
            }
            getString(R.string.activate_fax_key)          -> {
                // Same rule as isGehoerlosAktiviert, but with the event's new value for the fax
                // switch; a value that is not a Boolean counts as off.
                setupFABMenu(((event.newValue as? Boolean) ?: false)
                        && !(prefManager?.getString(getString(R.string.mp_gehoerlos_key), "0")?.equals("0") ?: true))
            }
            getString(R.string.mp_gehoerlos_key)          -> {
                // The new mp_gehoerlos_key must be a String other than "0", and the stored fax
                // switch must be on. For example, a new value of "0" turns fax mode off even with
                // the switch on.
                setupFABMenu(((event.newValue as? String) != null)
                        && (prefManager?.getBoolean(getString(R.string.activate_fax_key), false) ?: false)
                        && event.newValue != "0")
            }
        }
    }

    @Subscribe fun onLocationChanged(event: LocationEvent) {
        Log.i(TAG, "FTEST LocationEvent received : " + event)
        // Every event replaces ownLocation, publishes it to LocationHelper and passes it to an
        // open report dialog, all before autoStartLogik runs, which needs the new position.
        ownLocation = event.newLocation
        LocationHelper.getInstance().location = ownLocation
        if (defiAnmeldeDialog != null) {
            defiAnmeldeDialog?.setOwnLocation(ownLocation)
        }
        autoStartLogik()

    }

    @Subscribe fun onLoadingEvent(event: LoadingEvent) {
        Log.i(TAG, "LoadingEvent received: " + event)

        // Passed on to the counter in showLoadingProgress, so overlapping loads share one progress
        // bar.
        showLoadingProgress(event.showLoading)
    }

    @Subscribe fun onSnackBarEvent(event: SnackBarEvent) {
        Log.i(TAG, "SnackBarEvent received: " + event)

        // Snackbar events from any bus are shown here, which is how code outside this activity
        // reaches the snackbar.
        showSnackbar(event.message, event.duration, event.type, event.enableSwipeToDismiss)
    }

    @Subscribe fun onActionSnackBarEvent(event: ActionSnackBarEvent) {
        Log.i(TAG, "ActionSnackBarEvent received: " + event)

        // Unpacks the nested SnackBarEvent and the action fields into showSnackbarWithAction.
        showSnackbarWithAction(event.normalEvent.message,
                event.actionMessage,
                event.actionColor,
                event.actionEvent,
                event.normalEvent.duration,
                event.normalEvent.type,
                event.normalEvent.enableSwipeToDismiss)

    }

    @Subscribe fun onViewEvent(event: ViewEvent) {
        // Each SOS event first copies the map's closest defibrillator into defiNext and rebuilds
        // the FAB menu. sos_adresses_view then continues with the stored address, sos_notruf_view
        // opens the pre-SOS dialog, and notruf_text repeats startAnruf with the stored arguments.
        // sos_defikarte_view does nothing further. The first two continue only with an emergency
        // profile.
        when (event.id) {
            R.id.sos_adresses_view -> {
                defiNext = mapFragment?.getClosestDefi()
                val address = mapFragment?.getEmergencyAddress()
                Log.d("SOSDefi", "sos_adresses_view in Main: " + defiNext)
                setupFABMenu(isGehoerlosAktiviert())
                if (EmergencyAdresses.hasEmergencyProfile(this)) {
                    startSOSAdressOnChosenAction(address)
                }
            }
            R.id.sos_notruf_view -> {
                defiNext = mapFragment?.getClosestDefi()
                Log.d("SOSDefi", "sos_notruf_view in Main: " + defiNext)
                setupFABMenu(isGehoerlosAktiviert())
                if (EmergencyAdresses.hasEmergencyProfile(this)) {
                    startBeforeSOSView()
                }

            }
            R.id.notruf_text -> {
                defiNext = mapFragment?.getClosestDefi()
                Log.d(TAG, "startAnruf notruf_text " + defiNext)
                setupFABMenu(isGehoerlosAktiviert())
                startAnruf(afterCallIntentVar, isNavigationIntentVar)

            }
            R.id.sos_defikarte_view -> {
                defiNext = mapFragment?.getClosestDefi()
                Log.d("SOSDefi", "sos_defikarte_view in Main: " + defiNext)
                setupFABMenu(isGehoerlosAktiviert())
            }
            // The refresh action checks connectivity and preferences before loading; see
            // refreshData.
            R.id.action_refresh -> refreshData()
        }
    }

    /**
     * Counts overlapping loads: each show increments, each hide decrements, with a floor of 0.
     * Trace for show, show, hide: the count goes 1, 2, 1, so progressiveStart runs at the first 1
     * and again at the second. One more hide reaches 0 and stops the bar.
     */
    private fun showLoadingProgress(show: Boolean) {
        // The bar is made visible on every show; this method never sets it back to GONE.
        if (show) {
            setProgressVisibility(true)
            loadingCounter++
        } else {
            loadingCounter--
            if (loadingCounter < 0) {
                loadingCounter = 0
            }
        }

        if (loadingCounter == 0) {
            loadingBar.progressiveStop()
        } else if (loadingCounter == 1) {
            loadingBar.progressiveStart()
        }
    }

    private fun setProgressVisibility(isVisible: Boolean) {
        val intVisibility = if (isVisible) View.VISIBLE else View.GONE
        // The visibility is set only when it differs from the current value.
        if (loadingBar.visibility != intVisibility) {
            loadingBar.visibility = intVisibility
        }
    }

    /**
     * Only changed by showLoadingProgress, which the bus handlers call.
     */
    @Volatile private var loadingCounter = 0
    //endregion

    //Bottom sheet view navigation listener:
    override fun onNavigationButtonClick(buttonview: View?, startLocation: Location, endLocation: Location) {
        // Unless an emergency call is already done or the device cannot call, the user is offered
        // a call or fax before navigation. In fax mode, FaxDialog's positive button runs startFax
        // with the navigation intent to follow, and the negative button navigates at once.
        // Otherwise startAnruf runs with the intent and the navigation flag.
        val intent = NavigationActivity.getIntent(startLocation, endLocation)
        //ask for emergency call before starting navigation! (only if no recent emergency call made!)
        if (AndroidUtils.canCall(this) && !notrufDone) {
            if (isGehoerlosAktiviert()) {
                val builder = FaxDialog.getFaxDialog(this)
                ?.callback(object : MaterialDialog.ButtonCallback() {
                    override fun onPositive(dialog: MaterialDialog) {
                        startFax(intent)
                    }

                    override fun onNegative(dialog: MaterialDialog) {
                        startActivity(intent)
                    }
                })
                val dialog = builder?.build()
                dialog?.show()
            } else {
                startAnruf(intent, true)
            }
        } else {
            startActivity(intent)
        }
    }

    override fun onReportButtonClick(defibrillator: Defibrillator?) {
        // Report clicks for a missing marker are ignored; otherwise the removal report dialog
        // opens.
        if (defibrillator != null) {
            startDefiAbmeldeView(defibrillator)
        }
    }

    //region snackbar handling
    fun showSnackbar(message: String = "",
                     duration: Snackbar.SnackbarDuration = Snackbar.SnackbarDuration.LENGTH_SHORT,
                     type: SnackbarType = SnackbarType.SINGLE_LINE,
                     enableSwipeToDismiss: Boolean = true) {
        // SnackbarManager shows one snackbar at a time, so a new one replaces any snackbar still
        // on screen.
        SnackbarManager.show(getSnackBar(message, duration, type, enableSwipeToDismiss))
    }

    fun showSnackbarWithAction(message: String = "",
                               actionMessage: String = "",
                               actionColor: Int = Color.RED,
                               actionEvent: (Snackbar) -> Unit = {},
                               duration: Snackbar.SnackbarDuration = Snackbar.SnackbarDuration.LENGTH_SHORT,
                               type: SnackbarType = SnackbarType.SINGLE_LINE,
                               enableSwipeToDismiss: Boolean = true) {
        // The action colour defaults to red, and the default action does nothing. A click on the
        // label invokes actionEvent with the snackbar.
        SnackbarManager.show(
        getSnackBar(message, duration, type, enableSwipeToDismiss)
                .actionLabel(actionMessage)
                .actionColor(actionColor)
                .actionListener(
                        object : ActionClickListener {
                            override fun onActionClicked(snackbar: Snackbar) {
                                actionEvent.invoke(snackbar)
                            }
                        }
                )
        )
    }

    private fun getSnackBar(message: String = "",
                            duration: Snackbar.SnackbarDuration = Snackbar.SnackbarDuration.LENGTH_SHORT,
                            type: SnackbarType = SnackbarType.SINGLE_LINE,
                            enableSwipeToDismiss: Boolean = true): Snackbar {

        // While a snackbar is shown, the FAB wrapper moves up by the snackbar's height minus
        // bottomPadding, and it moves back to 0 on dismiss, both over 500 ms. For example, a
        // height of 144 with a bottomPadding of 48 gives -96. Both moves are skipped while the
        // info view is expanded, because the info view callbacks position the FAB then.
        return Snackbar.with(this)
                .text(message)
                .swipeToDismiss(enableSwipeToDismiss)
                .duration(duration)
                .type(type)
                .eventListener(
                        object : EventListener {
                            override fun onShowByReplace(snackbar: Snackbar?) {}

                            override fun onDismissByReplace(snackbar: Snackbar?) {}

                            override fun onShown(snackbar: Snackbar?) {}

                            override fun onDismissed(snackbar: Snackbar?) {}

                            override fun onShow(snackbar: Snackbar?) {
                                if (!infoViewPresenter.isViewExpanded()) {
                                    fabWrapper.animate()
                                            .translationY((-1 * snackbar!!.height).toFloat() + bottomPadding)
                                            .setDuration(500)
                                            .start()
                                }
                            }

                            override fun onDismiss(snackbar: Snackbar?) {
                                if (!infoViewPresenter.isViewExpanded()) {
                                    fabWrapper.animate()
                                            .translationY(0f)
                                            .setDuration(500)
                                            .start()
                                }
                            }

                        })
    }
    //endregion

    //region view presenter callbacks
    override fun onHideStart(infoview: View?, endHeight: Int, animationDuration: Long) {
        // Moves the FAB above the info view's target height. An endHeight of 300 with
        // bottomPadding 48 gives -252, and an endHeight of 0 or less resets the FAB to 0.
        // onShowStart uses the same rule.
        val dy = if (endHeight > 0) (-1 * endHeight).toFloat() + bottomPadding else 0f
        fabWrapper.animate()
                .translationY(dy)
                .setDuration(animationDuration)
                .start()
    }

    override fun onHideEnd(infoview: View?, endHeight: Int) {
    }

    override fun onShowStart(infoview: View?, endHeight: Int, animationDuration: Long) {
        val dy = if (endHeight > 0) (-1 * endHeight).toFloat() + bottomPadding else 0f
        fabWrapper.animate()
                .translationY(dy)
                .setDuration(animationDuration)
                .start()
    }

    override fun onShowEnd(infoview: View?, endHeight: Int) {
    }
    //endregion

    //region RxJava
    fun <T> bind(obs: Observable<T>): Observable<T> {
        // AppObservable.bindActivity delivers the results on the main thread and stops passing
        // them on once the activity is finishing.
        return AppObservable.bindActivity(this, obs)
    }

    fun subscribe(subscription: Subscription) {
        // Does nothing if onCreate has not yet created the composite.
        compositeSubscription?.add(subscription)
    }
    //endregion

    fun setNotrufIsDone(done: Boolean) {
        // Lets other code mark an emergency call as done, so the next navigation click skips the
        // call prompt.
        notrufDone = done
    }

    private fun playVideo(resourceName: String) {
        Log.v("VideoDebug", "aufruf")
        val videoPlaybackIntent = Intent(this, VideoPlayer::class.java)
        // Looks up the name as a raw resource of this package. getIdentifier returns 0 when no
        // such resource exists, and that 0 is still passed to VideoPlayer as fileRes.
        val res = resources.getIdentifier(resourceName, "raw", packageName)
        Log.v("VideoDebug", "res:" + res.toString())
        videoPlaybackIntent.putExtra("fileRes", res)
        startActivity(videoPlaybackIntent)
    }
}
