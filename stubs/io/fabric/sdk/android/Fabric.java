// Stand-in for Fabric (crash reporting service, not reachable here): io.fabric.sdk.android.Fabric.
// Fabric.with sets up the one Fabric instance with its kits once; later calls return it unchanged.
// Nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    private final Context context;

    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(context.getApplicationContext(),
                    Collections.unmodifiableList(Arrays.asList(kits.clone())));
        }
        return instance;
    }
}
