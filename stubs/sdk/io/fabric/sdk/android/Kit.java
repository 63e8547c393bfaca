// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): the base type of the kits handed to
// Fabric.with. It has no members the app calls.
package io.fabric.sdk.android;

public abstract class Kit {
}
