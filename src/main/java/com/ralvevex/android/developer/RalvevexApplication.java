/*
 * Application subclass that stores itself as a static singleton in onCreate, so singleton()
 * returns null before then. It also resolves XML element names to data classes through a per-name
 * cache. It gives out a persistent device id and view ids, and it passes arbitrary objects through
 * local broadcasts by wrapping them in a Serializable holder.
 */
package com.ralvevex.android.developer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import FenriRo.Util.ClassFinder;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The framework's application: the app's singleton, its device id, view ids, thread pools, local
 * broadcasts that carry any object, and the data classes found by simple name (in the app's
 * data.DB and data.View packages) for the XML reader.
 */
public class RalvevexApplication extends Application implements ClassFinder {

	/**
	 * Suffixes appended to the app's package name and tried in this order; the first match wins,
	 * so a name found in both resolves to data.DB.
	 */
	private static final String[] DATA_PACKAGES = { ".data.DB", ".data.View" };

	private static RalvevexApplication instance;

	private static String udid;

	private final Map<String, Class> classCache = new ConcurrentHashMap<String, Class>();

	/* Holds a broadcast's object by reference; local broadcasts hand on the same Intent. */
	private static class WrappedData implements Serializable {
		transient Object data;
	}

	public static RalvevexApplication singleton() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * A random id made on the first launch and kept in the preferences, so it stays the same
	 * across launches. Hex digits only.
	 */
	public static synchronized String getUDID() {
		if (udid == null) {
			// Needs onCreate to have run, since it reads preferences through the stored instance.
			SharedPreferences prefs = instance.getSharedPreferences("RalvevexApplication", Context.MODE_PRIVATE);
			udid = prefs.getString("udid", null);
			if (udid == null) {
				// A random UUID with its dashes removed, 32 characters long.
				udid = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString("udid", udid).commit();
			}
		}
		return udid;
	}

	public int newViewId() {
		return View.generateViewId();
	}

	public ExecutorService createSingleThreadPool() {
		return Executors.newSingleThreadExecutor();
	}

	public void sendWrappedLocalBroadcast(String action, Object data, String key) {
		WrappedData wrapped = new WrappedData();
		wrapped.data = data;
		Intent intent = new Intent(action);
		intent.putExtra(key, wrapped);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Object getWrappedDataFromLocalBroadcast(Intent intent, String key) {
		Object wrapped = intent.getSerializableExtra(key);
		// Any other extra under key, or none at all, gives null.
		return wrapped instanceof WrappedData ? ((WrappedData) wrapped).data : null;
	}

	/**
	 * A simple name is looked up in the app's data packages; a dotted name is taken as it is.
	 */
	@Override
	public Class findClass(String type) throws ClassNotFoundException {
		// Cache hits skip class loading; failures are not cached, so an unknown name is looked up
		// again on each call.
		Class cls = classCache.get(type);
		if (cls != null) {
			return cls;
		}
		ClassLoader loader = getClass().getClassLoader();
		// A dot after the first character marks the name as fully qualified.
		if (type.indexOf('.') > 0) {
			// initialize false loads the class without running its static initializers.
			cls = Class.forName(type, false, loader);
		} else {
			for (String pkg : DATA_PACKAGES) {
				try {
					cls = Class.forName(getPackageName() + pkg + "." + type, false, loader);
					break;
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			if (cls == null) {
				throw new ClassNotFoundException(type);
			}
		}
		// Cached under the name as given, so a simple name and a full name for the same class are
		// two entries.
		classCache.put(type, cls);
		return cls;
	}
}
