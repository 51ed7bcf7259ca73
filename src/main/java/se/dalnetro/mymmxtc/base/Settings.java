/*
 * Holds the user's settings in memory. load copies each scalar from Preferences, using the current
 * field as the default. save writes them back along with the codec flags and then calls
 * Preferences.save. The setVisible methods rebuild the codec lists from the server's names, with
 * each item reading its saved flag. Codecs the server stops offering therefore drop out of the
 * lists but keep their stored flags. loadNetworkConfiguration swaps in per-network STUN and media
 * proxy values, and setUseMediaProxy also sends the choice to the server.
 */
package se.dalnetro.mymmxtc.base;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dalnetro.mymmxtc.asynctask.AsyncTaskExecutor;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;

/**
 * The user's settings (Core.getSettings()), kept through Preferences by load and save. The codec
 * lists are the ones the server makes visible, each checked unless the user unchecked it.
 */
public class Settings {

	/** Text sizes in sp, indexed by the size level. */
	private static final float[] TEXT_SIZES = { 12, 16, 20, 26, 32 };

	/**
	 * These initial values are what load keeps for keys that were never saved.
	 */
	private boolean useAudio = true;
	private boolean dialerUseAudio = true;
	private boolean dialerUseVideo = true;
	private boolean useFlash = false;
	private boolean useStun = false;
	private boolean useMediaProxy = false;
	/**
	 * load and save neither read nor write this flag; it changes only through
	 * setIsMediaProxyEnabled.
	 */
	private boolean isMediaProxyEnabled = false;

	private int receivedTextColor = Color.WHITE;
	private int receivedBackgroundColor = Color.BLACK;
	/**
	 * Size levels index TEXT_SIZES, so level 2 means 20 sp.
	 */
	private int receivedTextSize = 2;
	private int sentTextColor = Color.YELLOW;
	private int sentBackgroundColor = Color.BLACK;
	private int sentTextSize = 2;

	/** Levels for Core.getBandwidthLimit. */
	private int wifiBandwidth = 2;
	private int mobileDataBandwidth = 1;
	/**
	 * load and save store the minimum and maximum independently of each other.
	 */
	private int mediaPortIntervalMin = 10000;
	private int mediaPortIntervalMax = 20000;

	/**
	 * These lists start empty, so until the setVisible methods run, save writes no codec keys.
	 */
	private List<CodecSettingItem> videoCodecs = new ArrayList<CodecSettingItem>();
	private List<CodecSettingItem> audioCodecs = new ArrayList<CodecSettingItem>();
	private List<CodecSettingItem> textCodecs = new ArrayList<CodecSettingItem>();

	/** The setting groups the server shows. */
	private List<String> categories = new ArrayList<String>();

	/**
	 * Each key falls back to the field's current value, so before any save the defaults stay.
	 * Codec flags are read later, by loadCodecs.
	 */
	public void load() {
		useAudio = Preferences.get("use_audio", useAudio);
		dialerUseAudio = Preferences.get("dialer_use_audio", dialerUseAudio);
		dialerUseVideo = Preferences.get("dialer_use_video", dialerUseVideo);
		useFlash = Preferences.get("use_flash", useFlash);
		useStun = Preferences.get("stun", useStun);
		// This is the global key; loadNetworkConfiguration may replace it with the per-network
		// value.
		useMediaProxy = Preferences.get("mediaproxy", useMediaProxy);
		receivedTextColor = Preferences.get("received_text_color", receivedTextColor);
		receivedBackgroundColor = Preferences.get("received_background_color", receivedBackgroundColor);
		receivedTextSize = Preferences.get("received_text_size", receivedTextSize);
		sentTextColor = Preferences.get("sent_text_color", sentTextColor);
		sentBackgroundColor = Preferences.get("sent_background_color", sentBackgroundColor);
		sentTextSize = Preferences.get("sent_text_size", sentTextSize);
		wifiBandwidth = Preferences.get("wifi_bandwidth", wifiBandwidth);
		mobileDataBandwidth = Preferences.get("mobile_data_bandwidth", mobileDataBandwidth);
		mediaPortIntervalMin = Preferences.get("media_port_min", mediaPortIntervalMin);
		mediaPortIntervalMax = Preferences.get("media_port_max", mediaPortIntervalMax);
	}

