// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services): com.androidmapsextensions.Marker,
// a marker kept in the memory of the stand-in GoogleMap, reduced to what the app calls. The
// stand-in map forms no clusters (it renders nothing), so every marker is a plain marker.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {

    private volatile LatLng position;
    private volatile Object data;
    private volatile BitmapDescriptor icon;
    private volatile int clusterGroup = ClusterGroup.DEFAULT;
    private volatile boolean visible = true;
    private final String title;

    Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position set in MarkerOptions");
        }
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.data = options.data;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public int getClusterGroup() {
        return clusterGroup;
    }

    public void setClusterGroup(int clusterGroup) {
        this.clusterGroup = clusterGroup;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return false: the stand-in map merges no markers into clusters
     */
    public boolean isCluster() {
        return false;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", icon=" + icon + ", clusterGroup=" + clusterGroup
                + ", visible=" + visible + ", data=" + data + "}";
    }
}
