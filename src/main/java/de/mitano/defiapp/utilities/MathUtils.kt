package de.mitano.defiapp.utilities

/**
 * Own Math Class
 */
class MathUtils
private constructor() {
    companion object {
        /**
         * Interpolate value between a and b by given proportion
         * e.g.
         * result = interpolate(100, 300, 0.5);
         * log.d(result);
         * // result -> 200
         * @param a the start value
         * * @param b the end value
         * * @param proportion the interpolation factor
         * * @return the interpolated value
         */
        fun interpolate(a: Float, b: Float, proportion: Float): Float {
            // proportion is not clamped, so values outside 0..1 extrapolate. For example,
            // interpolate(100, 300, 1.5) gives 400.
            return a + (b - a) * proportion
        }

        /**
         * Return the proportional position between value and given min and max
         * e.g.
         * result = getProgress(25, 0, 200);
         * log.d(result);
         * // result -> 0.125
         *
         * @param value the value to locate
         * * @param min the lower bound
         * * @param max the upper bound
         * * @return the proportional position of value between min and max
         */
        fun getProgress(value: Int, min: Int, max: Int): Float {
            // Equal bounds would make the float division return Infinity or NaN instead of
            // failing.
            if (max == min) {
                throw IllegalArgumentException("Max ($max) cannot equal min ($min)")
            }

            // The divisor is converted to Float because Int division would turn 25/200 into 0. The
            // result is not clamped, so (250, 0, 200) gives 1.25.
            return (value - min) / (max - min).toFloat()
        }
    }
}
