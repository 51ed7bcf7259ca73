/*
 * Wraps one Linphone core for an Android app. init creates the core with the coreListener below
 * and keeps a filtered set of video and audio payload types. Later setters adjust credentials,
 * route, transport, STUN, bandwidth, encryption and codec choices, and register and call then use
 * them. Per-call state lives in fields such as call, the text flags and the video surfaces:
 * call(), answer and the IncomingReceived callback fill them, and callEnded clears them. Core
 * events arrive through the anonymous listener, which turns call and registration states into
 * status codes passed to the app-wide Core singleton. Text goes out character by character when
 * is4103Negotiated holds, or as whole chat messages otherwise, and stop tears the core down so a
 * later init can rebuild it.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import se.dalnetro.mymmxtc.R;

public class LinphoneManager {
	private LinphoneCoreFactory lcFactory = null;
	private LinphoneCore mLc = null;
	/**
	 * Proxy configuration created by register. stopSipRegister and a change of SIP address in
	 * setSipCredentials set it back to null, so the next register builds a new one.
	 */
	private LinphoneProxyConfig proxyCfg = null;
	/**
	 * The current call. call() sets it from the invite result and the IncomingReceived callback
	 * sets it through setCall; callEnded clears it. Most in-call methods do nothing, or return
	 * false, while it is null.
	 */
	private LinphoneCall call = null;
	private AndroidVideoWindowImpl androidVideoImpl = null;
	/**
	 * Render and capture surfaces from setVideoWindow and setVideoPreviewWindow. They go to the
	 * core only while the call's streams are running, and IncomingReceived and callEnded reset
	 * them to null.
	 */
	private AndroidVideoWindowImpl callVideoSurface = null;
	private SurfaceView callCaptureSurface = null;
	/**
	 * Processor count read once in init. It sets the core's CPU count, decides whether the H264
	 * receive level is lowered and picks the preferred video size in setBitrates.
	 */
	private int availableCores = 0;
	/**
	 * Route from setRoute, where empty means none; register then falls back to the credentials
	 * route.
	 */
	private String configuredRoute = "";
	private String userAgent = "";
	/**
	 * Chooses which of the two bitrates setBitrates applies and is read only there, so it must be
	 * set before setBitrates is called.
	 */
	private boolean usingWifi = false;
	/**
	 * Global audio switch from setUseAudio or the settings. Audio is offered or accepted only when
	 * both this flag and useAudioInCall are true.
	 */
	private boolean useAudio = false;
	/**
	 * Filled once in init with the core's payload types whose MIME names pass the filters.
	 * setVideoCodecs and setAudioCodecs only enable or disable entries from these lists, and stop
	 * clears them.
	 */
	private List<PayloadType> supportedVideoCodecs = new ArrayList<>();
	private List<PayloadType> supportedAudioCodecs = new ArrayList<>();
	/**
	 * Set by setTextCodecs when the list holds T140. It gates real-time text on outgoing calls, in
	 * is4103Negotiated and in the Connected handling.
	 */
	private boolean textCodec4103Enabled = false;
	private Context context;
	/**
	 * True while the call uses whole-message text. It is set from the remote P-MMX-Text-Offer or
	 * P-Safe-Text header and then masked at Connected by the app-wide safe-text setting.
	 */
	private boolean callUsingSafeText = false;
	/**
	 * Whether the current call sends text character by character. It is recomputed at
	 * IncomingReceived, in answer and at Connected.
	 */
	private boolean callUsing4103 = false;
	private boolean useAudioInCall = true;
	private boolean useVideoInCall = true;
	/**
	 * Set from the remote offer's real-time-text flag at IncomingReceived and cleared by
	 * callEnded, so the true default lasts only until callEnded first runs.
	 */
	private boolean useTextInCall = true;
	private int currentVideoDevice = 1;                                             // The device that was configured with setCameraDevice
	private String stunServer = null;                                               // The StunServer as configured by app
	private boolean useStun = false;                                                // Flag to indicate if STUN should be used as configured by app
	private String sipCredentialsSipAddress;
	private String sipCredentialsDomain;
	private String sipCredentialsRoute;
	private boolean logout = false;
	private boolean callIsIncoming = false;                                         // Set to true if current call is incoming call
	/**
	 * Bumped by sendSafeText for each message and reset to 0 by callEnded.
	 */
	private int safeTextSequenceNumber = 0;
	private int lastSipRegistrationCode = 0;                                        // The code of the last SIP REGISTER response
	private long lastReceivedSipResponse = 0;                                       // Time we got last SIP Response
	private LinphoneCall.State previousCallState = null;                            // Keep track on previous call state
	private int mediaEncryptionPolicy = 0;                                          // The encryption policy that was configured with setEncryptionPolicy
	private boolean receivedIsComposingReceived = false;                            // Received Linphone.isComposingReceived without beeing on the phone
	
	public LinphoneManager(Context context) {
		// init needs the context for the files directory and the raw config resource, so the
		// context is stored before init runs.
		this.context = context;
		init();
	}

	/**
	 * Initialize Linphone
	 */
	public void init() {
		// The whole setup runs only while lcFactory is null, so later init calls do nothing until
		// stop resets it. A LinphoneCoreException anywhere in the setup is logged and the
		// remaining steps are skipped.
		try {
			if (lcFactory == null) {
				String basePath = context.getFilesDir().getAbsolutePath();
				Log.d("myMMXtc", "################# basePath=" + basePath);
				try {
					// A failed copy is only logged, and the core is still created with the same
					// config path.
					LinphoneUtils.copyFromPackage(context, R.raw.linphonerc, new File(basePath + "/.linphonerc").getName());
					Log.d("myMMXtc", "################# linphonerc copied");
				} catch (IOException e) {
					Log.d("myMMXtc", "############# Caught exception copy linphonerc", e);
				}
				lcFactory = LinphoneCoreFactory.instance();
				lcFactory.setDebugMode(true, "myMMXtc");
				// Must come before every mLc call below, including configH264HardwareAccel, which
				// reads mLc.getMSFactory().
				mLc = lcFactory.createLinphoneCore(coreListener, basePath + "/.linphonerc", basePath + "/.linphonerc_factory", null, context);
				configH264HardwareAccel();
				availableCores = Runtime.getRuntime().availableProcessors();
				Log.w("myMMXtc", "MediaStreamer : " + availableCores + " cores detected and configured");
				mLc.setCpuCount(availableCores);
				mLc.setNetworkReachable(true);
				mLc.enableVideo(true, true);
				mLc.setVideoPolicy(true, true);
				// Only one call at a time, which matches the single call field that the rest of
				// the class tracks.
				mLc.setMaxCalls(1);
				mLc.setMtu(1300);
				mLc.enableAdaptiveRateControl(true);
				mLc.enableIpv6(false);
				mLc.setUseRfc2833ForDtmfs(true);
				mLc.setPreferredFramerate(30); 

				//Added to support service discovery
				mLc.enableDnsSrv(true);

				Log.d("myMMXtc", "################ AcousticEchoCanceler.isAvailable()=" + AcousticEchoCanceler.isAvailable());

				// Entries are kept by a substring test on the lower-cased MIME name, so every
				// entry containing h264, vp8 or h263 passes, repeated names included. The
				// temporary lists are appended to the fields only after both loops.
				List<PayloadType> tmpVideoCodecs = new ArrayList<>();
				List<PayloadType> tmpAudioCodecs = new ArrayList<>();

				// Add defined video codecs
				for (PayloadType type : mLc.getVideoCodecs()) {
					if (type.getMime().toLowerCase().contains("h264") || type.getMime().toLowerCase().contains("vp8") || type.getMime().toLowerCase().contains("h263")) {
						tmpVideoCodecs.add(type);
						Log.d("myMMXtc", "################ Supporting codec " + type.getMime() + " nr=" + mLc.getPayloadTypeNumber(type) + ", recvFmtp=" + type.getRecvFmtp() + ", sendFmtp=" + type.getSendFmtp() + ", enabled " + mLc.isPayloadTypeEnabled(type));
					}
				}

				// Add defined audio codecs
				for (PayloadType type : mLc.getAudioCodecs()) {
					// The audio filter works the same way. telephone-event is kept, so
					// setAudioCodecs can switch it on or off like any codec.
					if (type.getMime().toLowerCase().contains("opus") || type.getMime().toLowerCase().contains("g722") || type.getMime().toLowerCase().contains("pcmu") || type.getMime().toLowerCase().contains("pcma") || type.getMime().toLowerCase().contains("telephone-event")) {
						tmpAudioCodecs.add(type);
						Log.d("myMMXtc", "################ Supporting codec " + type.getMime() + " nr=" + mLc.getPayloadTypeNumber(type) + ", recvFmtp=" + type.getRecvFmtp() + ", sendFmtp=" + type.getSendFmtp() + ", enabled " + mLc.isPayloadTypeEnabled(type));
					}
				}
				supportedVideoCodecs.addAll(tmpVideoCodecs);
				supportedAudioCodecs.addAll(tmpAudioCodecs);

				Log.i("myMMXtc", "Device info: \n manufacturer " + Build.MANUFACTURER + " \n model " + Build.MODEL + " \n version " + Build.VERSION.SDK_INT + " \n versionRelease " + Build.VERSION.RELEASE);

				// On four cores or fewer, H264 payloads whose receive fmtp holds 42801F get 428015
				// instead. Read through parseH264ProfileFromFmtp, that lowers the last byte from
				// 0x1F = 31 to 0x15 = 21.
				if (availableCores <= 4 ) {
					for (PayloadType pt : supportedVideoCodecs) {
						Log.d("myMMXtc", "Checking codec " + pt.getMime() + " with recvFmtp " + pt.getRecvFmtp() + ", enabled=" + mLc.isPayloadTypeEnabled(pt));
						// Unlike the filter above, this check needs the exact, case-sensitive MIME
						// name H264.
						if (pt.getMime().equals("H264") && pt.getRecvFmtp().contains("42801F")) {
							// Lower the profile level, keeping the current packetization mode
							if (pt.getRecvFmtp().contains("packetization-mode=1")) {
								pt.setRecvFmtp("profile-level-id=428015;packetization-mode=1");
							} else {
								pt.setRecvFmtp("profile-level-id=428015;packetization-mode=0");
							}
							Log.d("myMMXtc", "Changed recvFmtp for payload " + pt.getMime() + " to " + pt.getRecvFmtp() + " due to availableCores=" + availableCores);
						}
					}
				}
				// This must run after the core exists, since it sets the core's video device.
				setFrontCamAsDefault();
			}
		} catch (LinphoneCoreException e) {
			Log.e("myMMXtc", "Caught LinphoneCoreException", e);
		}
	}

	/**
	 * Toggles mediastreamer filters by name through the core's factory, so mLc must be set. On
	 * every SDK level the MediaCodec H264 filters end up disabled and the OpenH264 ones enabled.
	 */
	public void configH264HardwareAccel() {
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.i("myMMXtc"," Openh264 disabled, using MediaCodec instead");
			mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Dec", false);
			mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Enc", false);
			mLc.getMSFactory().enableFilterFromName("MSOpenH264Dec", true);
			mLc.getMSFactory().enableFilterFromName("MSOpenH264Enc", true);
		} else {
			Log.i("myMMXtc"," Openh264 enabled");
			mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Dec", false);
			mLc.getMSFactory().enableFilterFromName("MSMediaCodecH264Enc", false);
			mLc.getMSFactory().enableFilterFromName("MSOpenH264Dec", true);
			mLc.getMSFactory().enableFilterFromName("MSOpenH264Enc", true);
		}
	}

	/**
	 * Forwards to the core's iterate, which processes pending work and fires the listener
	 * callbacks. It does nothing once stop has cleared mLc.
	 */
	public void iterateCore() {
		if (mLc != null) {
			mLc.iterate();
		}
	}

	/**
	 * The last front-facing camera in the retrieved list wins, or id 0 when no camera faces front;
	 * that id becomes the core's video device.
	 */
	private void setFrontCamAsDefault() {
		AndroidCameraConfiguration.AndroidCamera[] devices = AndroidCameraConfiguration.retrieveCameras();
		int frontCamId = 0;
		for (AndroidCameraConfiguration.AndroidCamera androidCamera : devices) {
			if (androidCamera.frontFacing) {
				frontCamId = androidCamera.id;
			}
		}
		mLc.setVideoDevice(frontCamId);
	}

	/**
	 * The edit, enableRegister(false), done sequence applies the change to the default proxy.
	 * proxyCfg is dropped even when the core has no default proxy, so the next register creates a
	 * fresh one.
	 */
	public void stopSipRegister() {
		if (mLc != null) {
			LinphoneProxyConfig proxy = mLc.getDefaultProxyConfig();
			if (proxy != null) {
				proxy.edit();
				proxy.enableRegister(false);
				proxy.done();
			}
			proxyCfg = null;
		}
	}

	/**
	 * Order matters: hangup and stopSipRegister both use mLc, so they run before the core is
	 * destroyed. Clearing lcFactory lets a later init build a new core.
	 */
	public void stop() {
		hangup();
		Core.getInstance().close();
		stopSipRegister();
		if (mLc != null) {
			mLc.destroy();
			mLc = null;
			lcFactory = null;
			// The next init() fills the codec lists from the new core.
			supportedVideoCodecs.clear();
			supportedAudioCodecs.clear();
		}
	}

	/**
	 * Get settings that can be configured
	 */
	private void configureFromSettings() {
		// Runs on every RegistrationOk, reapplying the media port range and the audio flag from
		// the app settings.
		Settings s = Core.getInstance().getSettings();
		setMediaPortRange(s.getMediaPortIntervalMin(), s.getMediaPortIntervalMax());
		setUseAudio(s.isUseAudio());
	}

	/**
	 * Set the sip credentials
	 * 
	 * @param domain The domain part of the record represented by the aor
	 * @param route The route part of the aor
	 * @param sipUri The aor to register
	 */
	public void setSipCredentials(String domain, String route, String sipUri) {
		// Unregistering happens only when a proxy exists and the new AOR differs from the stored
		// one. With the same AOR the existing proxy is kept, and register still refreshes its
		// route from the stored fields.
		if (proxyCfg != null && sipCredentialsSipAddress != null && !sipUri.equals(sipCredentialsSipAddress)) {
			// Will result in the REGISTER to be sent with expire 0, which we want to do before we reconfigure to use another aor
			Log.d("myMMXtc", "Updating sip credentials");
			proxyCfg.edit();
			proxyCfg.enableRegister(false);
			proxyCfg.done();
			proxyCfg = null;
		}
		sipCredentialsDomain = domain;
		sipCredentialsRoute = route;
		sipCredentialsSipAddress = sipUri;
	}

	public void setUserAgent(String ua) {
		// The core receives the given name with an empty version string.
		String ver = ""; 
		userAgent = ua;
		mLc.setUserAgent(ua, ver);
	}
        
        public void setUsingWifi(boolean wifi) {
            usingWifi = wifi;
        }
         
	/**
	 * The server is stored even when no core exists, but it reaches the core only if mLc is set at
	 * the time of this call.
	 */
	public void setStunServer(String server) {
		Log.d("myMMXtc", "setStunServer " + server);
		stunServer = server;
		if (mLc != null) {
			mLc.setStunServer(server);
			Log.d("myMMXtc", "getStunServer=" + mLc.getStunServer());
		}
	}

	/**
	 * Returns the core's current NAT policy, or one newly created by the core when it has none.
	 */
	private LinphoneNatPolicy getNatPolicy() {
		LinphoneNatPolicy natPolicy = mLc.getNatPolicy();
		if (natPolicy == null) {
			natPolicy = mLc.createNatPolicy();
		}
		return natPolicy;
	}

	/**
	 * Sets STUN on or off with ICE always off, then flips network reachability off and back on, so
	 * the core goes through an unreachable-then-reachable transition after the change.
	 */
	public void setUseStun(boolean useS) {
		Log.d("myMMXtc", "setUseStun " + useS);
		useStun = useS;
		if (mLc != null) {
			LinphoneNatPolicy natPolicy = getNatPolicy();
			natPolicy.enableStun(useS);
			natPolicy.enableIce(false);
			mLc.setNetworkReachable(false);
			mLc.setNetworkReachable(true);
		}
	}
        
        public void setStaticPicture(String imagePath) {
            if (mLc != null) {
                mLc.setStaticPicture(imagePath);
            }
        }
	/**
	 * Save encryption policy, will be used next call and answer
	 * @param mep the encryption policy
	 */
	public void setEncryptionPolicy(int mep) {
		// Read by applyEncryptionPolicy on each call and answer: 0 means no encryption, 1 means
		// mandatory SRTP, and any other value means SRTP preferred but optional.
		mediaEncryptionPolicy = mep;
	}

	/**
	 * Apply encryption policy, valid for next call and next answer
	 *
	 * @param callParams configuration to set SRTP on
	 */
	private LinphoneCallParams applyEncryptionPolicy(LinphoneCallParams callParams, LinphoneCallParams remoteParams, boolean answer) {
		// Changes the core-wide encryption type and mandatory flag as well as the given params, so
		// the latest call or answer decides the core state for later ones. Example: policy 1 gives
		// SRTP params with encryption mandatory, and policy 5 falls to default, giving SRTP params
		// without mandatory encryption.
		switch (mediaEncryptionPolicy) {
		case 0:
			/* Core uses SRTP, but the call params ask for no media encryption
			 * and encryption is not mandatory.
			 * */
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Unencrypted");
			mLc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
			callParams.setMediaEnctyption(LinphoneCore.MediaEncryption.None);
			mLc.setMediaEncryptionMandatory(false);
			break;

		case 1:
			/* Core and call params use SRTP and encryption is mandatory.
			 * */
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Encrypted");
			mLc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
			callParams.setMediaEnctyption(LinphoneCore.MediaEncryption.SRTP);
			mLc.setMediaEncryptionMandatory(true);
			break;

		default:
			/* Core and call params use SRTP, but encryption is not mandatory.
			 * */
			Log.d("myMMXtc", "applyEncryptionPolicy policy=" + mediaEncryptionPolicy + " Preferred encryption");
			mLc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
			callParams.setMediaEnctyption(LinphoneCore.MediaEncryption.SRTP);
			mLc.setMediaEncryptionMandatory(false);
			break;
		}
		return callParams;
	}

	public void setMediaPortRange(int min, int max) {
		Log.d("myMMXtc", "setMediaPortRange minPort=" + min + " maxPort=" + max);
		// Use static port ranges, the given range is only logged
		mLc.setVideoPortRange(8000, 8099);
		mLc.setAudioPortRange(8100, 8199);
		mLc.setTextPortRange(8200, 8299);
	}

	/**
	 * Set the route
	 * 
	 * @param route The route to use
	 */
	public void setRoute(String route) {
		// The route is stored first, so register can use it even when no default proxy exists yet.
		// A null or empty route is stored as empty and clears the proxy route.
		try {
			if (route != null && !route.isEmpty()) {
				configuredRoute = route;
				if (mLc != null) {
					if (mLc.getDefaultProxyConfig() != null) {
						mLc.getDefaultProxyConfig().setRoute(route);
					}
				}
			} else {
				configuredRoute = "";
				if (mLc != null) {
					if (mLc.getDefaultProxyConfig() != null) {
						mLc.getDefaultProxyConfig().setRoute("");
					}
				}
			}
		} catch (LinphoneCoreException e) {
			Log.w("myMMXtc", "Caught exception setting route to " + route + " failed:", e);
		}
	}

	/**
	 * Set the SIP protocol to use
	 * @param np The network protocol to use
	 */
	public void setProtocol(Core.NetworkProtocol np) {
		// Only one transport is opened: the chosen one gets a random port and the other gets 0.
		// Math.random() is in [0,1), so the product cast to int is 0 to 64510 and the port is 1024
		// to 65534. Any protocol other than Udp selects TCP.
		LinphoneCore.Transports transports = new LinphoneCore.Transports();
		switch (np) {
		case Udp: 
			transports.udp = (int) (Math.random() * 64511) + 1024;
			transports.tcp = 0;
			break;
		default:
			transports.udp = 0;
			transports.tcp = (int) (Math.random() * 64511) + 1024;
			break;
		}
		mLc.setSignalingTransportPorts(transports);
	}

    public void setBitrates(int wifiBr, int cellBr) {
    		// Bitrates
            final VideoSize vsize = new VideoSize(320, 240);
            // Example on Wi-Fi with wifiBr 0: upload is 1, download is 2000 and wifiBr becomes
            // 2000. With 8 cores that exceeds 1500 and gives 1280x720, exactly 4 cores give
            // 640x480, and 2 cores keep the 320x240 default.
            if (usingWifi) {
                if (wifiBr > 0) {
                    mLc.setUploadBandwidth(wifiBr);
                    mLc.setDownloadBandwidth(wifiBr);
                } else {
                    mLc.setUploadBandwidth(1);
                    wifiBr = 2000;
                    mLc.setDownloadBandwidth(wifiBr);
                }
                if (wifiBr > 1500 && availableCores > 4) {
                    vsize.width = 1280;
                    vsize.height = 720;
                } else if (availableCores >= 4) {
                    vsize.width = 640;
                    vsize.height = 480;
                }
            } else {
                // The cellular path mirrors Wi-Fi, except that a non-positive cellBr sets upload
                // to 0 instead of 1; download still falls back to 2000.
                if (cellBr > 0) {
                    mLc.setUploadBandwidth(cellBr);
                    mLc.setDownloadBandwidth(cellBr);
                } else {
                    mLc.setUploadBandwidth(0);
                    cellBr = 2000;
                    mLc.setDownloadBandwidth(cellBr);
                }
                if (cellBr > 1500 && availableCores > 4) {
                    vsize.width = 1280;
                    vsize.height = 720;
                } else if (availableCores >= 4) {
                    vsize.width = 640;
                    vsize.height = 480;
                }
            }
            mLc.setPreferredVideoSize(vsize);
            Log.d("myMMXtc", "############### setPreferredVideoSize=" + vsize + ", usingWifi=" + usingWifi + ", bitrate=" + ((usingWifi) ? wifiBr : cellBr));
	}
	/**
	 * Set so we use audio or not
	 * 
	 * @param useAudioIn True to use audio, false otherwise
	 */
	public void setUseAudio(boolean useAudioIn) {
		useAudio = useAudioIn;
	}

	/**
	 * Set the video codecs
	 * 
	 * @param codecs The names of the codecs to use
	 */
	public void setVideoCodecs(List<String> codecs) {
		// When video is off for calls, or init found no video codecs, payload states are left as
		// they are. Otherwise every supported codec that no requested name matches is disabled.
		if (!useVideoInCall || supportedVideoCodecs.size() == 0) {
			return;
		}
		List<PayloadType> videoCodecs = new ArrayList<>();
		Log.d("myMMXtc", "setVideoCodecs size=" + codecs.size());
		for (PayloadType pt : supportedVideoCodecs) {
			if (pt == null) {
				continue;
			}
			boolean enable = false;
			Log.d("myMMXtc", pt.getMime() + "@" + mLc.getPayloadTypeNumber(pt));
			for (String codec : codecs) {
				// Matching is a prefix test with both sides lower-cased, so a request of
				// h264/90000 enables every H264 entry.
				if (codec.toLowerCase().startsWith(pt.getMime().toLowerCase())) {
					enable = true;
					break;
				}
			}
			try {
				Log.d("myMMXtc", "enablePayloadType " + pt.getMime() + "@" + mLc.getPayloadTypeNumber(pt) + " " + enable);
				mLc.enablePayloadType(pt, enable);
				videoCodecs.add(pt);
			} catch (LinphoneCoreException e) {
				Log.w("myMMXtc", "setVideoCodecs: Caught exception setting payload enabled state", e);
			}
		}
		PayloadType[] videoPayloadTypes = new PayloadType[videoCodecs.size()];
		int i = 0;
		for (PayloadType pt : videoCodecs) {
			videoPayloadTypes[i] = pt;
			i++;
		}
	}

	public void setAudioCodecs(List<String> codecs) {
		// As with video, this returns early without touching payload states when audio is off for
		// calls or the list is empty.
		if (!useAudioInCall || supportedAudioCodecs.size() == 0) {
			return;
		}
		List<PayloadType> audioCodecs = new ArrayList<>();
		Log.d("myMMXtc", "setAudioCodecs size=" + codecs.size());
		for (PayloadType pt : supportedAudioCodecs) {
			if (pt == null) {
				continue;
			}
			boolean enable = false;
			Log.d("myMMXtc", pt.getMime() + "@" + mLc.getPayloadTypeNumber(pt));
			for (String codec : codecs) {
				Log.d("myMMXtc", "Comparing " + codec + " with " + pt.getMime().toLowerCase());
				// Only the MIME name is lower-cased here, not the requested name, so pcmu matches
				// PCMU but PCMU does not. A name starting with g7221 enables an L16 entry only
				// when the text after the first slash equals its rate, e.g. g7221/16000 against
				// rate 16000.
				if (codec.startsWith("g7221") && "L16".toLowerCase().equals(pt.getMime().toLowerCase())) {
					if (codec.contains("/") && codec.split("/")[1].equals("" + pt.getRate())) {
						enable = true;
						break;
					}
				} else if (codec.startsWith(pt.getMime().toLowerCase())) {
					enable = true;
					break;
				}
			}
			try {
				Log.d("myMMXtc", "enablePayloadType " + pt.getMime() + "@" + mLc.getPayloadTypeNumber(pt) + " " + enable);
				mLc.enablePayloadType(pt, enable);
				audioCodecs.add(pt);
			} catch (LinphoneCoreException e) {
				Log.w("myMMXtc", "setAudioCodecs: Caught exception setting payload enabled ", e);
			}
		}
		PayloadType[] audioPayloadTypes = new PayloadType[audioCodecs.size()];
		int i = 0;
		for (PayloadType pt : audioCodecs) {
			audioPayloadTypes[i] = pt;
			i++;
		}
	}

	public void setTextCodecs(List<String> codecs) {
		// Matching is exact and case-sensitive: T140 or t140 turns real-time text on, any other
		// list turns it off, and only a lowercase safetext registers SafeText with Core.
		if (codecs.contains("T140") || codecs.contains("t140")) {
			textCodec4103Enabled = true;
		} else {
			textCodec4103Enabled = false;
		}
		if (codecs.contains("safetext")) {
			Core.getInstance().addCodec("SafeText", 2);
		}
	}
    
        public boolean isTextCodec4103Enabled () {
            return textCodec4103Enabled;
        }
	/**
	 * Enabled video in call
	 * 
	 * @param video True to enabled, false otherwise
	 */
	public void setUseVideoInCall(boolean video) {
		Log.d("myMMXtc", "setUseVideoInCalll " + video);
		useVideoInCall = video;
	}
        
	/**
	 * Tells if we should enabled audio in next call
	 * 
	 * @param audio True to enabled, false otherwise
	 */
	public void setUseAudioInCall(boolean audio) {
		Log.d("myMMXtc", "setUseAudioInCall " + audio);
		useAudioInCall = audio;
	}

	/**
	 * Specify or not state of stun settings. Will apply next call
	 * @param useS enabled or not stun for next call
	 */
	public void setNatPolicy(boolean useS) {
		// Unlike setUseStun, this attaches the policy to the core and leaves reachability alone.
		// call() and the IncomingReceived handler run it with the app's STUN setting.
		LinphoneNatPolicy natPolicy = getNatPolicy(); 
		natPolicy.enableStun(useS);
		natPolicy.enableIce(false);
		mLc.setNatPolicy(natPolicy);
	}
	
	/**
	 * Register using configuration
	 * entered by user
	 */
	public void register(int expires) {
		// The proxy is built only on first use, with the configured route if non-empty and
		// otherwise the credentials route, so setSipCredentials must run first. Any exception,
		// including one from a missing default proxy, is only logged.
		try {
			Log.d("myMMXtc", "About to send register");
			if (proxyCfg == null) {
				Log.d("myMMXtc", "Create new proxyConfig sipCredentialsSipAddress=" + sipCredentialsSipAddress + ", sipCredentialsDomain=" + sipCredentialsDomain);
				proxyCfg = mLc.createProxyConfig(sipCredentialsSipAddress, sipCredentialsDomain, ((!configuredRoute.isEmpty()) ? configuredRoute : sipCredentialsRoute), true);
				mLc.addProxyConfig(proxyCfg);
				mLc.setDefaultProxyConfig(proxyCfg);
			}
			mLc.getDefaultProxyConfig().setExpires(expires);
			// The route applied here must be longer than 8 characters, stricter than the non-empty
			// test at creation. A configured route of sip:a is used when the proxy is created but
			// replaced here by the credentials route.
			mLc.getDefaultProxyConfig().setRoute((!configuredRoute.isEmpty() && configuredRoute.length() > 8) ? configuredRoute : sipCredentialsRoute);
			mLc.getDefaultProxyConfig().enablePublish(false);
			
			// Turn registration off first if it is already enabled
			if (mLc.getDefaultProxyConfig().registerEnabled()) {
				mLc.getDefaultProxyConfig().enableRegister(false);
			}
			mLc.getDefaultProxyConfig().enableRegister(true);
		} catch (Exception ex) {
			Log.d("myMMXtc", "Caught exception sending register:", ex);
		}
	}
	
	/**
	 * Asks the core to refresh its existing registrations and does nothing without a core.
	 */
	public void refreshRegisters() {
		if (mLc != null) {
			Log.d("myMMXtc", "############### refreshRegisters");
			mLc.refreshRegisters();
		}
	}

	/**
	 * Save the call for later use
	 * 
	 * @param call The call to save
	 */
	private void setCall(LinphoneCall call) {
		this.call = call;
	}

	/**
	 * Place a call to the specified URI
	 * 
	 * @param number The number to call
	 */
	public void call(String number) {
		// A media number of 0 adds no media-mail header.
		call(number, 0);
	}

	/**
	 * Place a call to the specified URI
	 *
	 * @param number The number to call
	 * @param mediaNumber The mediaNumber  to request instead of dialing
	 */
	public void call(String number, int mediaNumber) {
		if (mLc != null) {
			try {
				// Applies the app's current STUN setting to the core before the invite.
				setNatPolicy(Core.getInstance().getSettings().getUseStun());
				LinphoneAddress to = mLc.interpretUrl(number);
				LinphoneCallParams params = mLc.createCallParams(null);
				// Both headers are sent as 1 to offer safe text; the remote side's copies are read
				// at Connected and IncomingReceived.
				if (Core.getInstance().useSafeTextInCall()) {
					params.addCustomHeader("P-MMX-Text-Offer", "1");
					params.addCustomHeader("P-Safe-Text", "1");
				}
				Log.d("myMMXtc", "############# 4103 enabled " + textCodec4103Enabled);
				params.enableRealTimeText(textCodec4103Enabled);
				if (useVideoInCall) {
					params.setVideoEnabled(true);
				} else {
					params.setVideoEnabled(false);
				}
				// Audio needs both the global flag and the per-call flag, while video follows
				// useVideoInCall alone.
				if (useAudio && useAudioInCall) {
					params.setAudioEnabled(true);
				} else {
					params.setAudioEnabled(false);
				}
				params = applyEncryptionPolicy(params, null, false);
				// Supply our external IP so the remote side can route media to us
				if (Core.getInstance().getExternalIP() != null)
					params.addCustomHeader("Call-Info", "<sip:" + Core.getInstance().getExternalIP() + ">;purpose=trs-user-ip");
                                
				// When a positive media number is given, this second Call-Info header is added
				// alongside the external-IP one.
				if (mediaNumber > 0) {
                                    // Add the MediaNumber requested by the app
                                    params.addCustomHeader("Call-Info", "<sip:0.0.0.0>;mn=" + mediaNumber + ";purpose=mmx_media_mail");
				}
				// The invite result becomes the tracked call. A null result leaves call null, so
				// the in-call methods stay inert.
				call = mLc.inviteAddressWithParams(to, params);
				if (call == null) {
					Log.d("myMMXtc", "Could not place call to: " + number);
				}
			} catch (LinphoneCoreException e) {
				Log.e("myMMXtc", "Caught LinphoneCoreException during invite", e);
			}
		}
	}

	public void answer() {
		if (call != null) {
			try {
				// Starts from the call's current params, so their settings are kept unless
				// overwritten below. Real-time text is accepted only when T140 is enabled locally
				// and useTextInCall holds the remote offer's flag.
				LinphoneCallParams params = call.getCurrentParams();
				LinphoneCallParams remoteParams = call.getRemoteParams();
				if (callUsingSafeText) {
					params.addCustomHeader("P-MMX-Text-Offer", "1");
					params.addCustomHeader("P-Safe-Text", "1");
				}
				params.setVideoEnabled(useVideoInCall);
				params.setAudioEnabled(useAudio && useAudioInCall);
				callUsing4103 = textCodec4103Enabled && useTextInCall;
				params.enableRealTimeText(callUsing4103);
				// We need to supply our external IP (not 192.168.) if we should
				// be able to take media
				if (Core.getInstance().getExternalIP() != null)
					params.addCustomHeader("Call-Info", "<sip:" + Core.getInstance().getExternalIP() + ">;purpose=trs-user-ip");
				// Encryption is applied after every other param, and it also updates the core-wide
				// encryption settings.
				params = applyEncryptionPolicy(params, remoteParams, true);
				mLc.acceptCallWithParams(call, params);
			} catch (LinphoneCoreException e) {
				Log.e("myMMXtc", "LinphoneCoreException answering call", e);
			}
		}
	}

	public void decline() {
		// The call field stays set until the core reports CallReleased, whose handler runs
		// callEnded.
		if (call != null) {
			mLc.declineCall(call, Reason.Declined);
		}
	}

	public boolean callHasVideo() {
		// Uses the core's current call, not the call field. When no video codec is negotiated and
		// useVideoInCall is true, a codec in the remote params is enough to return true.
		if (mLc == null || mLc.getCurrentCall() == null) {
			return false;
		}
		PayloadType currentVideoCodec = mLc.getCurrentCall().getCurrentParams().getUsedVideoCodec();
        if (currentVideoCodec == null && useVideoInCall) {
            //No video codec in use yet, fall back to the remote parameters
			currentVideoCodec = mLc.getCurrentCall().getRemoteParams().getUsedVideoCodec();
		}
		Log.d("myMMXtc", "########### Call using video codec " + ((currentVideoCodec != null) ? currentVideoCodec.getMime() : "none"));
		return (currentVideoCodec != null);
	}
        
	public boolean callHasAudio() {
		// Same logic as callHasVideo, but on the call field and gated by useAudioInCall.
		if (call != null) {
			PayloadType currentAudioCodec = call.getCurrentParams().getUsedAudioCodec();
	        if (currentAudioCodec == null && useAudioInCall) {
	            //No audio codec in use yet, fall back to the remote parameters
				currentAudioCodec = call.getRemoteParams().getUsedAudioCodec();
			}
			Log.d("myMMXtc", "########### Call using audio codec " + ((currentAudioCodec != null) ? currentAudioCodec.getMime() : "none"));
			return (currentAudioCodec != null);
		}
		return false;
    }
	public boolean callHasText() {
		// True when the call uses safe text or the remote params carry a text rtpmap attribute.
		// The T140 setting is not checked here, unlike in is4103Negotiated.
		if (call != null) {
			String textString = call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text,"rtpmap");
			Log.d("myMMXtc", "########### Call has text rtpmap=" + textString);
			return (callUsingSafeText || textString != null);
		}
		return false;
	}

	public void setVideoWindow(AndroidVideoWindowImpl enc) {
		// The surface is always stored, but it reaches the core only if streams are already
		// running.
		callVideoSurface = enc;
		if (call != null && call.getState().equals(LinphoneCall.State.StreamsRunning)) {
			mLc.setVideoWindow(callVideoSurface);
		}
	}
        
	public void setVideoPreviewWindow(SurfaceView preview) {
		callCaptureSurface = preview;
		if (call != null && call.getState().equals(LinphoneCall.State.StreamsRunning)) {
			mLc.setPreviewWindow(callCaptureSurface);
		}
	}
        
	/**
	 * After the rotation is set on the core, an active call is updated with null params.
	 */
	public void setDeviceRotation(int rotation) {
		mLc.setDeviceRotation(rotation);
		if (call != null) {
			mLc.updateCall(call, null);
		}
	}

	public void muteMic(boolean isMicMuted) {
		if (mLc != null && call != null) {
			mLc.muteMic(isMicMuted);
		}
	}

	public void speakerOnOff(boolean isSpeakerOn) {
		if (mLc != null) {
			mLc.enableSpeaker(isSpeakerOn);
		}
	}

	public void muteCamera(boolean isCameraMuted) {
		if (call != null) {
			call.enableCamera(!isCameraMuted);
		}
	}

	public int getCameraDeviceId() {
		return currentVideoDevice;
	}

	/**
	 * Allows control of Linphone core video capture device
	 * @param id the device id to use
	 */
	public void setCameraDevice(int id) {
		// The id is stored and applied only when a core exists, and the core's current call is
		// then updated with null params.
		if(mLc != null) {
			currentVideoDevice = id;
			Log.d("myMMXtc", "############ setCameraDevice " + currentVideoDevice);
			mLc.setVideoDevice(currentVideoDevice);
			mLc.updateCall(mLc.getCurrentCall(), null);
		}
	}

	public void sendDtmf(char c) {
		if(mLc != null) {
			mLc.sendDtmf(c);
		}
	}

	public void setEchoCancellation(boolean enable) {
		Log.d("myMMXtc", "################# setEchoCancellation(" + enable + ")" );
		mLc.enableEchoCancellation(enable);
	}

	public boolean isCallUsingSafeText() {
		return callUsingSafeText;
	}

	public boolean isCallUsing4103() {
		return callUsing4103;
	}

	/**
	 * 
	 * @return True if 4103 is negotiated
	 */
	public boolean is4103Negotiated() {
		// Returns true only when the remote params have a text rtpmap attribute and T140 was
		// enabled through setTextCodecs.
		if(call != null) {
			String textString = call.getRemoteParams().getCustomSdpMediaAttribute(LinphoneCore.StreamType.Text,"rtpmap");
			if (textString != null && isTextCodec4103Enabled()) {
				return true;
			}
		}
		// Whenever 4103 is not negotiated, realtime text is switched off on the current call's
		// params, if there is a current call, as a side effect.
		if (mLc.getCurrentCall() != null && mLc.getCurrentCall().getCurrentParams().realTimeTextEnabled()) {
			mLc.getCurrentCall().getCurrentParams().enableRealTimeText(false);
		}
		return false;
	}

	/**
	 * This is to have the possibility to send text with foreighn characters
	 *
	 * @param s the String to sent
	 */
	public void sendText(String s) {
		// Each UTF-16 char is sent on its own through send4103, and the hex string built first is
		// used only for the log. For example, A gives the UTF-32BE bytes 00 00 00 41 and logs
		// 00000041. An empty string sends nothing.
		if(is4103Negotiated()) {
			for (int i = 0; i < s.length(); i++) {
				String hexStr = "" + s.charAt(i);
				try
                {
                    byte data[] = hexStr.getBytes("UTF-32BE");
                    int p;
                    hexStr = "";
                    for ( p = 0; p < data.length; ++p ) {
                        int b = data[p];
                        // The mask turns a signed byte into 0 to 255, e.g. -1 becomes 255 and
                        // prints as ff. One-digit results get a leading 0.
                        b &= 0xff; // unsign
                        String paddedHex = Integer.toHexString ( b );
                        if ( paddedHex.length() == 1 ) {
                            hexStr += "0";
                        }
                        hexStr += paddedHex;
                    }
					Log.d("myMMXtc", "sendText: " + hexStr);
					send4103(s.charAt(i));
                }
                catch(UnsupportedEncodingException e)
                {
                }
			}
		} else if (call != null) {
			// Without real-time text, the whole string goes as one chat message, and only while a
			// call exists.
			sendSafeText(s, -1);
		}
	}

	/**
	 * Creates and sends the message through the call's chat room, which requires call to be set.
	 * seqNr appears only in the log, while the per-call counter is bumped.
	 */
	private void sendSafeText(String s, int seqNr) {
		Log.d("myMMXtc", "sendSafeText: sequenceNumber=" + seqNr + ", text=" + s);
		LinphoneChatMessage msg = call.getChatRoom().createLinphoneChatMessage(s); 
		safeTextSequenceNumber++;
		call.getChatRoom().sendChatMessage(msg);
	}
	
	/**
	 * Each character goes out through putChar on a fresh empty message from the current call's
	 * chat room. On a LinphoneCoreException the character is logged and dropped.
	 */
	private void send4103(char s) {
		Log.d("myMMXtc", "send4103: character=" + s);
		LinphoneChatMessage msg = call.getChatRoom().createLinphoneChatMessage(""); 
		try {
			msg.putChar(s);
		} catch (LinphoneCoreException ex) {
			Log.d("myMMXtc", "Caught exception sending 4103 text:", ex);
		}
	}

	/**
	 * Requires call to be set; the marker goes through putChar as a long value.
	 */
	public void send4103BOM() {
		Log.d("myMMXtc", "send4103BOM");
		LinphoneChatMessage msg = call.getChatRoom().createLinphoneChatMessage(""); 
		long bom = 65279L;  //Decimal for 0xFEFF
		try {
			msg.putChar(bom);
		} catch (LinphoneCoreException ex) {
			Log.d("myMMXtc", "Caught exception sending 4103 BOM:", ex);
		}
	}

	public InCallStats getCallStats(int streamType) {
		LinphoneCallStats stats;
		InCallStats ret = new InCallStats();
		// Returns an InCallStats with default fields unless a call is in StreamsRunning and
		// Core.canCall() is false; canCall being true counts as no active call.
		if (Core.getInstance() == null || Core.getInstance().canCall() ||
			call == null || call.getCurrentParams() == null ||
			call.getState() == null || !call.getState().equals(LinphoneCall.State.StreamsRunning)) {
			Log.w("myMMXtc", "getCallStats: No call active");
			return ret;
		}
		stats = null;
		// Stream type 0 reads video stats and 1 reads audio stats. Any other value leaves stats
		// null, so the defaults are returned. The codec name is filled only when the matching
		// codec is in use.
		switch (streamType) {
		case 0:
			stats = call.getVideoStats();
                        if (stats != null && call.getCurrentParams().getUsedVideoCodec() != null) {
                            ret.codec = call.getCurrentParams().getUsedVideoCodec().getMime();
			}
			break;

		case 1:
			stats = call.getAudioStats();
                        
			if (stats != null && call.getCurrentParams().getUsedAudioCodec() != null) {
                            ret.codec = call.getCurrentParams().getUsedAudioCodec().getMime();
			}
			break;

		default:
			break;
		}

		if (stats != null) {
                    ret.recvKbs = stats.getDownloadBandwidth();
                    ret.sendKbs = stats.getUploadBandwidth();
                    ret.packetLossPrc = stats.getReceiverLossRate();
		}

		return ret;
	}

	/**
	 * Returns the current params' sent or received size, or null when there is no call.
	 */
	VideoSize getCallVideoSize(boolean sentSize) {
		VideoSize vSize = null;
		if (call != null) {
			if (sentSize)
				vSize = call.getCurrentParams().getSentVideoSize();
			else
				vSize = call.getCurrentParams().getReceivedVideoSize();
		}
		return vSize;
	}

	/**
	 * Framerates are truncated to int, e.g. 29.97 becomes 29, and the result is 0 when there is no
	 * call.
	 */
	public int getCallFps(boolean sendRate) {
		int fps = 0;
		if (call != null) {
			if (sendRate)
				fps = (int) call.getCurrentParams().getSentFramerate();
			else
				fps = (int) call.getCurrentParams().getReceivedFramerate();
		}
			
		return fps;
	}

	public boolean isInCall() {
		return (call != null);
	}

	/**
	 * Hang up all calls in the core
	 */
	public void hangup() {
		// Per-call state is cleared at once rather than waiting for the core's CallReleased
		// callback, which runs callEnded again.
		if (mLc != null) {
			mLc.terminateAllCalls();
			callEnded();
		}
	}

	private void callEnded() {
		// Resets every per-call field. useTextInCall becomes false and is set again only by the
		// next IncomingReceived.
		call = null;
		previousCallState = null;
		callUsingSafeText = false;
		callVideoSurface = null;
		callCaptureSurface = null;
		useTextInCall = false;
		currentVideoDevice = 1;
		callIsIncoming = false;
		safeTextSequenceNumber = 0;
		receivedIsComposingReceived = false;
	}

	/**
	 * Used by activities to indicate if we are offline or not
	 * The Linphone core will in turn send the correct SIP commands to register or unregister
	 */
	public void setNetworkReachable(boolean enable) {
		if (mLc != null) {
			mLc.setNetworkReachable(enable);
		}
	}

	/**
	 * Use by activities to check if we are registered to the SIP proxy
	 */
	public boolean isSipRegistered() {
		// False without a core or a default proxy.
		if (mLc != null) {
			if (mLc.getDefaultProxyConfig() != null) {
				return mLc.getDefaultProxyConfig().isRegistered();
			}
		}
		return false;
	}

	public int parseH264ProfileFromFmtp(String fmtp) {
		// The capture ends at the first ';' after the id, so the id must be followed by ';'. E.g.
		// "profile-level-id=42801F;packetization-mode=1" captures "42801F", whose last two hex
		// digits "1F" return 31. No match, or a capture of two characters or fewer, returns 0.
		// Non-hex final characters make Integer.valueOf throw NumberFormatException.
		final Pattern pattern = Pattern.compile(".*profile-level-id=(.*?);");
		final Matcher matcher = pattern.matcher(fmtp);
		if (matcher.find()) {
			// Extract the last two chars since there can be different profiles e.g. 42801E and 64001F
			String match = matcher.group(1);
			if (match.length() > 2) {
				match = match.substring(match.length() - 2);
			} else {
				return 0;
			}
			return Integer.parseInt(match, 16);
		}
		return 0;
	}

	public int getLastSipRegistrationCode() {
		return lastSipRegistrationCode;
	}

	public void setLastSipRegistrationCode(int lastSipRegistrationCode) {
		this.lastSipRegistrationCode = lastSipRegistrationCode;
	}
	
	
	/********************************************************************/
	/*		   Start of stubbed functions not needed in Android			*/
	/********************************************************************/
	public boolean supportsCodec() {
		return false;
	}
	
	
	/*
	 * Callback for linphone - handle events from linphone 
	 */
	private LinphoneCoreListener coreListener = new LinphoneCoreListener() {

		// These two authentication callbacks are empty, so the core's credential requests get no
		// response from this listener.
		@Override
		public void authInfoRequested(LinphoneCore lc, String realm,
				String username, String Domain) {
		}

		@Override
		public void authenticationRequested(LinphoneCore lc,
				LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
		}

		// Inside this method, call is the parameter and shadows the manager's field; only setCall
		// writes the field. previousCallState is updated after the dispatch, so the Error branch
		// sees the state that came before Error.
		@Override
		public void callState(LinphoneCore lc, final LinphoneCall call,
				final LinphoneCall.State cstate, String message) {
			Log.d("myMMXtc", "############# callState=" + cstate + ", message=" + message);
			if (cstate.equals(LinphoneCall.State.StreamsRunning)) {
				// Both branches report the same answered event with zeros, whether the call is
				// incoming or outgoing.
				if (callIsIncoming) {
					Core.getInstance().onOutgoingCallAnswered(0, 0, 0);
				} else {
					Core.getInstance().onOutgoingCallAnswered(0, 0, 0);
				}
			} else if (cstate.equals(LinphoneCall.State.Connected)) {
				// Either remote header equal to 1 switches safe text on, and the app-wide setting
				// then masks it, so safe text stays on only when both sides want it. Real-time
				// text counts only when T140 is enabled locally and the negotiated params have it.
				String callOfferHeader = call.getRemoteParams().getCustomHeader("P-MMX-Text-Offer");
				String safeTextHeader = call.getRemoteParams().getCustomHeader("P-Safe-Text");
				if ((callOfferHeader != null && callOfferHeader.equals("1")) || (safeTextHeader != null && safeTextHeader.equals("1"))) {
					callUsingSafeText = true;
				}
				callUsingSafeText = callUsingSafeText & Core.getInstance().useSafeTextInCall();
				callUsing4103 = textCodec4103Enabled && call.getCurrentParams().realTimeTextEnabled();
				if (callUsing4103) {
					Log.d("myMMXtc", "############# Enable 4103");
				} else {
					Log.d("myMMXtc", "############# Disable 4103");
				}
				// At Connected, an answered event is also reported when the message is exactly
				// Connected, besides the one at StreamsRunning.
				if (message != null && message.equals("Connected")) {
					Core.getInstance().onOutgoingCallAnswered(0, 0, 0);
				}
			} else if (cstate.equals(LinphoneCall.State.CallEnd)) {
				// A Call declined. message is reported as 408. A Declined reason with another
				// message gives 486, and anything else is a normal close.
				if (message.equalsIgnoreCase("Call declined.")) {
					Core.getInstance().onOutgoingCallDeclined(408); //SIP request timeout
				} else {
					if (call != null && call.getReason() != null && call.getReason().equals(Reason.Declined)) {
						Core.getInstance().onOutgoingCallDeclined(486); //Busy Here
					} else {
						Core.getInstance().onCallClosed();
					}
				}
			} else if (cstate.equals(LinphoneCall.State.CallReleased)) {
				// After a normal end, CallReleased is where the per-call fields are cleared.
				callEnded();
			} else if (cstate.equals(LinphoneCall.State.OutgoingProgress)) {
				Core.getInstance().onOutgoingCallProceeding();
			} else if (cstate.equals(LinphoneCall.State.OutgoingRinging)) {
				Core.getInstance().onOutgoingCallRinging();
			} else if (cstate.equals(LinphoneCall.State.IncomingReceived)) {
				// Surfaces from an earlier call are dropped, so setVideoWindow and
				// setVideoPreviewWindow must supply new ones for this call.
				callIsIncoming = true;
				callVideoSurface = null;
				callCaptureSurface = null;
				setCall(call);
				String callOfferHeader = call.getRemoteParams().getCustomHeader("P-MMX-Text-Offer");
				String safeTextHeader = call.getRemoteParams().getCustomHeader("P-Safe-Text");
				if ((callOfferHeader != null && callOfferHeader.equals("1")) || (safeTextHeader != null && safeTextHeader.equals("1"))) {
					callUsingSafeText = true;
				}
				// Both flags take the remote offer's real-time-text flag; answer later recomputes
				// callUsing4103 from it and the local T140 setting.
				callUsing4103 = useTextInCall = call.getRemoteParams().realTimeTextEnabled();
				Log.d("myMMXtc", "#################### remoteAddress=" + call.getRemoteAddress().asString() + ", displayName=" + call.getRemoteAddress().getDisplayName() + ", URI=" + call.getRemoteAddress().asStringUriOnly() + ", offeredSafeText=" + callUsingSafeText);
				String remoteSipUri = call.getRemoteAddress().asStringUriOnly();
				if (remoteSipUri !=null && !remoteSipUri.contains("<") && !remoteSipUri.contains(">")) {
					remoteSipUri = "<" + remoteSipUri + ">";
				}
				// The app's STUN setting is applied before Core is told about the call.
				setNatPolicy(Core.getInstance().getSettings().getUseStun());
				Log.d("myMMXtc", "------------- Stun enabled=" + mLc.getNatPolicy().stunEnabled() + ", ice enabled=" + mLc.getNatPolicy().iceEnabled());
				Core.getInstance().onIncomingCall(call.getRemoteAddress().asString(), 0, 0, 0);
			} else if (cstate.equals(LinphoneCall.State.Error)) {
				Log.d("myMMXtc", "############# Ending call, message=" + message);
				// Error messages map case-insensitively to codes: NOT FOUND gives 404, Busy here
				// 486, NO ANSWER 408. Request timeout gives 408 only if ringing was reached,
				// otherwise -1. Any other error gives -1 for outgoing calls and a close for
				// incoming ones.
				if (message.equalsIgnoreCase("NOT FOUND")) {
					Core.getInstance().onOutgoingCallDeclined(404); 
				} else if (message.equalsIgnoreCase("Busy here")) {
					Core.getInstance().onOutgoingCallDeclined(486); 
				} else if (message.equalsIgnoreCase("NO ANSWER")) {
					Core.getInstance().onOutgoingCallDeclined(408); //SIP request timeout
				} else if (message.equalsIgnoreCase("Request timeout")) {
					if (previousCallState != null) {
						if (previousCallState.equals(LinphoneCall.State.OutgoingRinging)) {
							//We made it to ringing before we got the timeout.
							Core.getInstance().onOutgoingCallDeclined(408);
						} else {
							Core.getInstance().onOutgoingCallDeclined(-1);
						}
					} else {
						Core.getInstance().onOutgoingCallDeclined(-1);
					}
				} else if (call.getDirection() == CallDirection.Outgoing) {
					Core.getInstance().onOutgoingCallDeclined(-1);
				} else {
					Core.getInstance().onCallClosed();
				}
			}
			previousCallState = cstate;
		}


		// Stats updates are only logged and not stored.
		@Override
		public void callStatsUpdated(LinphoneCore lc, LinphoneCall call,
				LinphoneCallStats stats) {
			String message = "";
			if (stats != null) {
				message = stats.toString();
			}
			Log.d("myMMXtc", "############## callStatsUpdated stats=" + message);
		}

		@Override
		public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call,
				boolean encrypted, String authenticationToken) {
			Log.d("myMMXtc", "############# callEncryptionChanged encrypted=" + encrypted);
		}

		@Override
		public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state,
				String message) {
			Log.d("myMMXtc", "############# globalState=" + state + ", message=" + message);
		}

		@Override
		public void ecCalibrationStatus(LinphoneCore lc,
				LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
			Log.d("myMMXtc", "############# ecCalibrationStatus status=" + status + ", delay_ms=" + delay_ms);
		}

		@Override
		public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state,
				String message) {
		}

		@Override
		public void networkReachableChanged(LinphoneCore lc, boolean enable) {
			Log.d("myMMXtc", "############# networkReachableChanged enable=" + enable);
		}

		@Override
		public void registrationState(LinphoneCore lp,
				LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate,
				String smessage) {
			// Ok stores 200, reports the proxy's expiry and reapplies settings. Progress stores
			// 100, None stores -1 and Cleared changes nothing. Any state not listed stores and
			// reports -1.
			Log.d("myMMXtc", "############# registrationState=" + cstate + ", message=" + smessage);
			if (cstate.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
				setLastSipRegistrationCode(200); 
				Core.getInstance().onRegistrationSuccess(cfg.getExpires());
				configureFromSettings();
			} else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {
				setLastSipRegistrationCode(100);
			} else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationCleared)) {
			} else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationNone)) {
				setLastSipRegistrationCode(-1);
			} else if (cstate.equals(LinphoneCore.RegistrationState.RegistrationFailed)) {
				// BadCredentials and NotFound store and report 404. Unauthorized stores -1 but
				// reports 401, and IOError gives -1 for both. Any other reason stores -1 and
				// reports 401.
				if (cfg.getError().equals(Reason.BadCredentials)) {
					setLastSipRegistrationCode(404);
					Core.getInstance().onRegistrationFailure(404);  
				} else if (cfg.getError().equals(Reason.NotFound)) {
					setLastSipRegistrationCode(404);
					Core.getInstance().onRegistrationFailure(404);
				} else if (cfg.getError().equals(Reason.Unauthorized)) {
					setLastSipRegistrationCode(-1);
					Core.getInstance().onRegistrationFailure(401);
				} else if (cfg.getError().equals(Reason.IOError)) {
					setLastSipRegistrationCode(-1);
					Core.getInstance().onRegistrationFailure(-1);
				} else {
					setLastSipRegistrationCode(-1);
					Core.getInstance().onRegistrationFailure(401);
				}
			} else { //Unknown response
				setLastSipRegistrationCode(-1);
				Core.getInstance().onRegistrationFailure(-1);
			}
		}

		// The presence, subscription, DTMF, transfer, file-transfer and friend-list callbacks here
		// are empty, so those events have no effect.
		@Override
		public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
		}

		@Override
		public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,
				String url) {
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from,
				byte[] event) {
		}

		@Override
		public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
		}

		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
			// Once an isComposingReceived event has set the flag, the next message is swallowed
			// without reaching Core, and the flag is cleared.
			if (receivedIsComposingReceived) {
				receivedIsComposingReceived = false;
				return;
			}
			int sequenceNumber = -1;
			try {
				// The sequence number comes from P-Safe-Text, else from P-MMX-Text-Offer, else
				// stays -1. A non-numeric P-Safe-Text throws before the fallback is tried, so abc
				// leaves -1 even if the other header holds 3.
				String safeTextHeader = message.getCustomHeader("P-Safe-Text");
				if (safeTextHeader != null && !safeTextHeader.isEmpty()) {
					sequenceNumber = Integer.parseInt(safeTextHeader);
				}
				if (sequenceNumber == -1) {
					String safeText = message.getCustomHeader("P-MMX-Text-Offer");
					if (safeText != null && !safeText.isEmpty()) {
						sequenceNumber = Integer.parseInt(safeText);
					}
				}
			} catch (Exception ex) {
				Log.d("myMMXtc", "Caught exception getting safe-text header: " + ex.getMessage());
			}
			Log.d("myMMXtc", "messageReceived messageNr=" + sequenceNumber + ", text=" + message.getText());
			Core.getInstance().onReceivedSafeText(message.getText(), sequenceNumber);
		}

                /**
                 * Callback that notify the application with a encrypted text message it couldn't decrypt.
                 */
                @Override
                public void messageReceivedUnableToDecrypted(LinphoneCore lc
                                                     , LinphoneChatRoom cr
                                                     , LinphoneChatMessage message) {
                }

		@Override
		public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
			// Each event carries one character from the chat room, and the flag makes
			// messageReceived skip its next message.
			receivedIsComposingReceived = true;
			int newChar = (int) cr.getChar();
			// Two code points are mapped before delivery: the line separator to 10, and the second
			// listed value to 39. Every other value passes through unchanged.
			if (newChar == 8232) {
				//Line separator, replace with newline
				newChar = 10;
			} else if (newChar == 15712189) {
				newChar = 39;
			}
			Core.getInstance().onReceivedText(newChar);
		}

		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneEvent ev,
				String eventName, LinphoneContent content) {
		}

		@Override
		public void transferState(LinphoneCore lc, LinphoneCall call,
				LinphoneCall.State new_call_state) {
		}

		@Override
		public void subscriptionStateChanged(LinphoneCore lc,
				LinphoneEvent ev, SubscriptionState state) {
		}

		@Override
		public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev,
				PublishState state) {
		}

		@Override
		public void show(LinphoneCore lc) {
			Log.d("myMMXtc", "############## show");
		}

		@Override
		public void displayStatus(LinphoneCore lc, String message) {
			Log.d("myMMXtc", "############## displayStatus message=" + message);
			String text = null;
			// Only status lines of the form Registration on ... failed: reason are parsed, with
			// the reason trimmed. For example, failed: Not found yields 404 and failed: io error
			// yields -1; other reasons and other messages are only logged.
			Pattern r = Pattern.compile("Registration on.*failed:(.*)");
			Matcher m = r.matcher(message);
			if (m.find()) {
				text = m.group(1);
				text = text.trim();
			}
			if (text != null && !text.isEmpty()) {
				if (text.equals("Not found")) {
					setLastSipRegistrationCode(404);
					Core.getInstance().onRegistrationFailure(404);  
				} else if (text.equals("io error")) {
					setLastSipRegistrationCode(-1);
					Core.getInstance().onRegistrationFailure(-1);  
				}
			}
		}

		@Override
		public void displayMessage(LinphoneCore lc, String message) {
			Log.d("myMMXtc", "############## displayMessage message=" + message);
		}

		@Override
		public void displayWarning(LinphoneCore lc, String message) {
			Log.d("myMMXtc", "############## displayWarning message=" + message);
		}

		@Override
		public void fileTransferProgressIndication(LinphoneCore lc,
                LinphoneChatMessage message, LinphoneContent content, int progress) {
		}

		@Override
		public void fileTransferRecv(LinphoneCore lc,
                LinphoneChatMessage message, LinphoneContent content, byte[] buffer,
                int size) {
		}

		// Returns 0 without writing to the buffer.
		@Override
		public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message,
                LinphoneContent content, ByteBuffer buffer, int size) {
			return 0;
		}

		@Override
		public void friendListCreated(LinphoneCore lc,
                LinphoneFriendList list) {
		}

		@Override
		public void friendListRemoved(LinphoneCore lc,
                LinphoneFriendList list) {
		}

		@Override
		public void infoReceived(LinphoneCore lc, LinphoneCall call,
                LinphoneInfoMessage info) {
            // Logs the INFO body as a string, or an empty string when it has no content.
            Log.d("myMMXtc", "############## infoReceived data=" + (info.getContent() != null ? info.getContent().getDataAsString() : ""));
		}

		@Override
		public void uploadProgressIndication(LinphoneCore lc, int offset,
                int total) {
		}

		@Override
		public void uploadStateChanged(LinphoneCore lc,
                LinphoneCore.LogCollectionUploadState state, String info) {
		}
	};
}
