// Stand-in for Crashlytics (crash reporting service, not reachable here): com.crashlytics.android.Crashlytics,
// the kit DefiApplication hands to Fabric.with. It reports nothing; crashes stay with the host's
// default handler.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
