/* Stand-in for the Linphone engine: makes the core. */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
	boolean debug;
	String debugTag;

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public void setDebugMode(boolean enable, String tag) {
		debug = enable;
		debugTag = tag;
	}

	/** The config files are not read; the core starts with its built-in defaults. */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig, Object userData, Object context) throws LinphoneCoreException {
		return new LinphoneCore(listener);
	}
}
