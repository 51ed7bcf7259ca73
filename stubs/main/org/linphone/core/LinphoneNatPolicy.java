/* Stand-in for the Linphone engine: STUN and ICE flags. */
package org.linphone.core;

public class LinphoneNatPolicy {
	private boolean stun;
	private boolean ice;

	public void enableStun(boolean enable) {
		stun = enable;
	}

	public boolean stunEnabled() {
		return stun;
	}

	public void enableIce(boolean enable) {
		ice = enable;
	}

	public boolean iceEnabled() {
		return ice;
	}
}
