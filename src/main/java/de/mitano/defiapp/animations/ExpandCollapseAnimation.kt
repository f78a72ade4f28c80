package de.mitano.defiapp.animations

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animationen zum Ansprechen von Expand und Collapse, also
 * Größe ändern mit gleichzeitiger Animation (Rauszoomen bzw. reinzoomen).
 */
class ExpandCollapseAnimation {

    companion object {

        /**
         * Returnt eine Animation abhängig von Start- und Endhöhe.
         *
         * @param v Das View, das auseinander oder zusammengezogen werden soll
         * @param startHeight Anfangshöhe/Breite des Views
         * @param endHeight Endhöhe/Breite des Views
         * @param expand True für expand, false für collapse
         */
        private fun getAnimation(v: View, startHeight: Int = 0, endHeight: Int = 0, expand: Boolean = true) : Animation {
            // Rewrites the view's layout height on every frame, so the view must already have
            // layout params.
            return object: Animation() {

                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // Both branches interpolate linearly and truncate toward zero: expand 0→200 at
                    // time 0.5 gives 100, collapse 200→0 at 0.25 gives 150.
                    val newHeight =
                            if(expand)
                                ((endHeight - startHeight) * interpolatedTime).toInt() + startHeight
                            else
                                endHeight + ((1 - interpolatedTime) * (startHeight - endHeight)).toInt()

                    v.layoutParams.height = newHeight
                    v.requestLayout()

                }

                /**
                 * Tells the framework the bounds change, so the parent layout follows the height
                 * during the animation.
                 */
                override fun willChangeBounds() = true
            }
        }

        /**
         * returnt eine Animation zum vergrößern eines Views
         *
         * @param v Das View, das vergrößert werden soll
         * @param startHeight Anfangshöhe/-breite des Views
         * @param endHeight Endhöhe/-breite des Views
         */
        fun getExpandAnimation(v: View, startHeight: Int = 0, endHeight: Int) = getAnimation(v, startHeight, endHeight, true)

        /**
         * returnt eine Animation zum verkleinern eines Views
         *
         * @param v Das View, das verkleinert werden soll
         * @param startHeight Anfangshöhe/-breite des Views
         * @param endHeight Endhöhe/-breite des Views
         */
        fun getCollapseAnimation(v: View, startHeight: Int, endHeight: Int = 0) = getAnimation(v, startHeight, endHeight, false)

    }

}
