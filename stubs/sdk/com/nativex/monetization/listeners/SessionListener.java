// Stand-in for the NativeX session listener (com.nativex.monetization.listeners.SessionListener):
// only the type is used (the app passes null), so it declares no callback.
package com.nativex.monetization.listeners;

/**
 * NativeX's listener declares session callbacks.
 */
public interface SessionListener {
}
