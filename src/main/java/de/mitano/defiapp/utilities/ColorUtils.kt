package de.mitano.defiapp.utilities

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

/**
 * An Utility class for colors
 */
class ColorUtils
private constructor() {
    companion object {

        /**
         * Interpolates in the HSV color-space
         * */
        fun interpolateColor(a: Int, b: Int, proportion: Float): Int {

            val hsva = FloatArray(3)
            val hsvb = FloatArray(3)

            Color.colorToHSV(a, hsva)
            Color.colorToHSV(b, hsvb)

            // Each of hue, saturation and value moves linearly and the result is written back into
            // hsvb. Hue does not wrap around, so halfway from 350° to 10° gives 180°, not 0°.
            for (i in 0..2) {
                hsvb[i] = MathUtils.interpolate(hsva[i], hsvb[i], proportion)
            }

            return Color.HSVToColor(hsvb)
        }

        /**
         * Sets a color filter on the given ImageView that changes its Saturation
         * to the value given.
         *
         * @param v the view this should change the Saturation to.
         * * @param saturation the saturation value handed to the ColorMatrix
         */
        fun setSaturationOnImageView(v: ImageView, saturation: Int) {
            val matrix = ColorMatrix()
            // A saturation of 0 renders the image in grayscale and 1 leaves it unchanged. Being an
            // Int, no value between those two can be passed.
            matrix.setSaturation(saturation.toFloat())

            val cf = ColorMatrixColorFilter(matrix)
            v.colorFilter = cf
        }
    }
}
