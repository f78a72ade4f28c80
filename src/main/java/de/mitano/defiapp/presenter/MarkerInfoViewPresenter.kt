/*
 * Drives an expandable info panel for a map marker: it binds to a panel view, listens on three
 * event buses, loads the data behind a marker and animates the panel between hidden, small and big
 * heights. bindView caches the child views, computes the heights, builds five height animations
 * and registers on the buses; unbindView undoes this and drops the view references, so calls must
 * alternate bind, use, unbind. setData or a ShowInfoDataEvent leads to loadData, which either
 * reads a stored defibrillator (fetching it with DefiSingleLoader when it is not yet loaded) or
 * looks up an address for a location, then fills the views through setDataOnView. The expansion
 * flags are changed mainly in the animation callbacks, so the show and hide methods act on the
 * state the last started or finished animation left behind. An inner pager adapter turns the
 * current defibrillator into up to four tab pages.
 */
package de.mitano.defiapp.presenter

import android.content.Context
import android.location.Location
import android.support.annotation.DrawableRes
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.nispok.snackbar.enums.SnackbarType
import com.squareup.otto.Subscribe
import com.squareup.picasso.Picasso

import de.mitano.defiapp.R
import de.mitano.defiapp.adapter.KeyValueAdapter
import de.mitano.defiapp.adapter.ViewPagerAdapter
import de.mitano.defiapp.animations.ExpandCollapseAnimation
import de.mitano.defiapp.controller.ContextHelper
import de.mitano.defiapp.controller.DefiSingleLoader
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.model.MarkerInfoData
import de.mitano.defiapp.model.defibrillator.Defibrillator
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LocationEvent
import de.mitano.defiapp.otto.events.ShowInfoDataEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.utilities.AndroidUtils
import de.mitano.defiapp.utilities.LayoutUtils
import de.mitano.defiapp.utilities.LocationUtils
import de.mitano.defiapp.utilities.LogUtils
import de.mitano.defiapp.utilities.modelutilities.Defibrillators
import de.mitano.defiapp.views.SlidingTabLayout

import java.util.TimeZone

import org.joda.time.DateTime

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/**
 * Implements AnimationListener so that one pair of callbacks can tell the five height animations
 * apart by identity and update the expansion flags and visibilities.
 */
class MarkerInfoViewPresenter : Animation.AnimationListener {

    /**
     * Root panel view passed to bindView; every height animation runs on it and its visibility is
     * switched by the callbacks. Null after unbindView.
     */
    private var wrapper: View? = null
    private var viewPager: ViewPager? = null
    private var adapter: MarkerInfoViewPresenter.DefibrillatorInfoViewPagerAdapter? = null
    private var slidingTabs: SlidingTabLayout? = null

    /**
     * True once smallToBigAnimation has ended; cleared when any animation that leaves or enters
     * the big level starts, and when a collapse from big ends.
     */
    @Volatile private var bigExpanded = false
    /**
     * True when the panel had a non-zero height at bind time or after smallExpandAnimation has
     * ended; cleared by hideSmall, at the start of the expand and collapse animations and at the
     * end of the collapses to zero.
     */
    @Volatile private var smallExpanded = false
    /**
     * Target heights in pixels: the dimension value plus LayoutUtils' bottom padding. For example
     * a 120 px dimension with 48 px padding gives 168. They are set in bindView before
     * initiateView builds the animations from them.
     */
    private var smallHeight = 0
    private var bigHeight = 0

    /**
     * standard = small
     */
    private var smallToBigAnimation: Animation? = null
    /**
     * standard = small
     */
    private var bigToSmallAnimation: Animation? = null
    /**
     * Grows the panel from nothing to smallHeight.
     */
    private var smallExpandAnimation: Animation? = null
    /**
     * Shrinks the panel from smallHeight to 0.
     */
    private var smallCollapseAnimation: Animation? = null
    /**
     * Shrinks the panel from bigHeight straight to 0.
     */
    private var bigCollapseAnimation: Animation? = null


    /**
     * The always-visible top part; tapping it toggles the big level.
     */
    private var smallInfoWrapper: ViewGroup? = null
    /**
     * Holds the tabs and pager; made visible when smallToBigAnimation starts and set to GONE when
     * a collapse from big ends.
     */
    private var bigInfoWrapper: ViewGroup? = null

    private var context: Context? = null
    private var titleView: TextView? = null
    private var addressView: TextView? = null
    private var navButtonListener: NavigationButtonClickListener? = null
    private var navigationButton: LinearLayout? = null
    private var logoView: ImageView? = null
    /**
     * The defibrillator last put on screen, handed to the report listener. resetData does not
     * clear it, so after a location marker it can still refer to an earlier defibrillator.
     */
    private var currentDefi: Defibrillator? = null
    private var additionalInfoView: TextView? = null

