// Stands in for the Kotlin Android Extensions' synthetic view accessors of layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Toolbar

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

import de.mitano.defiapp.R

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

val Activity.toolbar: Toolbar
    get() = findViewById<Toolbar>(R.id.toolbar)!!

val Activity.fragment_container: View
    get() = findViewById<View>(R.id.fragment_container)!!

val Activity.loadingBar: SmoothProgressBar
    get() = findViewById<SmoothProgressBar>(R.id.loadingBar)!!

val Activity.fabWrapper: View
    get() = findViewById<View>(R.id.fabWrapper)!!

val Activity.menuFab: FloatingActionsMenu
    get() = findViewById<FloatingActionsMenu>(R.id.menuFab)!!

val Activity.notrufFab: FloatingActionButton
    get() = findViewById<FloatingActionButton>(R.id.notrufFab)!!

val Activity.findClosestDefiFab: FloatingActionButton
    get() = findViewById<FloatingActionButton>(R.id.findClosestDefiFab)!!

val Activity.infoView: View
    get() = findViewById<View>(R.id.infoView)!!

val Activity.fullimgwrapper: View
    get() = findViewById<View>(R.id.fullimgwrapper)!!
