/* Stand-in for the Linphone engine: the media streamer's filter switches, taken and dropped. */
package org.linphone.mediastream;

public class Factory {
	public void enableFilterFromName(String name, boolean enable) {
	}
}
