package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Umeng share SDK (no registry serves it): one share service per descriptor. */
public class UMServiceFactory {

	private static final Map<String, UMSocialService> _services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = _services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			_services.put(descriptor, service);
		}
		return service;
	}
}
