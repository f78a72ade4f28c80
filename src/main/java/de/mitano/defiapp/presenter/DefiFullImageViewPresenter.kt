/*
 * Presents a full-screen image overlay. bindView wires the wrapper, progress bar and zoomable
 * image view. An image click from MarkerInfoViewPresenter then shows the overlay and loads the URL
 * with Picasso into a FullImageViewTarget, which swaps the progress bar for the loaded or error
 * image. Clicking the image hides the overlay and cancels any pending request. Visibility changes
 * and loads check the bound flag, so calls before bindView or after unbindView change no views.
 */
package de.mitano.defiapp.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.view.ViewCompat
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.mitano.defiapp.R
import de.mitano.defiapp.views.TouchImageView

class DefiFullImageViewPresenter : MarkerInfoViewPresenter.OnImageViewClickedListener {

    private var wrapperView: View? = null
    private var progressBar: ProgressBar? = null
    private var imageView: TouchImageView? = null
    /**
     * Kept in a field so that the same instance stays reachable during the load and can be passed
     * to cancelRequest in hide.
     */
    private var target: FullImageViewTarget? = null

    private var shown = false
    private var bound = false
    private var context: Context? = null

    fun bindView(imageViewWrapper: View, context: Context) {
        this.context = context
        wrapperView = imageViewWrapper
        // Elevation 11 raises the overlay above sibling views that have lower elevation.
        ViewCompat.setElevation(imageViewWrapper, 11f)
        progressBar = imageViewWrapper.findViewById(R.id.fullImageProgressBar) as ProgressBar
        imageView = imageViewWrapper.findViewById(R.id.fullImageView) as TouchImageView
        imageView?.setOnClickListener { show(false) }
        target = FullImageViewTarget(imageView, progressBar)
        bound = true
    }

    fun unbindView() {
        // hide runs while still bound and before context is cleared, so it can hide the views and
        // cancel the request.
        hide()
        context = null
        wrapperView = null
        progressBar = null
        imageView = null
        bound = false
    }

    fun loadImage(url: String, @DrawableRes errorResId: Int = STANDARD_ERROR_DRAWABLE_ID, @DrawableRes placeholderResId: Int = STANDARD_PLACEHOLDER_DRAWABLE_ID) {
        // Skips the load silently when bindView never ran or unbindView cleared the context.
        if (context != null && target != null && bound) {
            Picasso.with(context)
                    .load(url)
                    .error(errorResId)
                    .placeholder(placeholderResId)
                    .into(target)
        }
    }

    fun show(show: Boolean) {
        if (show)
            show()
        else
            hide()
    }

    private fun show() {
        if (bound) {
            wrapperView?.visibility = View.VISIBLE
            progressBar?.visibility = View.VISIBLE
            imageView?.visibility = View.VISIBLE
            shown = true
        }
    }

    private fun hide() {
        if (bound) {
            wrapperView?.visibility = View.GONE
            progressBar?.visibility = View.GONE
            imageView?.visibility = View.GONE
            if (context != null && target != null) {
                Picasso.with(context).cancelRequest(target)
            }
            shown = false
        }
    }

    /**
     * Shows the overlay before loading, so the progress bar is visible while Picasso fetches the
     * image with the default error and placeholder drawables.
     */
    override fun onImageViewClicked(view: ImageView, url: String) {
        if (bound) {
            show(true)
            loadImage(url)
        }
    }

    class FullImageViewTarget(val touchImageView: TouchImageView?, val progressBar: ProgressBar?) : Target {

        /**
         * Runs when Picasso delivers the image; a null bitmap keeps the placeholder already set.
         */
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            progressBar?.visibility = View.GONE
            bitmap?.let {
                touchImageView?.setImageBitmap(bitmap)
            }
            touchImageView?.visibility = View.VISIBLE
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            progressBar?.visibility = View.GONE
            errorDrawable?.let {
                touchImageView?.setImageDrawable(errorDrawable)
            }
            touchImageView?.visibility = View.VISIBLE
        }

        /**
         * Called before the fetch starts; it re-shows the progress bar and displays the
         * placeholder until a result arrives.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            progressBar?.visibility = View.VISIBLE
            placeHolderDrawable?.let {
                touchImageView?.setImageDrawable(placeHolderDrawable)
            }
        }
    }

    companion object {

        @Suppress("unused")
        val TAG = DefiFullImageViewPresenter.javaClass.name

        @DrawableRes
        val STANDARD_ERROR_DRAWABLE_ID = R.drawable.img_loading_failed

        @DrawableRes
        val STANDARD_PLACEHOLDER_DRAWABLE_ID = R.drawable.img_loading
    }
}
