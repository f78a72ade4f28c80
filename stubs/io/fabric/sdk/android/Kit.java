// Stand-in for Fabric (crash reporting service, not reachable here): io.fabric.sdk.android.Kit,
// the base of the kits given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
