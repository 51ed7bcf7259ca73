/* Stand-in for the Linphone engine: a SIP account. A change of its register flag, made outside edit() or
 * closed by done(), registers (or unregisters) it at the next iterate(). */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final LinphoneCore core;
	final String proxy;
	int expires;
	boolean register;
	private boolean editing;
	/** A registration update is queued. */
	boolean pending;
	volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	Reason error;

	LinphoneProxyConfig(LinphoneCore core, String proxy, boolean register) {
		this.core = core;
		this.proxy = proxy;
		this.register = register;
	}

	public void edit() {
		editing = true;
	}

	public void done() {
		editing = false;
		core.updateRegistration(this);
	}

	public void enableRegister(boolean enable) {
		register = enable;
		if (!editing) {
			core.updateRegistration(this);
		}
	}

	public boolean registerEnabled() {
		return register;
	}

	public void enablePublish(boolean enable) {
	}

	public void setRoute(String route) throws LinphoneCoreException {
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public int getExpires() {
		return expires;
	}

	public boolean isRegistered() {
		return state == LinphoneCore.RegistrationState.RegistrationOk;
	}

	/** Why the last registration failed. */
	public Reason getError() {
		return error;
	}
}
