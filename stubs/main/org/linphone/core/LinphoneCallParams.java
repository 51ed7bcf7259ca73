/* Stand-in for the Linphone engine: the media and headers of one side of a call. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinphoneCallParams {
	private final LinphoneCore core;
	boolean audio;
	boolean video;
	boolean text;
	final Map<String, String> headers = new LinkedHashMap<>();

	LinphoneCallParams(LinphoneCore core, boolean audio, boolean video, boolean text) {
		this.core = core;
		this.audio = audio;
		this.video = video;
		this.text = text;
	}

	LinphoneCallParams copy() {
		LinphoneCallParams p = new LinphoneCallParams(core, audio, video, text);
		p.headers.putAll(headers);
		return p;
	}

	/** A copy keeping only the media both these and the other side's params have on. */
	LinphoneCallParams agreed(LinphoneCallParams other) {
		LinphoneCallParams p = copy();
		p.audio &= other.audio;
		p.video &= other.video;
		p.text &= other.text;
		return p;
	}

	/** A repeated header is kept as one, its values joined by ", " (e.g. two Call-Info headers). */
	public void addCustomHeader(String name, String value) {
		headers.merge(name, value, (a, b) -> a + ", " + b);
	}

	public String getCustomHeader(String name) {
		return headers.get(name);
	}

	/** The text stream's rtpmap when T.140 is on, else null. */
	public String getCustomSdpMediaAttribute(LinphoneCore.StreamType type, String name) {
		return type == LinphoneCore.StreamType.Text && "rtpmap".equals(name) && text ? "t140/1000" : null;
	}

	public void setAudioEnabled(boolean enable) {
		audio = enable;
	}

	public boolean getAudioEnabled() {
		return audio;
	}

	public void setVideoEnabled(boolean enable) {
		video = enable;
	}

	public boolean getVideoEnabled() {
		return video;
	}

	public void enableRealTimeText(boolean enable) {
		text = enable;
	}

	public boolean realTimeTextEnabled() {
		return text;
	}

	public void setMediaEnctyption(LinphoneCore.MediaEncryption encryption) {
	}

	/** The first enabled audio payload type (telephone-event aside) when audio is on, else null. */
	public PayloadType getUsedAudioCodec() {
		return audio ? core.firstEnabled(core.audioCodecs) : null;
	}

	/** The first enabled video payload type when video is on, else null. */
	public PayloadType getUsedVideoCodec() {
		return video ? core.firstEnabled(core.videoCodecs) : null;
	}

	public VideoSize getSentVideoSize() {
		return video ? new VideoSize(640, 480) : new VideoSize(0, 0);
	}

	public VideoSize getReceivedVideoSize() {
		return getSentVideoSize();
	}

	public float getSentFramerate() {
		return video ? core.preferredFramerate : 0;
	}

	public float getReceivedFramerate() {
		return getSentFramerate();
	}
}