	/**
	 * Writes every setting and the checked state of each visible codec, then saves Preferences.
	 */
	public void save() {
		Preferences.put("use_audio", useAudio);
		Preferences.put("dialer_use_audio", dialerUseAudio);
		Preferences.put("dialer_use_video", dialerUseVideo);
		Preferences.put("use_flash", useFlash);
		Preferences.put("stun", useStun);
		Preferences.put("mediaproxy", useMediaProxy);
		Preferences.put("received_text_color", receivedTextColor);
		Preferences.put("received_background_color", receivedBackgroundColor);
		Preferences.put("received_text_size", receivedTextSize);
		Preferences.put("sent_text_color", sentTextColor);
		Preferences.put("sent_background_color", sentBackgroundColor);
		Preferences.put("sent_text_size", sentTextSize);
		Preferences.put("wifi_bandwidth", wifiBandwidth);
		Preferences.put("mobile_data_bandwidth", mobileDataBandwidth);
		Preferences.put("media_port_min", mediaPortIntervalMin);
		Preferences.put("media_port_max", mediaPortIntervalMax);
		// Only codecs in the current lists are written, so flags of other codecs stay as stored.
		saveCodecs("video", videoCodecs);
		saveCodecs("audio", audioCodecs);
		saveCodecs("text", textCodecs);
		Preferences.save();
	}

	/**
	 * Takes the current network's saved STUN and media proxy choices (the keys ConnectionManager
	 * writes); the present values stay when the network has none.
	 */
	public void loadNetworkConfiguration() {
		// Keys are the network name plus a suffix, so a network named office reads office_stun and
		// office_mediaproxy.
		String networkName = Core.getInstance().getConnectionManager().getCurrentNetworkName();
		useStun = Preferences.get(networkName + "_stun", useStun);
		// Going through setUseMediaProxyValue also overwrites the global mediaproxy key with this
		// network's value, without contacting the server.
		setUseMediaProxyValue(Preferences.get(networkName + "_mediaproxy", useMediaProxy));
	}

	/**
	 * settingGroups is the server's comma-separated list; null keeps none.
	 */
	public void setupCategories(String settingGroups) {
		// The list is cleared first, so a repeat call replaces the categories instead of appending
		// to them.
		categories.clear();
		if (settingGroups != null) {
			// split keeps spaces and drops trailing empty parts: "a,b," gives a and b, and "a, b"
			// gives a and " b". An empty string gives one empty category.
			categories.addAll(Arrays.asList(settingGroups.split(",")));
		}
	}

	/**
	 * Changes a text colour that can't be read on its background to black or white, whichever
	 * can.
	 */
	public void checkTextColorRange() {
		receivedTextColor = readableTextColor(receivedTextColor, receivedBackgroundColor);
		sentTextColor = readableTextColor(sentTextColor, sentBackgroundColor);
	}

	private int readableTextColor(int textColor, int background) {
		// A result equal to the background counts as unreadable; any other result keeps the
		// colour.
		if (Util.textColorNeedsToChange(textColor, background) != background) {
			return textColor;
		}
		// White is tried first, and black is used whenever white gives the background back; black
		// itself is not checked.
		return Util.textColorNeedsToChange(Color.WHITE, background) != background ? Color.WHITE : Color.BLACK;
	}

	public void setVisibleVideoCodecs(List<String> codecs) {
		// The whole list is rebuilt from Preferences, so check changes that were never saved are
		// dropped.
		videoCodecs = loadCodecs("video", codecs);
	}

	public void setVisibleAudioCodecs(List<String> codecs) {
		audioCodecs = loadCodecs("audio", codecs);
	}

