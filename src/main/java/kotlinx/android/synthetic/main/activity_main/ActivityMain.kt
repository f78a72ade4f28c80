// Stands in for the Kotlin Android Extensions' synthetic view accessors of layout activity_main. As the
// plugin's accessors do, each activity keeps a view once found, also after it left the layout.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Toolbar

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

import de.mitano.defiapp.R

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

// The cache lives as long as the activity's views: in the tag of its content frame.
@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.findCachedView(id: Int): T {
    val content = findViewById<View>(android.R.id.content)!!
    val cache = content.tag as HashMap<Int, View>? ?: HashMap<Int, View>().also { content.tag = it }
    return cache.getOrPut(id) { findViewById<View>(id)!! } as T
}

val Activity.toolbar: Toolbar
    get() = findCachedView<Toolbar>(R.id.toolbar)

val Activity.fragment_container: View
    get() = findCachedView<View>(R.id.fragment_container)

val Activity.loadingBar: SmoothProgressBar
    get() = findCachedView<SmoothProgressBar>(R.id.loadingBar)

val Activity.fabWrapper: View
    get() = findCachedView<View>(R.id.fabWrapper)

val Activity.menuFab: FloatingActionsMenu
    get() = findCachedView<FloatingActionsMenu>(R.id.menuFab)

val Activity.notrufFab: FloatingActionButton
    get() = findCachedView<FloatingActionButton>(R.id.notrufFab)

val Activity.findClosestDefiFab: FloatingActionButton
    get() = findCachedView<FloatingActionButton>(R.id.findClosestDefiFab)

val Activity.infoView: View
    get() = findCachedView<View>(R.id.infoView)

val Activity.fullimgwrapper: View
    get() = findCachedView<View>(R.id.fullimgwrapper)
