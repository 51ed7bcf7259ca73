/* Stand-in for the Linphone engine: RTP statistics of one stream. No packets flow here, so all figures are 0. */
package org.linphone.core;

public class LinphoneCallStats {
	public float getDownloadBandwidth() {
		return 0;
	}

	public float getUploadBandwidth() {
		return 0;
	}

	public float getReceiverLossRate() {
		return 0;
	}
}
