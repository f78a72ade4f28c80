package de.mitano.defiapp.utilities

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

/**
 * Sizes of the system bars for laying out content that is drawn behind them
 */
class LayoutUtils
private constructor() {
    companion object {

        /**
         * Space the content leaves at the bottom for the navigation bar: its height when the
         * theme of ctx draws behind a translucent navigation bar (KitKat and later) in portrait,
         * else 0. In landscape the bar is at the side.
         */
        @JvmStatic
        fun getPaddingBottom(ctx: Context): Int {
            return if (AndroidUtils.isKitKatOrHigher() && !isInLandscape(ctx)
                    && hasThemeFlag(ctx, android.R.attr.windowTranslucentNavigation))
                getNavigationBarHeight(ctx)
            else
                0
        }

        /**
         * Space the content leaves at the top for the status bar: its height when the theme of
         * ctx draws behind a translucent status bar (KitKat and later), else 0.
         */
        @JvmStatic
        fun getPaddingTopWithoutActionBar(ctx: Context): Int {
            return if (AndroidUtils.isKitKatOrHigher() && hasThemeFlag(ctx, android.R.attr.windowTranslucentStatus))
                getStatusBarHeight(ctx)
            else
                0
        }

        /**
         * getPaddingTopWithoutActionBar plus the height of the action bar (the toolbar) below the
         * status bar.
         */
        @JvmStatic
        fun getPaddingTopWithActionBar(ctx: Context): Int {
            return getPaddingTopWithoutActionBar(ctx) + getActionBarHeight(ctx)
        }

        @JvmStatic
        fun isInLandscape(ctx: Context): Boolean {
            return ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

        /**
         * Height of the navigation bar in pixels from the system dimension
         * "navigation_bar_height", 0 when the system has none.
         */
        @JvmStatic
        fun getNavigationBarHeight(ctx: Context): Int {
            return getSystemDimension(ctx, "navigation_bar_height")
        }

        private fun getStatusBarHeight(ctx: Context): Int {
            return getSystemDimension(ctx, "status_bar_height")
        }

        /**
         * The theme's android:actionBarSize in pixels, 0 when the theme has none.
         */
        private fun getActionBarHeight(ctx: Context): Int {
            val tv = TypedValue()
            return if (ctx.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
                TypedValue.complexToDimensionPixelSize(tv.data, ctx.resources.displayMetrics)
            else
                0
        }

        private fun getSystemDimension(ctx: Context, name: String): Int {
            val resId = ctx.resources.getIdentifier(name, "dimen", "android")
            return if (resId > 0) ctx.resources.getDimensionPixelSize(resId) else 0
        }

        private fun hasThemeFlag(ctx: Context, attr: Int): Boolean {
            val a = ctx.theme.obtainStyledAttributes(intArrayOf(attr))
            try {
                return a.getBoolean(0, false)
            } finally {
                a.recycle()
            }
        }
    }
}
