/* Stand-in for the Linphone engine: makes the core. */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public void setDebugMode(boolean enable, String tag) {
	}

	/** The config files are not read; the core starts with its built-in defaults. */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig, Object userData, Object context) throws LinphoneCoreException {
		return new LinphoneCore(listener);
	}
}
