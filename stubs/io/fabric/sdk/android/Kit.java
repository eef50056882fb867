// Stand-in for Fabric's Kit: the kind of library (such as Crashlytics) that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
