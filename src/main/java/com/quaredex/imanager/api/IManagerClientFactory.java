/*
 * Creates IManagerClient instances through a constructor registered once with
 * setIManagerClientClass; the static field is null until then, so newInstance needs that
 * registration first.
 */
package com.quaredex.imanager.api;

import java.lang.reflect.Constructor;

public class IManagerClientFactory {

	private static Constructor<? extends IManagerClient> constructor;


	/**
	 * The class must declare a public constructor taking (String, int, int, String[], String[],
	 * boolean), as IManagerClientImpl does, or getConstructor throws NoSuchMethodException.
	 */
	public static void setIManagerClientClass(Class<? extends IManagerClient> iManagerClientImplClass) throws SecurityException, NoSuchMethodException {
		constructor = iManagerClientImplClass.getConstructor(String.class, int.class, int.class, String[].class, String[].class, boolean.class);
	}

	public static IManagerClient newInstance(String url, int timeout, int connectTimeout, boolean acceptUntrustedCerts) throws ReflectiveOperationException {
		// Null protocol and cipher arrays count as empty in IManagerClientImpl.
		return newInstance(url, timeout, connectTimeout, null, null, acceptUntrustedCerts);
	}

	public static IManagerClient newInstance(String url, int timeout, int connectTimeout, String[] supportedProtocols, String[] supportedCipherSuites, boolean acceptUntrustedCerts) throws ReflectiveOperationException {
		return constructor.newInstance(url, timeout, connectTimeout, supportedProtocols, supportedCipherSuites, acceptUntrustedCerts);
	}


}