	public void setVisibleTextCodecs(List<String> codecs) {
		textCodecs = loadCodecs("text", codecs);
	}

	public List<CodecSettingItem> getSavedVideoCodecs() {
		return videoCodecs;
	}

	public List<CodecSettingItem> getSavedAudioCodecs() {
		return audioCodecs;
	}

	public List<CodecSettingItem> getSavedTextCodecs() {
		return textCodecs;
	}

	/**
	 * One item per visible codec, checked unless saved as unchecked under "<media>_codec_<name>".
	 */
	private List<CodecSettingItem> loadCodecs(String media, List<String> codecs) {
		// Items follow the server's order, and a codec never saved is checked by default; for
		// example, video with H264 reads video_codec_H264.
		List<CodecSettingItem> items = new ArrayList<CodecSettingItem>();
		for (String codec : codecs) {
			items.add(new CodecSettingItem(codec, Preferences.get(media + "_codec_" + codec, true)));
		}
		return items;
	}

	private void saveCodecs(String media, List<CodecSettingItem> items) {
		for (CodecSettingItem item : items) {
			Preferences.put(media + "_codec_" + item.getName(), item.isChecked());
		}
	}

	public boolean isUseAudio() {
		return useAudio;
	}

	public boolean isDialerUseAudio() {
		return dialerUseAudio;
	}

	public boolean isDialerUseVideo() {
		return dialerUseVideo;
	}

	public boolean isUseFlash() {
		return useFlash;
	}

	public boolean getUseStun() {
		return useStun;
	}

	/**
	 * The value changes in memory only until save or the next loadNetworkConfiguration.
	 */
	public void setUseStun(boolean useStun) {
		this.useStun = useStun;
	}

	public boolean getIsMediaProxyEnabled() {
		return isMediaProxyEnabled;
	}

	public void setIsMediaProxyEnabled(boolean enabled) {
		isMediaProxyEnabled = enabled;
	}

	public boolean getUseMediaProxy() {
		return useMediaProxy;
	}

	/**
	 * Stores the choice, also under the Preferences key "mediaproxy" that LoginAsyncTask sends.
	 */
	public void setUseMediaProxyValue(boolean use) {
		useMediaProxy = use;
		// The key is written at once, unlike with the other setters, so it is current even before
		// save.
		Preferences.put("mediaproxy", use);
	}

	/**
	 * Stores the choice and tells the server.
	 */
	public void setUseMediaProxy(boolean use) {
		// The local value and key change before the server answers and whatever it answers. Both
		// callbacks only log, so a failure leaves the local choice in place.
		setUseMediaProxyValue(use);
		AsyncTaskExecutor.executeConcurrently(new SetUseMediaProxyAsyncTask(use) {
			@Override
			public void setUseMediaProxyResult(boolean success) {
				Log.d("myMMXtc", "--- Settings setUseMediaProxyResult, success=" + success);
			}

			@Override
			public void connectionFailed() {
				Log.d("myMMXtc", "--- Settings setUseMediaProxy connectionFailed");
			}
		});
	}

	public int getReceivedTextColor() {
		return receivedTextColor;
	}

	public int getReceivedBackgroundColor() {
		return receivedBackgroundColor;
	}

	public int getReceivedTextSize() {
		return receivedTextSize;
	}

	public int getSentTextColor() {
		return sentTextColor;
	}

	public int getSentBackgroundColor() {
		return sentBackgroundColor;
	}

	public int getSentTextSize() {
		return sentTextSize;
	}

	/**
	 * The size in sp of a text size level (0 to 4).
	 */
	public float getTextSize(int level) {
		// For example, level 3 gives 26 sp.
		return TEXT_SIZES[level];
	}

	public int getWifiBandwidth() {
		return wifiBandwidth;
	}

	public int getMobileDataBandwidth() {
		return mobileDataBandwidth;
	}

	public int getMediaPortIntervalMin() {
		return mediaPortIntervalMin;
	}

	public int getMediaPortIntervalMax() {
		return mediaPortIntervalMax;
	}
}
