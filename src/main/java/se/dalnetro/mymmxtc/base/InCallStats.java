package se.dalnetro.mymmxtc.base;

/**
 * RTP statistics of one stream of the current call (LinphoneManager.getCallStats).
 */
public class InCallStats {

	/** The codec's mime name, null when unknown. */
	public String codec;
	public float sendKbs;
	public float recvKbs;
	public float packetLossPrc;
}
