/*
 * Logs in once, with PCMA saved as unchecked in Preferences, and checks the effect on the engine
 * and on saved settings. Server codecs reach the engine except the unchecked one, saved Settings
 * outlive a reload of the Preferences file, the media proxy choice is sent to the server and
 * stored, and per-network keys override the settings when the network configuration is loaded.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;

/**
 * Preferences and Settings: the file, the codec choices, the media proxy and the per-network keys.
 */
public class SettingsTest extends AppTest {

	/**
	 * Static, so settings() logs in only on its first call within this class loader; later tests
	 * reuse the Core that login left.
	 */
	private static boolean loggedIn;

	/** alice logs in with PCMA unchecked in the Preferences file of an earlier run. */
	private static Settings settings() throws Exception {
		if (!loggedIn) {
			// Written before login, so the engine is configured with PCMA already unchecked.
			savePreferences("audio_codec_PCMA", "false");
			logIn("alice", "alice-secret");
			loggedIn = true;
		}
		return Core.getInstance().getSettings();
	}

	/** Reads the Preferences file again, as init does at a start. */
	private static void loadPreferences() throws Exception {
		// load is private and static, so it is called by reflection with a null receiver.
		Method load = Preferences.class.getDeclaredMethod("load");
		load.setAccessible(true);
		load.invoke(null);
	}

	/**
	 * Maps each codec's MIME name to whether the engine has it enabled; if two payload types share
	 * a MIME name, the later one overwrites the earlier.
	 */
	private static Map<String, Boolean> enabled(boolean video) throws Exception {
		LinphoneCore lc = engine();
		Map<String, Boolean> enabled = new HashMap<>();
		for (PayloadType pt : video ? lc.getVideoCodecs() : lc.getAudioCodecs()) {
			enabled.put(pt.getMime(), lc.isPayloadTypeEnabled(pt));
		}
		return enabled;
	}

	@Test
	public void serverCodecsReachTheEngineButTheUncheckedOne() throws Exception {
		settings();
		Map<String, Boolean> audio = enabled(false);
		assertTrue(audio.get("PCMU"));
		assertTrue(audio.get("opus"));
		// PCMA is the one the user unchecked, while PCMU and opus stay enabled; G722 is off too.
		assertFalse(audio.get("PCMA"));
		assertFalse(audio.get("G722"));
		Map<String, Boolean> video = enabled(true);
		assertTrue(video.get("H264"));
		assertTrue(video.get("VP8"));
		assertFalse(video.get("H263"));
	}

	@Test
	public void settingsSurviveThePreferencesFile() throws Exception {
		Settings settings = settings();
		settings.setUseStun(true);
		settings.save();

		// Both puts contradict what save wrote; after the reload, the loaded Settings still has
		// STUN on and PCMA unchecked, so the reload discarded them.
		Preferences.put("stun", false);
		Preferences.put("audio_codec_PCMA", true);
		loadPreferences();
		Settings loaded = new Settings();
		loaded.load();
		// The codec list is set from Core before reading it, and the saved list keeps PCMA at
		// index 1 behind the checked codec at index 0.
		loaded.setVisibleAudioCodecs(Core.getInstance().getAudioCodecs());
		assertTrue(loaded.getUseStun());
		// PCMA, unchecked before the login, was saved unchecked again.
		assertEquals("PCMA", loaded.getSavedAudioCodecs().get(1).getName());
		assertFalse(loaded.getSavedAudioCodecs().get(1).isChecked());
		assertTrue(loaded.getSavedAudioCodecs().get(0).isChecked());
	}

	@Test
	public void mediaProxyChoiceReachesTheServer() throws Exception {
		Settings settings = settings();
		// alice may choose (mediaProxyEnabled): her choice is sent after registering.
		waitFor("choice sent at login", () -> server.getUseMediaProxy("alice") != null);
		settings.setUseMediaProxy(!settings.getUseMediaProxy());
		// The server stores the choice as "1" or "0".
		String sent = settings.getUseMediaProxy() ? "1" : "0";
		waitFor("new choice at the server", () -> sent.equals(server.getUseMediaProxy("alice")));
		// The default passed is the opposite of the expected value, so the assertion passes only
		// if the key was actually written.
		assertEquals(settings.getUseMediaProxy(), Preferences.get("mediaproxy", !settings.getUseMediaProxy()));
	}

	@Test
	public void networkConfigurationSavedAtRegistrationIsLoaded() throws Exception {
		Settings settings = settings();
		String network = Core.getInstance().getConnectionManager().getCurrentNetworkName();
		// Registering on a network stores "valid" under that network's name.
		assertEquals("valid", Preferences.get(network, ""));
		boolean other = !settings.getUseMediaProxy();
		// Per-network keys are the network name followed by "_mediaproxy" or "_stun";
		// loadNetworkConfiguration applies them to the settings.
		Preferences.put(network + "_mediaproxy", other);
		Preferences.put(network + "_stun", true);
		settings.loadNetworkConfiguration();
		assertEquals(other, settings.getUseMediaProxy());
		assertTrue(settings.getUseStun());
	}
}