    private var animationListener: InfoViewAnimationListener? = null
    private var imageViewClickListener: OnImageViewClickedListener? = null
    /**
     * Holds the rx subscriptions made by loadData. A new set is created per binding and
     * unsubscribed in unbindView, so pending loads of an old binding stop delivering.
     */
    private var compositeSubscription: CompositeSubscription? = null
    /**
     * Data last passed to loadData. It survives unbindView so that the next bindView can load it
     * again.
     */
    private var modelData: MarkerInfoData? = null
    /**
     * Latest position from a LocationEvent; null until the first event arrives. The navigation
     * button needs it.
     */
    private var ownLocation: Location? = null
    /**
     * Side length in pixels of the square logo image.
     */
    private var imageSize = 0
    /**
     * True between bindView and unbindView; setData, loadData and setDataOnView do nothing while
     * it is false.
     */
    private var bound = false
    /**
     * Set true when a load observable completes and false on error or before a new load. Together
     * with modelData it lets setData skip reloading equal data.
     */
    private var dataIsLoaded = false
    /**
     * True once setDataOnView has filled the views in the current binding; unbindView clears it so
     * the next binding knows to reload.
     */
    @Volatile private var dataShown = false
    /**
     * When true, the adapter adds a page for wartungsInfoMap if that map is not empty.
     */
    private var wartungsModeEnabled = false
    private var defiMeldenButton: Button? = null
    private var reportButtonClickListener: ReportButtonClickListener? = null
    /**
     * The order matters: context and heights must exist before initiateView, because the
     * animations are built from smallHeight and bigHeight and the tab colours read the context.
     * bound is set before the reload check, since loadData returns at once while unbound.
     */
    fun bindView(markerInfoView: View, context: Context) {
        this.context = context
        smallHeight = context.resources.getDimension(R.dimen.infoview_height_small).toInt() + LayoutUtils.getPaddingBottom(context)
        bigHeight = context.resources.getDimension(R.dimen.infoview_height_big).toInt() + LayoutUtils.getPaddingBottom(context)
        imageSize = context.resources.getDimension(R.dimen.info_view_image_size).toInt()
        // Adopts a panel that is already open: a view measured at 168 px counts as small-expanded,
        // one at 0 px as hidden.
        smallExpanded = markerInfoView.height > 0
        initiateView(markerInfoView)
        compositeSubscription = CompositeSubscription()
        EventBus.UI.register(this)
        EventBus.ANY.register(this)
        EventBus.ANYTOUI.register(this)
        bound = true
        // If data was set during an earlier binding and is not drawn for the current binding, it
        // is loaded again now.
        if (modelData != null && !dataShown) {
            loadData(modelData!!)
        }
    }

    /**
     * Mirrors bindView. Unsubscribing first keeps pending loads from calling into views that are
     * nulled below. modelData and all listeners are kept, so the next bindView can reload and the
     * owners stay attached.
     */
    fun unbindView() {
        EventBus.UI.unregister(this)
        EventBus.ANY.unregister(this)
        EventBus.ANYTOUI.unregister(this)
        compositeSubscription?.unsubscribe()

        // Stops any pending image load into the logo before the view reference is dropped.
        Picasso.with(context).cancelRequest(logoView)
        viewPager = null
        adapter = null
        wrapper = null
        titleView = null
        addressView = null
        additionalInfoView = null
        navigationButton = null
        logoView = null
        bigInfoWrapper = null
        slidingTabs = null

        context = null
        bound = false
        dataShown = false
    }

    /**
     * While an expand animation is running, its flag is still false, so this can report false for
     * a panel that is visibly growing.
     */
    fun isViewExpanded(): Boolean {
        return smallExpanded || bigExpanded
    }

    /**
     * Finds the child views by id and casts them to non-null types; a missing id makes the cast
     * throw. Called only from bindView, after context and heights are set.
     */
    private fun initiateView(markerInfoView: View) {
        wrapper = markerInfoView
        // Sets elevation 10 so the panel draws a shadow above the views beneath it; ViewCompat
        // ignores this on platform versions without elevation.
        ViewCompat.setElevation(wrapper, 10f)
        titleView = wrapper?.findViewById(R.id.defi_info) as TextView
        addressView = wrapper?.findViewById(R.id.defi_address) as TextView
        navigationButton = wrapper?.findViewById(R.id.navibutton) as LinearLayout
        logoView = wrapper?.findViewById(R.id.defi_logo) as ImageView
        additionalInfoView = wrapper?.findViewById(R.id.defi_additional_information) as TextView
        smallInfoWrapper = wrapper?.findViewById(R.id.small_info_wrapper) as ViewGroup
        bigInfoWrapper = wrapper?.findViewById(R.id.big_info_wrapper) as ViewGroup
        viewPager = bigInfoWrapper?.findViewById(R.id.viewpager) as ViewPager
        slidingTabs = bigInfoWrapper?.findViewById(R.id.sliding_tabs) as SlidingTabLayout

        // Starts empty, with zero pages, until setDefibrillator is called on it.
        adapter = DefibrillatorInfoViewPagerAdapter()
        viewPager?.adapter = adapter
        slidingTabs?.setDistributeEvenly(true)
        // context is set here because bindView stores it first. The tab indicator and the tab text
        // both use the accent colour.
        context?.let {
            val red = it.resources.getColor(R.color.accent)

            slidingTabs?.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
                override fun getIndicatorColor(position: Int): Int {
                    return red
                }
            });

