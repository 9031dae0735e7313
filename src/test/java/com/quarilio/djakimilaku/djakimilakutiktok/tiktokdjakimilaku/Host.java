/*
 * Stands in for the Android system in Robolectric tests. It keeps one ServiceController per
 * service class, made on first use and dropped when an IntentService stops itself. deliver drains
 * the main looper and the queue of started-service intents, and runs each IntentService's own
 * looper on the spot so its work finishes inside the call. waitFor repeats deliver, sleeping
 * between rounds, for work that runs on real threads. The constructor sets MediaPlayer durations
 * and makes AudioService the answer to bindService, so a Host must exist before a screen binds.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Android does on a device, and no more: launches activities, hands
 * started-service intents to their services (one instance per service, destroyed when it stops
 * itself), hands AudioService's binder to bindService, runs the loopers, registers media info for
 * MediaPlayer and starts the radio station stand-in.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Removing a destroyed service's entry makes the next use create a fresh instance, as the
	 * system would.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One counter for all services, so each delivered intent gets a distinct start id to compare
	 * with getStopSelfId.
	 */
	private int startId;
	/**
	 * Static so that every Host in the run shares the one station started by radio().
	 */
	private static RadioStation radio;

	Host() {
		// Sources starting with http get a 600000 ms (ten-minute) duration and all others 2000 ms,
		// both with no preparation delay; the source is read from the private dataSource field.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				ReflectionHelpers.<Object>getField(source, "dataSource").toString().startsWith("http") ? 600000 : 2000, 0));
		// Created here so that every bindService request for AudioService gets this instance's
		// binder.
		AudioService audio = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
	}

	/** The radio station stand-in on its default port, started once for the whole run. */
	static synchronized RadioStation radio() {
		if (radio == null) {
			radio = new RadioStation();
			try {
				// A failed start keeps the instance anyway, so later calls do not retry.
				radio.start();
			} catch (IOException e) {
				// Another test class's sandbox already runs it on this port.
			}
		}
		return radio;
	}

	<A extends Activity> ActivityController<A> launch(Class<A> activityClass) {
		// setup runs the activity up to resumed and visible; deliver then serves whatever it
		// started or posted.
		ActivityController<A> controller = Robolectric.buildActivity(activityClass).setup();
		deliver();
		return controller;
	}

	/** The running instance of a service, created as the system would on first use. */
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (S) controller.get();
	}

	/** Runs the main looper and hands every started-service intent to its service until none is left. */
	@SuppressWarnings("unchecked")
	void deliver() {
		// Idling first lets pending main-thread work queue the intents it starts before the queue
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass;
			try {
				// The service class comes from the intent's explicit component; an unknown class
				// fails the test.
				serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Service service = service(serviceClass);
			int id = ++startId;
			// Each intent gets the next start id, the way the system numbers start requests.
			services.get(serviceClass).withIntent(intent).startCommand(0, id);
			if (service instanceof IntentService) {
				// An IntentService handles intents on its own looper, reached here through its
				// mServiceLooper field; idling that looper runs the handling synchronously.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				// The service stopped itself with this intent's id, so no later intent was pending
				// for it; it is destroyed and forgotten.
				if (shadowOf(service).getStopSelfId() == id) {
					services.remove(serviceClass).destroy();
				}
			}
			// Runs what the service posted back to the main thread, such as broadcasts, before the
			// next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers and runs the loopers until the condition holds; fails after ten seconds. */
	void waitFor(BooleanSupplier condition) {
		// Wall-clock limit of ten seconds, checked after each round.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				// A short pause gives threads outside the loopers, such as the HTTP server's, time
				// to move on.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
