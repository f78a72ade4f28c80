package de.mitano.defiapp.controller;

import android.net.Uri;

import com.squareup.picasso.Picasso;

/**
 * Picasso listener that ignores failed image loads.
 */
public class PicassoAdapter implements Picasso.Listener{
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
    }
}
