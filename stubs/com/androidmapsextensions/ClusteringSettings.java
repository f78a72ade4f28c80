// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services):
// com.androidmapsextensions.ClusteringSettings, reduced to the builder setters the app calls.
package com.androidmapsextensions;

public class ClusteringSettings {

    private boolean addMarkersDynamically;
    private DefaultClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(DefaultClusterOptionsProvider clusterOptionsProvider) {
        this.clusterOptionsProvider = clusterOptionsProvider;
        return this;
    }
}
