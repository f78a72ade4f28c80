// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services):
// com.androidmapsextensions.DefaultClusterOptionsProvider, the look of cluster markers, made from
// the app's resources. The stand-in map draws nothing, so it only keeps them.
package com.androidmapsextensions;

import android.content.res.Resources;

public class DefaultClusterOptionsProvider {

    private final Resources resources;

    public DefaultClusterOptionsProvider(Resources resources) {
        this.resources = resources;
    }
}
