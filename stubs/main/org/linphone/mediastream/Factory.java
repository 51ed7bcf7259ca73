/* Stand-in for the Linphone engine: the media streamer's filter switches, kept only. */
package org.linphone.mediastream;

import java.util.HashMap;
import java.util.Map;

public class Factory {
	final Map<String, Boolean> filters = new HashMap<>();

	public void enableFilterFromName(String name, boolean enable) {
		filters.put(name, enable);
	}
}
