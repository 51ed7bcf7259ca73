/* Stand-in for the Linphone engine: the core. It plays calls, registrations and text with FarEnd instead of a
 * network, and keeps only the settings that something reads. Events are queued and reach the listener from
 * iterate(), on the thread that calls it; what a listener call queues arrives at the next iterate(). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

import org.linphone.mediastream.Factory;

public class LinphoneCore {
	public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }
	public enum MediaEncryption { None, SRTP }
	public enum StreamType { Text }
	public enum GlobalState {}
	public enum EcCalibratorStatus {}
	public enum RemoteProvisioningState {}
	public enum AuthMethod {}
	public enum LogCollectionUploadState {}

	/** Local SIP ports; 0 leaves a transport off. */
	public static class Transports {
		public int udp;
		public int tcp;
	}

	final LinphoneCoreListener listener;
	private final List<Runnable> events = new ArrayList<>();
	final PayloadType[] audioCodecs = {
		new PayloadType("opus", 48000, 96, null), new PayloadType("G722", 8000, 9, null),
		new PayloadType("PCMU", 8000, 0, null), new PayloadType("PCMA", 8000, 8, null),
		new PayloadType("telephone-event", 8000, 101, null)};
	final PayloadType[] videoCodecs = {
		new PayloadType("H264", 90000, 102, "profile-level-id=42801F;packetization-mode=1"),
		new PayloadType("VP8", 90000, 103, null), new PayloadType("H263", 90000, 34, null)};
	private final Factory msFactory = new Factory();
	private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
	private LinphoneProxyConfig defaultProxy;
	private LinphoneNatPolicy natPolicy;
	/** The one call, from its creation until CallReleased reaches the listener. */
	volatile LinphoneCall call;

	// Kept settings
	int videoDevice;
	float preferredFramerate;
	VideoSize preferredVideoSize;
	boolean networkReachable, micMuted;
	String stunServer;

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
		FarEnd.core = this;
	}

	/** Delivers the events queued so far to the listener, on the calling thread. */
	public void iterate() {
		List<Runnable> now;
		synchronized (events) {
			now = new ArrayList<>(events);
			events.clear();
		}
		for (Runnable event : now) {
			event.run();
		}
	}

	void post(Runnable event) {
		synchronized (events) {
			events.add(event);
		}
	}

	/** Queues a call state; the call takes it when the listener hears it. */
	void post(final LinphoneCall c, final LinphoneCall.State state, final String message) {
		post(() -> {
			c.state = state;
			if (state == LinphoneCall.State.CallReleased && call == c) {
				call = null;
			}
			listener.callState(this, c, state, message);
		});
	}

	/** Queues the end of a call (CallEnd or Error) and its release, once per call. */
	synchronized void end(LinphoneCall c, LinphoneCall.State state, String message, Reason reason) {
		if (c == null || c.ended) {
			return;
		}
		c.ended = true;
		post(() -> c.reason = reason);
		post(c, state, message);
		post(c, LinphoneCall.State.CallReleased, "Call released");
	}

	/** Queues Connected, with the media both sides have on; StreamsRunning follows at the next iterate(). */
	synchronized void connect(LinphoneCall c, LinphoneCallParams local, LinphoneCallParams remote) {
		if (c == null || c.ended) {
			return;
		}
		post(() -> {
			c.remote = remote;
			c.current = local.agreed(remote);
		});
		post(c, LinphoneCall.State.Connected, "Connected");
		post(() -> post(c, LinphoneCall.State.StreamsRunning, "Streams running"));
	}

	PayloadType firstEnabled(PayloadType[] types) {
		for (PayloadType pt : types) {
			if (pt.enabled && !pt.mime.equals("telephone-event")) {
				return pt;
			}
		}
		return null;
	}

	public void destroy() {
		synchronized (events) {
			events.clear();
		}
		if (FarEnd.core == this) {
			FarEnd.core = null;
		}
	}

	public Factory getMSFactory() {
		return msFactory;
	}

	// Codecs

	public PayloadType[] getAudioCodecs() {
		return audioCodecs;
	}

	public PayloadType[] getVideoCodecs() {
		return videoCodecs;
	}

	public int getPayloadTypeNumber(PayloadType pt) {
		return pt.number;
	}

	public boolean isPayloadTypeEnabled(PayloadType pt) {
		return pt.enabled;
	}

	public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		pt.enabled = enable;
	}

	// Registration

	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
		return new LinphoneProxyConfig(this, proxy, enableRegister);
	}

	public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		proxies.add(cfg);
		updateRegistration(cfg);
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	/** Registers again every account whose register flag is on. */
	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : new ArrayList<>(proxies)) {
			if (cfg.register) {
				updateRegistration(cfg);
			}
		}
	}

	/** At the next iterate(): with register on, RegistrationProgress then RegistrationOk (or RegistrationFailed
	 * when FarEnd refuses); with register off, RegistrationCleared if it was registered. */
	void updateRegistration(final LinphoneProxyConfig cfg) {
		synchronized (cfg) {
			if (cfg.pending) {
				return;
			}
			cfg.pending = true;
		}
		post(() -> {
			cfg.pending = false;
			if (cfg.register) {
				registration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
				cfg.error = FarEnd.refusal;
				if (cfg.error == null) {
					registration(cfg, RegistrationState.RegistrationOk, "Registration successful");
				} else {
					registration(cfg, RegistrationState.RegistrationFailed, "Registration failed: " + cfg.error);
				}
			} else if (cfg.state == RegistrationState.RegistrationOk || cfg.state == RegistrationState.RegistrationProgress) {
				registration(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
			}
		});
	}

	private void registration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		listener.registrationState(this, cfg, state, message);
	}

	// Calls

	/** sip: is added when missing, and @ with the default account's proxy host to a bare number. */
	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		String uri = url.trim();
		if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
			uri = "sip:" + uri;
		}
		if (!uri.contains("@") && defaultProxy != null && defaultProxy.proxy != null) {
			uri += "@" + defaultProxy.proxy.replaceFirst("^sips?:", "");
		}
		return new LinphoneAddress(null, uri);
	}

	public LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams(this, false, false, false);
	}

	/** Returns the call at once; OutgoingProgress and OutgoingRinging follow, then what FarEnd does. */
	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		call = new LinphoneCall(CallDirection.Outgoing, to, params.copy(), new LinphoneCallParams(this, false, false, false));
		call.state = LinphoneCall.State.OutgoingInit;
		FarEnd.calledAddress = to.asStringUriOnly();
		FarEnd.callParams = params.copy();
		post(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
		post(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
		return call;
	}

	public void acceptCallWithParams(LinphoneCall c, LinphoneCallParams params) throws LinphoneCoreException {
		FarEnd.answerParams = params.copy();
		connect(c, params, c.remote);
	}

	public void declineCall(LinphoneCall c, Reason reason) {
		end(c, LinphoneCall.State.CallEnd, "Declined", reason);
	}

	public void terminateAllCalls() {
		end(call, LinphoneCall.State.CallEnd, "Call terminated", null);
	}

	public LinphoneCall getCurrentCall() {
		return call;
	}

	/** Kept; null params keep the call's own. */
	public void updateCall(LinphoneCall c, LinphoneCallParams params) {
		if (c != null && params != null) {
			c.current = params.copy();
		}
	}

	/** The digit reaches FarEnd. */
	public void sendDtmf(char digit) {
		FarEnd.dtmf.append(digit);
	}

	// Settings: kept where something reads them, else taken and dropped

	public void setCpuCount(int count) {
	}

	/** The network coming back (false, then true) registers the accounts again. */
	public void setNetworkReachable(boolean reachable) {
		boolean back = reachable && !networkReachable;
		networkReachable = reachable;
		if (back) {
			refreshRegisters();
		}
	}

	public void enableVideo(boolean capture, boolean display) {
	}

	public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
	}

	public void setMaxCalls(int max) {
	}

	public void setMtu(int mtu) {
	}

	public void enableAdaptiveRateControl(boolean enable) {
	}

	public void enableIpv6(boolean enable) {
	}

	public void setUseRfc2833ForDtmfs(boolean use) {
	}

	public void setPreferredFramerate(float fps) {
		preferredFramerate = fps;
	}

	public void setPreferredVideoSize(VideoSize size) {
		preferredVideoSize = size;
	}

	public VideoSize getPreferredVideoSize() {
		return preferredVideoSize;
	}

	public void enableDnsSrv(boolean enable) {
	}

	public void setVideoDevice(int id) {
		videoDevice = id;
	}

	public int getVideoDevice() {
		return videoDevice;
	}

	public void setUserAgent(String name, String version) {
	}

	public void setStunServer(String server) {
		stunServer = server;
	}

	public String getStunServer() {
		return stunServer;
	}

	/** Null until setNatPolicy. */
	public LinphoneNatPolicy getNatPolicy() {
		return natPolicy;
	}

	public LinphoneNatPolicy createNatPolicy() {
		return new LinphoneNatPolicy();
	}

	public void setNatPolicy(LinphoneNatPolicy policy) {
		natPolicy = policy;
	}

	public void setStaticPicture(String path) {
	}

	public void setMediaEncryption(MediaEncryption encryption) {
	}

	public void setMediaEncryptionMandatory(boolean mandatory) {
	}

	public void setAudioPortRange(int min, int max) {
	}

	public void setVideoPortRange(int min, int max) {
	}

	public void setTextPortRange(int min, int max) {
	}

	public void setSignalingTransportPorts(Transports transports) {
	}

	public void setUploadBandwidth(int kbits) {
	}

	public void setDownloadBandwidth(int kbits) {
	}

	public void enableEchoCancellation(boolean enable) {
	}

	public void setVideoWindow(Object window) {
	}

	public void setPreviewWindow(Object window) {
	}

	public void setDeviceRotation(int rotation) {
	}

	public void muteMic(boolean mute) {
		micMuted = mute;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public void enableSpeaker(boolean enable) {
	}
}
