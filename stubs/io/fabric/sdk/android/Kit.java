// Stand-in for the Fabric SDK, which is not served: the base type of what Fabric.with takes.
package io.fabric.sdk.android;

/**
 * Empty, without the real Kit's abstract methods.
 */
public abstract class Kit {
}
