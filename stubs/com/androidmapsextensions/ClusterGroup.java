// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services): com.androidmapsextensions.ClusterGroup,
// the cluster group numbers a marker can be given.
package com.androidmapsextensions;

public final class ClusterGroup {

    /** Markers in this group are never merged into a cluster. */
    public static final int NOT_CLUSTERED = -1;

    /** The group every marker starts in. */
    public static final int DEFAULT = 0;

    private ClusterGroup() {
    }
}
