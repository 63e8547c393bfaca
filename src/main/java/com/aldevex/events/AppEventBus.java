/*
 * Wraps the default greenrobot EventBus in static helpers for posting, sticky posting and
 * registration, and counts subscribers registered as push-notification handlers. Each bus helper
 * calls getBus, which first creates the single AppEventBus so the default bus is installed with
 * no-subscriber logging turned off before EventBus.getDefault is used. The push count lives on
 * that lazily created instance, and only registerHandler and unregisterHandler change it.
 */
package com.aldevex.events;

import com.aldevex.util.Logger;

import de.greenrobot.event.EventBus;

public class AppEventBus {
	private static AppEventBus instance = null;
	private static final String TAG = AppEventBus.class.getSimpleName( );
	
	private int pushHandlerCount = 0;
	
	private AppEventBus( ) {
		EventBus.builder( ).logNoSubscriberMessages( false ).installDefaultEventBus( );
	}
	
	public static boolean hasSubscriberFor( Class<?> cls ) {
		EventBus bus = getBus( );
		return bus.hasSubscriberForEvent( cls );
	}
	
	public static boolean hasPushHandlers() {
		return getInstance().pushHandlerCount > 0;
	}
	
	public static void postEvent( Object event ) {
		EventBus bus = getBus( );
		bus.post( event );
	}
	
	public static void postSticky( Object event ) {
		EventBus bus = getBus( );
		bus.postSticky( event );
	}
	
	public static void register( Object subscriber ) {
		EventBus bus = getBus( );
		bus.register( subscriber );
	}
	
	/**
	 * Registration is skipped when the subscriber is already on the bus, but the push count still
	 * rises on each call with isPushHandler true, so each such call needs a matching
	 * unregisterHandler.
	 */
	public static void registerHandler( Object subscriber, boolean isPushHandler ) {
		EventBus bus = getBus( );
		if ( ! bus.isRegistered( subscriber ) ) {
			register( subscriber );
		}
		
		if ( isPushHandler ) {
			getInstance().pushHandlerCount++;
			Logger.debug( TAG, "Push notification handler count: " + getInstance().pushHandlerCount );
		}
	}
	
	public static void registerIfAbsent( Object subscriber ) {
		EventBus bus = getBus( );
		if ( ! bus.isRegistered( subscriber ) ) {
			// Sticky registration hands any stored sticky events to the subscriber as soon as it
			// registers.
			bus.registerSticky( subscriber );
		}
	}
	
	public static void unregister( Object subscriber ) {
		EventBus bus = getBus( );
		bus.unregister( subscriber );
	}
	
	public static void unregisterHandler( Object subscriber, boolean isPushHandler ) {
		unregister( subscriber );
		
		if ( isPushHandler ) {
			getInstance().pushHandlerCount--;
			Logger.debug( TAG, "Push notification handler count: " + getInstance().pushHandlerCount );
		}
	}
	
	public static boolean removeStickyEvent( Object event ) {
		EventBus bus = getBus( );
		return bus.removeStickyEvent( event );
	}
	
	/**
	 * Clears only sticky events; registered subscribers and the push count are left as they are.
	 */
	public static void resetBus( ) {
		EventBus bus = getBus( );
		bus.removeAllStickyEvents( );
	}
	
	// Makes sure the bus is configured before the default instance is handed out.
	private static EventBus getBus( ) {
		if ( instance == null ) {
			instance = new AppEventBus( );
		}
		return EventBus.getDefault( );
	}
	
	private static AppEventBus getInstance() {
		if ( instance == null ) {
			instance = new AppEventBus( );
		}
		
		return instance;
	}
}
