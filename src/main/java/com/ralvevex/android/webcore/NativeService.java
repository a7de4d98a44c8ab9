/*
 * Keeps named service objects in a map that many threads can use at once; getService returns the
 * stored object, or null when nothing is registered under that name.
 */
package com.ralvevex.android.webcore;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The services that every page reaches by name through the bridge. Services are registered from
 * worker threads while pages may already call them, so the registry is a concurrent map.
 */
public class NativeService {

	private final ConcurrentHashMap<String, Object> _services = new ConcurrentHashMap<String, Object>();

	public void registerService(String name, Object service) {
		// ConcurrentHashMap throws a NullPointerException on a null name or service, and a second
		// registration under the same name replaces the first.
		_services.put(name, service);
	}

	Object getService(String name) {
		return _services.get(name);
	}
}
