/* Stand-in for the Linphone engine: one codec the core offers, with its own enabled flag. */
package org.linphone.core;

public class PayloadType {
	final String mime;
	final int rate;
	final int number;
	private String recvFmtp;
	private final String sendFmtp;
	boolean enabled = true;

	PayloadType(String mime, int rate, int number, String fmtp) {
		this.mime = mime;
		this.rate = rate;
		this.number = number;
		this.recvFmtp = fmtp;
		this.sendFmtp = fmtp;
	}

	public String getMime() {
		return mime;
	}

	public int getRate() {
		return rate;
	}

	public String getRecvFmtp() {
		return recvFmtp;
	}

	public void setRecvFmtp(String fmtp) {
		recvFmtp = fmtp;
	}

	public String getSendFmtp() {
		return sendFmtp;
	}
}