            slidingTabs?.setTextColor(red)
        }
        slidingTabs?.setViewPager(viewPager);
        // Tapping the small area toggles the big level for every marker type except
        // LOCATION_MARKER, which has no tabs. For example, with bigExpanded false a tap calls
        // showSmallToBig(true).
        smallInfoWrapper?.setOnClickListener {
            if (modelData != null && modelData?.type != MarkerInfoData.MARKERTYPE.LOCATION_MARKER) {
                showSmallToBig(!bigExpanded)
            }
        }

        // The five animations are built once per binding on the root view, and each reports to
        // this presenter, which is why the callbacks compare by identity. Their height ranges are
        // 0 to small, small to 0, big to 0, small to big and big to small.
        smallExpandAnimation = ExpandCollapseAnimation.getExpandAnimation(markerInfoView, endHeight = smallHeight)
        smallExpandAnimation?.duration = ANIMATION_DURATION
        smallExpandAnimation?.setAnimationListener(this)
        smallCollapseAnimation = ExpandCollapseAnimation.getCollapseAnimation(markerInfoView, smallHeight, 0)
        smallCollapseAnimation?.duration = ANIMATION_DURATION
        smallCollapseAnimation?.setAnimationListener(this)
        bigCollapseAnimation = ExpandCollapseAnimation.getCollapseAnimation(markerInfoView, bigHeight, 0)
        bigCollapseAnimation?.duration = ANIMATION_DURATION
        bigCollapseAnimation?.setAnimationListener(this)
        smallToBigAnimation = ExpandCollapseAnimation.getExpandAnimation(markerInfoView, smallHeight, bigHeight)
        smallToBigAnimation?.duration = ANIMATION_DURATION
        smallToBigAnimation?.setAnimationListener(this)
        bigToSmallAnimation = ExpandCollapseAnimation.getCollapseAnimation(markerInfoView, bigHeight, smallHeight)
        bigToSmallAnimation?.duration = ANIMATION_DURATION
        bigToSmallAnimation?.setAnimationListener(this)

        defiMeldenButton = wrapper?.findViewById(R.id.defi_abmelden_button) as Button
        defiMeldenButton?.setOnClickListener {
            reportAction()
        }
    }

    /**
     * Passes currentDefi, which is null before any defibrillator has been shown.
     */
    private fun reportAction() {
        reportButtonClickListener?.let {
            it.onReportButtonClick(currentDefi)
        }
    }

    /**
     * Showing opens only the small level. Hiding collapses from the highest open level: with
     * bigExpanded true, hideBig runs bigCollapseAnimation down to 0 and the small check is
     * skipped.
     */
    fun show(show: Boolean) {
        if (show) {
            if (!smallExpanded) {
                showSmall(true)
            }
        } else {
            if (bigExpanded) {
                hideBig()
            } else if (smallExpanded) {
                hideSmall()
            }
        }
    }

    fun showSmall(show: Boolean) {
        if (show) {
            showSmall()
        } else {
            hideSmall()
        }
    }

    /**
     * Clears the flag at once as well as in the callbacks, so a second call during the collapse
     * finds it false and does nothing.
     */
    private fun hideSmall() {
        if (smallExpanded && smallCollapseAnimation != null) {
            wrapper?.visibility = View.VISIBLE
            wrapper?.startAnimation(smallCollapseAnimation)
            smallExpanded = false
        }
    }

    /**
     * The flag is set only when the animation ends, so the guard still passes while the expansion
     * is running.
     */
    private fun showSmall() {
        if (!smallExpanded && smallExpandAnimation != null) {
            wrapper?.visibility = View.VISIBLE
            wrapper?.startAnimation(smallExpandAnimation)
        }
    }

    fun showSmallToBig(show: Boolean) {
        if (show) {
            showSmallToBig()
        } else {
            hideBigToSmall()
        }
    }

    /**
     * Fades the big content in while the panel grows; onAnimationStart makes bigInfoWrapper
     * visible so that the fade can be seen.
     */
    private fun showSmallToBig() {
        if (!bigExpanded && smallToBigAnimation != null) {
            wrapper?.visibility = View.VISIBLE
            // The fade animations are single companion instances shared by every presenter.
            bigInfoWrapper?.startAnimation(alphaAnimation)
            wrapper?.startAnimation(smallToBigAnimation)
        }
    }

    /**
     * Fades the big content out while shrinking to smallHeight; bigInfoWrapper is hidden when the
     * animation ends.
     */
    private fun hideBigToSmall() {
        if (bigExpanded && bigToSmallAnimation != null) {
            wrapper?.visibility = View.VISIBLE
            bigInfoWrapper?.startAnimation(alphaReverseAnimation)
            wrapper?.startAnimation(bigToSmallAnimation)
        }
    }

    /**
     * Fades out and collapses to 0; when it ends both flags are cleared and the wrapper becomes
     * GONE.
     */
    private fun hideBig() {
        if (bigExpanded && bigCollapseAnimation != null) {
            wrapper?.visibility = View.VISIBLE
            bigInfoWrapper?.startAnimation(alphaReverseAnimation)
            wrapper?.startAnimation(bigCollapseAnimation)
        }
    }

    /**
     * Loads only when bound and given non-null data that either differs from modelData by equals
     * or did not finish loading last time. The same data sent twice after a completed load is
     * ignored, while after a failure it is loaded again. Data passed while unbound is dropped and
     * not stored, so bindView will not load it.
     */
    fun setData(data: MarkerInfoData?) {
        if (bound && data != null && (data != modelData || !dataIsLoaded)) {
            dataIsLoaded = false
            loadData(data)
        }
    }

    /**
     * Collapses the panel, forgets modelData and puts the default texts and logo back. The
     * navigation button is set to GONE here, while setDataOnView only switches it between VISIBLE
     * and INVISIBLE.
     */
    fun resetData() {
        show(false);
        dataShown = false
        modelData = null
        adapter?.let {

        }
        titleView?.text = ""
        addressView?.text = ""
        logoView?.setImageResource(R.drawable.img_standard)
        navigationButton?.visibility = View.GONE
        navigationButton?.setOnClickListener(null)
    }

    /**
     * Stores modelData before any asynchronous work, so a rebind can reload it. Each branch
     * subscribes on the main thread so that the views can be touched in the callbacks, and it adds
     * the subscription to the binding's set. An unknown type shows the error texts and leaves
     * dataIsLoaded false.
     */
    private fun loadData(markerInfoData: MarkerInfoData) {
        if (!bound) {
            return
        }
        modelData = markerInfoData;
        when (markerInfoData.type) {
            MarkerInfoData.MARKERTYPE.DEFI_MARKER -> {
                // The stored record arrives through an observable; every emission goes through the
                // handler below.
                val inDB = Defibrillators.findDefibrillatorWithId(markerInfoData.id)
                val obs = inDB.observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {
                            defi: Defibrillator? ->

                            if (bound && defi != null) {
                                if (defi.isLoaded) {
                                    var date1x: DateTime = DateTime.now()
                                    LogUtils.d("zeitumstellung", "date1x:" + date1x)
                                    // Asks whether the device's default time zone is in daylight
                                    // time at this instant.
                                    val isDaylight: Boolean = TimeZone.getDefault().inDaylightTime(date1x.toDate())
                                    LogUtils.d("zeitumstellung", "isDaylight:" + isDaylight)
                                    var date: DateTime

                                    // The moment checked against opening hours is now + 1 h
                                    // outside daylight time and now + 2 h inside it. At 10:00 in
                                    // winter the check uses 11:00; at 23:30 it uses the next day's
                                    // weekday at 00:30.
                                    if (!isDaylight) {
                                        date = DateTime.now().plusHours(1)
                                    } else {
                                        date = DateTime.now().plusHours(2)
                                    }
                                    LogUtils.d("zeitumstellung", "date2:" + date)
                                    // Joda numbers weekdays from 1 for Monday to 7 for Sunday.
                                    // closedIn returns null or a period whose hours and minutes
                                    // are used below.
                                    val closedPeriod = defi.closedIn(date.dayOfWeek().get(), date.toLocalTime())
                                    // With no closing period the third line shows the coordinates
                                    // as "lat,lng". Otherwise it shows the closes_in text, with
                                    // hours only when above zero: 0 h 45 m gives "<closes_in>
                                    // 45m", and 2 h 5 m gives "<closes_in> 2h 5m".
                                    val adressOrInfo = if (closedPeriod == null)
                                        markerInfoData.location.latitude.toString() + "," + markerInfoData.location.longitude.toString()
                                    else
                                        HelperLib.stringValue(R.string.closes_in) +
                                                " " + (if (closedPeriod.hours > 0) "${closedPeriod.hours}h " else "") + closedPeriod.minutes + "m"
                                    val title = defi.name
                                    val address = defi.adress
                                    setDataOnView(title, address, adressOrInfo, true, defi.logoUrl)

                                    currentDefi = defi
                                    // setDefibrillator recomputes the page positions; assigning
                                    // the adapter again and rebinding the tabs rebuilds the pages
                                    // and the tab strip for the new page count.
                                    adapter?.setDefibrillator(defi)
                                    viewPager?.adapter = adapter;
                                    if (viewPager != null) {
                                        slidingTabs?.setViewPager(viewPager);
                                    }
                                } else {
                                    // A record that is not loaded is fetched once with the
                                    // application context. The fetched fields are copied into the
                                    // emitted object itself rather than replacing it, so
                                    // currentDefi and the adapter keep working on that same
                                    // object.
                                    val loader = DefiSingleLoader(ContextHelper.getInstance().context)
                                    loader.setSyncActiveView(object : DefiSingleLoader.SyncAdapter() {
                                        override fun syncFollowUpEnd(data: Any?) {
                                            LogUtils.i("DefiSingleLoader", "sentFollowUpEnd")
                                            // data must be a Defibrillator; the cast throws for
                                            // anything else, null included.
                                            val defiSL = data as Defibrillator
                                            if (defiSL != null) {
                                                LogUtils.i("DefiSingleLoader", defiSL.toString())
                                                // copy the freshly loaded values into the displayed defibrillator
                                                defi.name = defiSL.name
                                                defi.plz = defiSL.plz
                                                defi.ort = defiSL.ort
                                                defi.street = defiSL.street
                                                defi.hausnummer = defiSL.hausnummer
                                                // The two Wartung values go through their getter and
                                                // setter rather than properties.
                                                defi.setBATWartung(defiSL.getBATWartung())
                                                defi.setPACWartung(defiSL.getPACWartung())
                                                defi.logoUrl = defiSL.logoUrl
                                                // the numbers as stored, without the "0" that their getters add
                                                defi.notrufNummer = defiSL.notrufNummer.removePrefix("0")
                                                defi.notrufSMS = defiSL.notrufSMS.removePrefix("0")
                                                defi.polfaxNummer = defiSL.polfaxNummer.removePrefix("0")
                                                defi.polfaxSMS = defiSL.polfaxSMS.removePrefix("0")
                                                defi.polPraesidium = defiSL.polPraesidium
                                                defi.url = defiSL.url
                                                LogUtils.i("DefiSingleLoader", "new: " + defi.toString())

                                                var date: DateTime = DateTime.now()
                                                val isDaylight: Boolean = TimeZone.getDefault().inDaylightTime(date.toDate())

                                                // As in the loaded path, the moment is now + 1 h
                                                // outside daylight time and now + 2 h inside it.
                                                if (!isDaylight) {
                                                    date = DateTime.now().plusHours(1)
                                                } else {
                                                    date = DateTime.now().plusHours(2)
                                                }
                                                // Same closing-time text as in the loaded path,
                                                // built from the copied record.
                                                val closedPeriod = defi.closedIn(date.dayOfWeek().get(), date.toLocalTime())
                                                val adressOrInfo = if (closedPeriod == null)
                                                    markerInfoData.location.latitude.toString() + "," + markerInfoData.location.longitude.toString()
                                                else
                                                    HelperLib.stringValue(R.string.closes_in) + " " + (if (closedPeriod.hours > 0) "${closedPeriod.hours}h " else "") + closedPeriod.minutes + "m"
                                                val title = defi.name
                                                val address = defi.adress
                                                setDataOnView(title, address, adressOrInfo, true, defi.logoUrl)

                                                currentDefi = defi
                                                adapter?.setDefibrillator(defi)
                                                viewPager?.adapter = adapter;
                                                if (viewPager != null) {
                                                    slidingTabs?.setViewPager(viewPager);
                                                }
                                            }

                                        }

                                        // The loading indicator callbacks only write log lines; no
                                        // progress is shown on the panel.
                                        override fun startIndicator() {

                                            LogUtils.i("DefiSingleLoader", "startIndicator")
                                        }

                                        override fun stopIndicator() {

                                            LogUtils.i("DefiSingleLoader", "stopIndicator")
                                        }

                                        // On failure the views keep whatever they showed before;
                                        // only a log line records it.
                                        override fun fail(data: Any?) {

                                            LogUtils.i("DefiSingleLoader", "fail")
                                            // Cleared so setData with the same data fetches it again.
                                            dataIsLoaded = false
                                        }


                                    })
                                    // The request is started only after the callback is attached,
                                    // so its result can reach the callback.
                                    loader.loadSingleDefi(
                                            defi.defiId)


                                }
                            }

                            // Set on every emission, even for a record still being fetched.
                            // ownLocation is read at click time, so the latest LocationEvent
                            // counts; with no event yet, a multi-line snackbar is posted on
                            // ANYTOUI instead.
                            navigationButton?.setOnClickListener {
                                if (ownLocation != null) {
                                    navButtonListener?.onNavigationButtonClick(navigationButton, ownLocation!!, defi!!.location)
                                } else {
                                    //own position is null
                                    EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.own_position_not_available),
                                            type = SnackbarType.MULTI_LINE))
                                }
                            }
                        },
                        {
                            // Errors show the "Fehler" texts and clear dataIsLoaded, so the same
                            // data can be tried again.
                            throwable -> handleError(throwable)
                        },
                        {
                            // Completion of the stored lookup marks the data loaded; when a fetch
                            // was started, this can happen before the fetch answers, and a failed
                            // fetch clears the mark again.
                            dataIsLoaded = true
                        })
                subscribe(obs)
            }
            MarkerInfoData.MARKERTYPE.LOCATION_MARKER -> {
                // Looks up addresses for the position; toList gathers every emitted address and
                // delivers the list once, after the source completes. context is non-null here
                // because loadData returns early while unbound.
                val obs = LocationUtils.getAdressFor(context!!, markerInfoData.location).observeOn(AndroidSchedulers.mainThread()).toList().subscribe(
                        {
                            // A location has no tabs, so an open big level first drops to small.
                            // The first address is shown, or a fixed text when the list is empty.
                            // No URL is given, so the logo is the position drawable and gets no
                            // click action. The adapter is emptied to zero pages.
                            adresslist -> if (bigExpanded) {
                            hideBigToSmall()
                        }
                            if (adresslist.size > 0)
                                setDataOnView(HelperLib.stringValue(R.string.own_position), adresslist[0]!!, markerInfoData.location.latitude.toString() + "," + markerInfoData.location.longitude.toString(), false, null, R.drawable.ic_maps_indicator_current_position)
                            else
                                setDataOnView(HelperLib.stringValue(R.string.own_position), "Keine Adresse verfügbar", markerInfoData.location.latitude.toString() + "," + markerInfoData.location.longitude.toString(), false, null, R.drawable.ic_maps_indicator_current_position)
                            logoView?.setOnClickListener(null)
                            navigationButton?.setOnClickListener(null)
                            adapter?.setDefibrillator(null)
                            viewPager?.adapter = adapter;
                            if (viewPager != null) {
                                slidingTabs?.setViewPager(viewPager);
                            }
                            if (viewPager != null) {
                                slidingTabs?.setViewPager(viewPager);
                            }
                        },
                        {
                            throwable -> handleError(throwable)
                        },
                        {
                            dataIsLoaded = true
                        })
                subscribe(obs)
            }
            else -> {
                showErrorView()
                LogUtils.e(TAG, "MarkerInfoData of unknown Type: " + markerInfoData.type)
            }
        }

    }

    /**
     * @param showNaviButton true if navigationButton is visible
     * @param imageUrl load defi_logo from url
     * @param imageResource set defi_logo with resourceId, if imageUrl is null or empty
     */
    fun setDataOnView(title: String, address: String, additionalInfo: String = "", showNaviButton: Boolean, imageUrl: String? = null, @DrawableRes imageResource: Int? = null) {
        if (!bound) {
            return
        }
        dataShown = true
        titleView?.text = title
        addressView?.text = address
        additionalInfoView?.text = additionalInfo
        LogUtils.d(TAG, "imageUrl:" + imageUrl)
        if ((imageUrl != null) && (imageUrl != "")) {
            LogUtils.d(TAG, "imageUrl 1")
            // The image is loaded by the shared Picasso instance of the app context, the one
            // unbindView cancels on, and scaled to a square of imageSize by imageSize pixels with
            // centre crop.
            Picasso.with(ContextHelper.getInstance().getContext()).load(imageUrl).placeholder(R.drawable.img_loading).error(R.drawable.img_loading_failed).centerCrop().resize(imageSize, imageSize).into(logoView)
            logoView?.setOnClickListener {
                // The listener gets the same URL that was loaded into the logo.
                imageViewClickListener?.onImageViewClicked(logoView!!, imageUrl)
            }
        } else if (imageResource != null) {
            LogUtils.d(TAG, "imageUrl 2")
            LogUtils.d(TAG, "imageUrl imageResource:" + imageResource)
            logoView?.setImageResource(imageResource)
            logoView?.setOnClickListener(null)
        } else {
            LogUtils.d(TAG, "imageUrl 3")
            logoView?.setImageResource(R.drawable.img_standard)
            logoView?.setOnClickListener(null)
        }
        navigationButton?.visibility = if (showNaviButton) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Fixed "Fehler" texts and the standard logo; the additional line is blanked and the
     * navigation button hidden.
     */
    private fun showErrorView() {
        setDataOnView("Fehler", "Fehler", showNaviButton = false);
    }

    /**
     * Shows the error texts, clears dataIsLoaded so a retry is possible, and logs the throwable.
     */
    private fun handleError(throwable: Throwable) {
        showErrorView()
        dataIsLoaded = false
        LogUtils.e(TAG, "Fehler beim Laden der Daten für den InformationsView", throwable)
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

    /**
     * Sets the final flags and visibility for the animation that just ended and tells the listener
     * the height reached. When bigToSmallAnimation ends, for example, the listener gets
     * onHideEnd(wrapper, smallHeight). Collapses to 0 set the wrapper to GONE so the hidden panel
     * takes no space.
     */
    override fun onAnimationEnd(animation: Animation?) {

        if (animation != null && animation == smallCollapseAnimation) {
            smallExpanded = false
            animationListener?.onHideEnd(wrapper, 0)
            wrapper?.visibility = View.GONE
        } else if (animation != null && animation == smallExpandAnimation) {
            smallExpanded = true
            animationListener?.onShowEnd(wrapper, smallHeight)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == smallToBigAnimation) {

            bigExpanded = true
            animationListener?.onShowEnd(wrapper, bigHeight)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == bigToSmallAnimation) {
            bigExpanded = false
            bigInfoWrapper?.visibility = View.GONE
            animationListener?.onHideEnd(wrapper, smallHeight)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == bigCollapseAnimation) {
            bigExpanded = false
            smallExpanded = false
            bigInfoWrapper?.visibility = View.GONE
            animationListener?.onHideEnd(wrapper, 0)
            wrapper?.visibility = View.GONE
        }
    }

    /**
     * Announces the target height before the animation runs, with the default ANIMATION_DURATION.
     * The flag for the level being entered or left is cleared here; smallExpanded stays true while
     * moving between small and big, so isViewExpanded stays true during those moves.
     */
    override fun onAnimationStart(animation: Animation?) {
        if (animation != null && animation == smallCollapseAnimation) {
            smallExpanded = false
            animationListener?.onHideStart(wrapper, 0)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == smallExpandAnimation) {
            wrapper?.visibility = View.VISIBLE
            smallExpanded = false
            animationListener?.onShowStart(wrapper, smallHeight)
        } else if (animation != null && animation == smallToBigAnimation) {
            bigExpanded = false
            // The big content must be visible from the start so that the fade-in and the growth
            // can be seen together.
            bigInfoWrapper?.visibility = View.VISIBLE
            animationListener?.onShowStart(wrapper, bigHeight)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == bigToSmallAnimation) {
            bigExpanded = false
            animationListener?.onHideStart(wrapper, smallHeight)
            wrapper?.visibility = View.VISIBLE
        } else if (animation != null && animation == bigCollapseAnimation) {
            bigExpanded = false
            smallExpanded = false
            animationListener?.onHideStart(wrapper, 0)
            wrapper?.visibility = View.VISIBLE
        }
    }


    /**
     * Only stores the flag and reapplies the current defibrillator; the pager is not reassigned
     * here, so the change reaches it through notifyDataSetChanged.
     */
    fun setWartungsModeEnabled(wartungsModeEnabled: Boolean) {
        this.wartungsModeEnabled = wartungsModeEnabled
        // Page positions are computed in setDefibrillator, so the shown defibrillator is set again
        // and the maintenance page appears or disappears with the mode.
        adapter?.setDefibrillator(adapter?.defi)
    }

    /**
     * Listeners are held until they are removed; unbindView does not clear them.
     */
    fun setAnimationListener(listener: InfoViewAnimationListener?) {
        animationListener = listener
    }

    fun removeAnimationListener() {
        animationListener = null
    }

    fun setNavigationButtonListener(listener: NavigationButtonClickListener?) {
        navButtonListener = listener
    }

    fun removeNavigationButtonListener() {
        navButtonListener = null
    }

    /**
     * Adds to the current binding's set. Once that set has been unsubscribed, rx also unsubscribes
     * anything added to it afterwards.
     */
    private fun subscribe(obs: Subscription?) {
        compositeSubscription?.add(obs)
    }

    /**
     * Otto delivers this only while the presenter is registered, that is between bindView and
     * unbindView; the stored location is not cleared on unbind.
     */
    @Subscribe
    fun onLocationChanged(event: LocationEvent) {
        LogUtils.i(TAG, "LocationEvent received : " + event)
        ownLocation = event.newLocation
    }

    /**
     * The show state changes first, then the data loads; a hide event collapses the panel but
     * leaves modelData as it is.
     */
    @Subscribe
    fun onShowInfoDataEvent(event: ShowInfoDataEvent) {
        LogUtils.i(TAG, "ShowInfoDataEvent received: " + event)
        show(event.show)
        if (event.show) {
            setData(event.data)
        }
    }

    fun setOnImageViewClickedListener(listener: OnImageViewClickedListener?) {
        imageViewClickListener = listener
    }

    fun removeOnImageViewClickedListener() {
        imageViewClickListener = null
    }

    fun setReportButtonClickListener(listener: ReportButtonClickListener?) {
        reportButtonClickListener = listener
    }

    /**
     * Receives currentDefi, which can be null.
     */
    interface ReportButtonClickListener {
        fun onReportButtonClick(defibrillator: Defibrillator?)
    }

    /**
     * endHeight is the height the panel will have or has reached: 0, smallHeight or bigHeight.
     */
    interface InfoViewAnimationListener {
        fun onShowStart(infoview: View?, endHeight: Int = 0, animationDuration: Long = ANIMATION_DURATION)
        fun onShowEnd(infoview: View?, endHeight: Int = 0)
        fun onHideStart(infoview: View?, endHeight: Int = 0, animationDuration: Long = ANIMATION_DURATION)
        fun onHideEnd(infoview: View?, endHeight: Int = 0)
    }

    /**
     * Called only for a logo loaded from a non-empty URL, with that URL.
     */
    interface OnImageViewClickedListener {
        fun onImageViewClicked(view: ImageView, url: String)
    }

    /**
     * Called with the latest own position as start and the shown defibrillator's location as end.
     */
    interface NavigationButtonClickListener {
        fun onNavigationButtonClick(buttonview: View?, startLocation: Location, endLocation: Location)
    }

    /**
     * Inner so that it can read the presenter's context and wartungsModeEnabled. The pages are
     * numbered one after another in a fixed order, and a position of -1 means that page is absent.
     */
    inner class DefibrillatorInfoViewPagerAdapter : ViewPagerAdapter() {

        var defi: Defibrillator? = null
        var viewCount = 0
        var infoViewPosition = -1
        var oeffnungszeitenPosition = -1
        var zusatzInformationenPosition = -1
        var wartungsInformationenPosition = -1

        /**
         * Example: a defibrillator with opening times, no zusatzinformationen and a non-empty
         * wartungsInfoMap, with the mode enabled, gives info 0, opening times 1, zusatz -1,
         * wartung 2 and viewCount 3. A null defibrillator gives viewCount 0 and all positions -1.
         */
        fun setDefibrillator(newDefi: Defibrillator?) {
            this.defi = newDefi;
            viewCount = 0;
            infoViewPosition = -1
            oeffnungszeitenPosition = -1
            zusatzInformationenPosition = -1
            wartungsInformationenPosition = -1

            if (defi != null) {


                // Always adds 1 inside this check, so the info page is always at position 0.
                viewCount += if (defi != null) 1 else 0
                infoViewPosition = (viewCount) - 1;
                viewCount += if (defi!!.oeffnungszeitList.size > 0) 1 else 0

                oeffnungszeitenPosition = if (defi!!.oeffnungszeitList.size > 0) (viewCount) - 1 else -1;
                viewCount += if (defi!!.zusatzinformationen != null) 1 else 0
                zusatzInformationenPosition = if (defi!!.zusatzinformationen != null) (viewCount) - 1 else -1;
                // With the mode off the wartung page is left out, even when the map has entries.
                if (wartungsModeEnabled) {
                    viewCount += if (defi!!.wartungsInfoMap.size > 0) 1 else 0
                    wartungsInformationenPosition = if (defi!!.wartungsInfoMap.size > 0) (viewCount) - 1 else -1;
                }
            }
            notifyDataSetChanged()
        }

        /**
         * Matches the position against the stored positions; -1 never equals a real position. An
         * unmatched position is logged and shown with the title "-".
         */
        override fun getPageTitle(position: Int): CharSequence {
            var titel: CharSequence;
            if (position == infoViewPosition) {
                titel = HelperLib.stringValue(R.string.information);
            } else if (position == oeffnungszeitenPosition) {
                titel = HelperLib.stringValue(R.string.opening_times);
            } else if (position == zusatzInformationenPosition) {
                titel = HelperLib.stringValue(R.string.zusatzdaten)
            } else if (position == wartungsInformationenPosition) {
                titel = HelperLib.stringValue(R.string.wartungsdaten)
            } else {
                LogUtils.e(TAG + ".DefibrillatorInfoViewPagerAdapter", "Unknown Position for SlidingTabLayout with Defi id = " + defi?.defiId + ", position: " + position)
                titel = "-"
            }
            return titel;
        }

        /**
         * Builds a new ListView for each page with a KeyValueAdapter over the page's data. context
         * must be set, so this runs only while bound. An unmatched position gets a list with no
         * adapter.
         */
        override fun getView(position: Int, pager: ViewPager): View {
            val context = context!!
            val view: ListView = ListView(context)
            var adapter: KeyValueAdapter? = null;
            if (position == infoViewPosition) {
                adapter = KeyValueAdapter(defi?.standardInfoMap);
            } else if (position == oeffnungszeitenPosition) {
                adapter = KeyValueAdapter(defi?.oeffnungszeiten?.toKeyValueList());
            } else if (position == zusatzInformationenPosition) {
                adapter = KeyValueAdapter(defi?.zusatzinformationen?.toKeyValueList())
            } else if (position == wartungsInformationenPosition) {
                adapter = KeyValueAdapter(defi?.wartungsInfoMap)
            } else {
                LogUtils.e(TAG + ".DefibrillatorInfoViewPagerAdapter", "Unknown Position for SlidingTabLayout with Defi id = " + defi?.defiId + ", position: " + position)
            }
            view.setAdapter(adapter);
            // On KitKat and higher in portrait, the list is padded by the navigation bar height
            // without clipping, so its last rows can be scrolled up clear of that strip.
            if (AndroidUtils.isKitKatOrHigher()) {
                if (!LayoutUtils.isInLandscape(context)) {
                    view.setPadding(0, 0, 0, LayoutUtils.getNavigationBarHeight(context))
                    view.setClipToPadding(false)
                }
            }
            view.setDivider(null);
            return view;
        }

        /**
         * Always matches the positions computed by the last setDefibrillator.
         */
        override fun getCount(): Int {
            return viewCount;
        }

    }

    companion object {
        /**
         * Log tag used by the presenter and by its adapter.
         */
        val TAG: String = MarkerInfoViewPresenter.javaClass.name
        /**
         * Duration in milliseconds for every height and fade animation and for the listener's
         * default duration.
         */
        var ANIMATION_DURATION: Long = 1000
            private set
        var REFRESH_OWN_LOCATION_EVERY_METERS = 500
            private set
        /**
         * Created on first use and shared by every presenter. Its duration matches the height
         * animations, so the fade and the change in size end together.
         */
        val alphaAnimation: AlphaAnimation by lazy {
            val tmp = AlphaAnimation(0f, 1f);
            tmp.duration = MarkerInfoViewPresenter.ANIMATION_DURATION;
            tmp
        }
        val alphaReverseAnimation: AlphaAnimation by lazy {
            val tmp = AlphaAnimation(1f, 0f);
            tmp.duration = MarkerInfoViewPresenter.ANIMATION_DURATION;
            tmp
        }
    }
}
