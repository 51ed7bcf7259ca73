/*
 * Holds the app-wide session state and acts as the hub for calling: account and domain values,
 * visible tabs, contacts, messages, codec lists, and the media flags for each call. Actions are
 * forwarded to a LinphoneManager, and registration, call and text events are passed on to queued
 * CoreEventListeners. init must run first, because it publishes the static instance, builds the
 * managers and starts a 100 ms timer that merges listener queues and drives the manager's
 * iteration. Whether a call uses a medium depends on three things: server availability (a bitmask
 * and codec lists), user settings, and what the call agreed. Going to the background schedules a
 * keep-alive job, and progress dialog work is posted to the UI handler.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.VideoSize;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

public class Core {

    /**
     * These are public, non-final statics. NETWORK_TEST_RAND_UDP is left at the int default of 0,
     * so the four test ids are 0 to 3.
     */
    public static int NETWORK_TEST_RAND_TCP = 1;
    public static int NETWORK_TEST_RAND_UDP;
    public static int NETWORK_TEST_STD_TCP = 3;
    public static int NETWORK_TEST_STD_UDP = 2;
    public static int SIP_REGISTRATION_INTERVAL = 600;

    /**
     * Assigned only in init, so getInstance returns null until init has run on some Core object.
     */
    private static Core instance;

    private long nativePtr;

    public enum NetworkProtocol { Udp, Tcp };

    /**
     * eventListeners is the list the on... dispatch methods iterate. The two lists beside it are
     * queues: addEventListener and removeEventListener fill them, and the timer task created in
     * init empties them.
     */
    private List<CoreEventListener> eventListeners = new ArrayList<CoreEventListener>();
    private List<CoreEventListener> eventListenersToRemove = new ArrayList<CoreEventListener>();
    private List<CoreEventListener> eventListenersToAdd = new ArrayList<CoreEventListener>();
    /**
     * Filled by setAvailableCodecs from the server's comma-separated strings and emptied by
     * clearCodecs(). When a list ends up empty, its medium is marked unavailable.
     */
    private List<String> videoCodecs = new ArrayList<String>();
    private List<String> audioCodecs = new ArrayList<String>();
    private List<String> textCodecs = new ArrayList<String>();

    /**
     * Kept sorted by reOrderVisibleTabs, so the tab indexes stored in desiredStartTab and
     * defaultStartTab are positions in this sorted order.
     */
    private List<String> visibleTabs = new ArrayList<String>();
    private Timer iterateTimer = null;
    private Timer callDebugStatsTimer = null;
    private DeviceAlerter deviceAlerter = new DeviceAlerter(true,false);

    private Handler uiHandler;
    private Settings settings;
    private int availableMedia;
    private String firewallSettingsTestAddress;
    private String mediaMailAdminAddress;
    /**
     * Reset to 0 for each call by preCallInitialize.
     */
    private int textSetting = 0;
    private int loginError = 0;

    /**
     * With the default tab string "history,contacts,dialer,messages", index 2 is the dialer.
     * setStartTab overwrites both values when it finds a match.
     */
    private int desiredStartTab = 2;
    private int defaultStartTab = 2;
    private int ringingTimeout = 40;
    /**
     * Starts empty. getCurrentSipAddress then loads it lazily from the "sip" preference.
     */
    private String currentSipAddress = new String();

    private String gcmAuthorizedEntity;
    private String gcmToken;

    /**
     * Media the current call negotiated. They are refreshed from the manager or from callback
     * arguments, and preCallInitialize and onReInvite combine them with the availability flags
     * below to give the callUse flags.
     */
    private boolean videoAgreed = false;
    private boolean audioAgreed = false;
    private boolean textAgreed = false;

    /**
     * Server-side availability. setAvailableMedia sets all three from its bitmask, and
     * setAvailableCodecs sets one to false when its codec list is empty.
     */
    private boolean videoAvailable = true;
    private boolean audioAvailable = true;
    private boolean textAvailable = true;

    /**
     * Final decision for the current call: available, agreed and, for audio, also enabled in
     * settings.
     */
    private boolean callUseVideo = true;
    private boolean callUseAudio = true;
    private boolean callUseText = true;
    private boolean callTextBackgroundActive = false;
    private boolean callDtmfActive = false;
    private boolean isShowingCallOptions = false;
    private boolean isCameraMuted = false;
    private boolean isMicMuted = false;
    private boolean isSpeakerActive = false;
    private boolean isServiceBound = false;
    private boolean isScreenInactive = false;
    private boolean isUsingMediaProxy = false;
    private boolean isNetworkSolved = true;
    private boolean presentNetworkTestsFailedDialog = false;
    private boolean isInsideCallView = false;
    private boolean isBackground = false;
    /**
     * Updated at once by the dialog methods, while the dialog itself is changed later on the UI
     * thread. For a short time it can run ahead of what is on screen.
     */
    private boolean isDialogDismissed = true;
    private boolean isPastSplash = false;
    private boolean isComingFromCall = false;
    private boolean isAllowedToSaveText = false;
    private boolean isSrtpEnabled = false;
    private boolean isDebugEnabled = false;
    private boolean isHDVideoEnabled = false;
    private boolean isKnockKnockActive = false;

    /**
     * One-way static flag. Once setExited runs, the iterate timer's ticks return at once and
     * nothing clears it.
     */
    private static boolean exited = false;

    private String displayAddress;
    private String displaySipAddress;
    private String username;
    private String password;
    private String domain;
    private String defaultRoute;
    private String httpDomain;
    private String version;
    private String user_agent_extra;

    private boolean haveMissedCalls = false;
    private boolean canCall = true;
    private List<ContactItem> serviceContacts;
    private List<Message> messages = new ArrayList<Message>();
    private List<CallLogItem> callHistoryList = new ArrayList<CallLogItem>();
    private List<ContactItem> mmxContactsList = new ArrayList<ContactItem>();
    private CallLogItem callLogItem = null;
    /**
     * Local copy of the remote party's text with backspaces already applied. It is replaced by a
     * new buffer at the start of each call.
     */
    private StringBuffer currentReceivedChat = new StringBuffer();
    private String currentSentChat = new String();

    private  TabViewButton historyTabButton;
    private  TabViewButton messagesTabButton;

    private String currentNetworkName;

    private ProgressDialog progressDialog = null;
    private String currentDialogMessage;

    private ConnectionManager connectionManager = null;

    private PowerManager.WakeLock wakelock;
    private LinphoneManager linphoneManager = null;

    private Drawable noWebCamDrawable;

    private boolean useSafeText = false;

    private ConnectionStateHandler connectionStateHandler = null;

    /**
     * Set to true by sipRegister and refreshRegister, and back to false by the registration
     * success or failure callbacks, unless the app is exiting.
     */
    private boolean ongoingSipRegistration = false;

    private String externalIP = null;
    private boolean autoLogin = false;

    private String[] ipLookupUrls = new String[] {
            "http://canihazip.com/s",
            "http://wtfismyip.com/text",
            "http://ip.telize.com/",
            "http://checkip.amazonaws.com/",
            "http://ipinfo.io/ip",
            "http://myip.dnsdynamic.com/"
    };

    /**
     * Created in init. startJobService and stopJobService need init to have run before them.
     */
    private FirebaseJobDispatcher jobDispatcher;
    private Job currentJob = null;

    public static final synchronized Core getInstance() {
        return instance;
    }

    public LinphoneManager getLinphoneManager() {
        return linphoneManager;
    }

    public long getPtr() {
        return nativePtr;
    }

    public String getSipPrefix() {
        return (isTlsEnabled() ? "sips:" : "sip:");
    }

    public List<CallLogItem> getCallHistoryList() {
        return callHistoryList;
    }

    public CallLogItem getCallHistoryListItem(int index) {
        return callHistoryList.get(index);
    }

    public List<ContactItem> getContactsList() {
        return mmxContactsList;
    }

    public ContactItem getContactsListItem(int index) {
        // Out-of-range indexes give null rather than an exception. With 3 contacts, index 3 or -1
        // returns null, and index 2 returns the last one.
        if (mmxContactsList.size() < 1 || index < 0 || index >= mmxContactsList.size()) {
            return null;
        }

        return mmxContactsList.get(index);
    }

    public String getCurrentSipAddress() {
        // Reads the preference only while the cached value is null or blank. Once a non-blank
        // address is loaded, it is reused without reading the preference again.
        if (currentSipAddress == null || currentSipAddress.trim().isEmpty()) {
            currentSipAddress = Preferences.get("sip", "");
        }
        return currentSipAddress;
    }

    public String getMediaMailAdminAddress() {
        return mediaMailAdminAddress;
    }

    public String getFirewallSettingsTestAddress() {
        return firewallSettingsTestAddress;
    }

    public int getDesiredStartTab() {
        return desiredStartTab;
    }

    public int getDefaultStartTab() {
        return defaultStartTab;
    }

    public boolean isCallToMediaMail(String address) {
        final String mediaMailAdminAddress = getMediaMailAdminAddress();
        if (mediaMailAdminAddress == null) {
            return false;
        }

        // Only the part before the first '@' is used. An address made only of '@' characters
        // splits into an empty array, which is why the length check exists.
        final String[] mediaMailAdmin = mediaMailAdminAddress.split("@");
        if (mediaMailAdmin.length == 0) {
            return false;
        }

        // For an admin address "mm@host", the prefix is "mm_MN_". So "sip:mm_MN_7@host",
        // "sips:mm_MN_7@host" and "mm_MN_7" all count as media mail calls.
        String admin = mediaMailAdmin[0] + "_MN_";
        return address.startsWith("sips:" + admin) ||
               address.startsWith("sip:" + admin) ||
               address.startsWith(admin);
    }

    public Settings getSettings() {
        return settings;
    }

    public int getTextSetting() {
        return textSetting;
    }

    public int getLoginError() {
        return loginError;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getHttpDomain() {
        return httpDomain;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public String getDisplaySipAddress() {
        return displaySipAddress;
    }

    public String getVersion() {
        return version;
    }

    public String getUserAgentExtra() {
        // The extra part of the user agent comes from a string resource, and a null becomes "".
        String ret_value = myMMXtcApplication.getContext().getString(R.string.config_user_agent_extra);
        return ret_value == null ? "" : ret_value;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public String getGcmAuthorizedEntity() {
        return gcmAuthorizedEntity;
    }

    public int getRingingTimeout() {
        return ringingTimeout;
    }

    public Drawable getNoWebCamDrawable() {
        return noWebCamDrawable;
    }

    public synchronized NetworkProtocol getProtocol() {
        return NetworkProtocol.Tcp;
    }


    public synchronized int getCameraDeviceId() {
        return linphoneManager.getCameraDeviceId();
    }

    public synchronized int getCpuScore() {
        return 200;
    }


    public List<String> getVideoCodecs() {
        return videoCodecs;
    }

    public List<String> getAudioCodecs() {
        return audioCodecs;
    }

    public List<String> getTextCodecs() {
        return textCodecs;
    }

    public List<String> getVisibleTabs() {
        return visibleTabs;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public String[] getIpLookupUrls() {
        return ipLookupUrls;
    }

    public void deleteMessage(Message message) {
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            // Matches by message id, not by object identity, and removes only the first match.
            if ( ((Message)it.next()).getId().equals(message.getId())) {
                it.remove();
                break;
            }
        }
    }

    public List<ContactItem> getServiceContacts() {
        return serviceContacts;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public boolean isDialogDismissed() {
        return isDialogDismissed;
    }

    public boolean isPastSplash() {
        return isPastSplash;
    }

    public boolean haveUnreadMessages() {
        // setMessages can store null, so the null check is needed before iterating.
        if (messages == null) {
            return false;
        }

        for (Message message : messages) {
            if (!message.isRead()) {
                return true;
            }
        }

        return false;
    }

    public boolean haveMissedCalls() {
        return haveMissedCalls;
    }

    public void setHaveMissedCalls(boolean haveMissedCalls) {
        this.haveMissedCalls = haveMissedCalls;
    }

    public synchronized boolean isStreamsInitialized() {
        return true;
    }

    public synchronized boolean isUsingStun() {
        return false;
    }

    public boolean canCall() {
        return canCall;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public boolean isInsideCallView() {
        return isInsideCallView;
    }

    public boolean isShowingCallOptions() {
        return isShowingCallOptions;
    }

    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    public boolean isAudioAvailable() {
        return audioAvailable;
    }

    public boolean isTextAvailable() {
        return textAvailable;
    }

    public boolean isVideoAgreed() {
        return videoAgreed;
    }

    public boolean isAudioAgreed() {
        return audioAgreed;
    }

    public boolean isTextAgreed() {
        return textAgreed;
    }

    public boolean isCallUsingVideo() {
        return callUseVideo;
    }

    public boolean isCallUsingAudio() {
        return callUseAudio;
    }

    public boolean isCallUsingText() {
        return callUseText;
    }

    public boolean isCallTextBackgroundActive() {
        return callTextBackgroundActive;
    }

    public boolean isCallDtmfActive() {
        return callDtmfActive;
    }

    public boolean isCameraMuted() {
        return isCameraMuted;
    }

    public boolean isMicMuted() {
        return isMicMuted;
    }

    public boolean isSpeakerActive() {
        return isSpeakerActive;
    }

    public boolean isServiceBound() {
        return isServiceBound;
    }

    public boolean isScreenInactive() {
        return isScreenInactive;
    }

    public boolean isUsingMediaProxy() {
        return isUsingMediaProxy;
    }

    public boolean isNetworkSolved() {
        return isNetworkSolved;
    }

    public boolean isComingFromCall() {
        return isComingFromCall;
    }

    public boolean isAllowedToSaveText() {
        return isAllowedToSaveText;
    }

    public boolean isSrtpEnabled() {
        return isSrtpEnabled;
    }

    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    public boolean isHDVideoEnabled() {
        return isHDVideoEnabled;
    }

    public boolean isKnockKnockActive() {
        return isKnockKnockActive;
    }

    public void setIsAllowedToSaveText(boolean isAllowedToSaveText) {
        this.isAllowedToSaveText = isAllowedToSaveText;
    }

    public void setIsSrtpEnabled(boolean isSrtpEnabled) {
        this.isSrtpEnabled = isSrtpEnabled;
    }

    public void setUsingMediaProxy(boolean usingMediaProxy) {
        isUsingMediaProxy = usingMediaProxy;
        // Also stores the choice through Settings once init has created it. Before that, only the
        // field changes.
        if (settings != null) {
            settings.setUseMediaProxyValue(usingMediaProxy);
        }
    }

    public boolean isTablet() {
        // The screen_type resource decides tablet layout. Its value is compared to "tablet"
        // ignoring case.
        return myMMXtcApplication.getContext().getString(R.string.screen_type).equalsIgnoreCase("tablet");
    }

    public String getCurrentReceivedChat() {
        return currentReceivedChat.toString();
    }

    public String getCurrentSentChat() {
        return currentSentChat;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void setMainTabVariableButtons(TabViewButton historyTab, TabViewButton messagesTab) {
        historyTabButton = historyTab;
        messagesTabButton = messagesTab;
    }

    public void setIsComingFromCall(boolean isComingFromCall) {
        this.isComingFromCall = isComingFromCall;
    }

    public void setIsPastSplash(boolean isPastSplash) {
        this.isPastSplash = isPastSplash;
    }

    public void setCanCall(boolean canCall) {
        this.canCall = canCall;
    }

    public void setUseAudio(boolean useAudio) {
        if (linphoneManager != null) {
            linphoneManager.setUseAudioInCall(useAudio);
        }
    }

    public void setUseVideo(boolean useVideo) {
        if (linphoneManager != null) {
            linphoneManager.setUseVideoInCall(useVideo);
        }
    }

    public void setUseText(boolean useText) {
        if (linphoneManager != null) {
            return;
        }
    }

    public void setDesiredStartTab(int tabNumber) {
        desiredStartTab = tabNumber;
    }

    public void setRingingTimeout(int timeout) {
        this.ringingTimeout = timeout;
    }

    public void setLoginError(int loginError) {
        this.loginError = loginError;
    }

    public void setSipDomain(String domain) {
        this.domain = domain;
    }

    public void setGcmToken(String token) {
        gcmToken = token;
    }

    public void setGcmAuthorizedEntity(String entity) {
        gcmAuthorizedEntity = entity;
    }

    public void setDomain(String domain) {
        // The value is trimmed and also becomes the HTTP domain. setSipDomain, by contrast, stores
        // the domain untrimmed and leaves httpDomain alone.
        this.domain = domain.trim();
        httpDomain = this.domain;
    }

    public boolean setStartTab(String startTab) {
        // Compares case-insensitively against the sorted visible tabs. When nothing matches, it
        // returns false and leaves both start tab indexes unchanged.
        for (int i = 0; i < visibleTabs.size(); i++) {
            String tab = visibleTabs.get(i);
            if (tab.equalsIgnoreCase(startTab)) {
                desiredStartTab = i;
                defaultStartTab = i;
                return true;
            }
        }
        return false;
    }

    public void setIsBackground(boolean isBackground) {
        this.isBackground = isBackground;

        // A job is scheduled or cancelled on every call, even if the state did not change.
        // Scheduling uses setReplaceCurrent, so repeated background calls replace the one
        // keep-alive job instead of adding more.
        if (this.isBackground) {
            // Start keep alive if running in background
            startJobService();
        }
        else {
            // Stop keep alive if running in foreground
            stopJobService();
        }
    }

    public void setIsInsideCallView(boolean insideCall) {
        isInsideCallView = insideCall;
    }

    public void setScreenIsInactive(boolean inactive) {
        isScreenInactive = inactive;
    }

    public void setDisplayAddress(String displayAddress) {
        if (linphoneManager != null) {
            return;
        }

        this.displayAddress = displayAddress;
        if (!this.displayAddress.startsWith("\"") || !this.displayAddress.endsWith("\"")) {
            this.displayAddress = "\"" + displayAddress + "\"";
        }
    }

    public void setDisplaySipAddress(String displayAddress) {
        this.displaySipAddress = displayAddress;
    }

    public void setNetworkType(boolean wifi) {
        if (linphoneManager != null) {
            linphoneManager.setUsingWifi(wifi);
        }
        setBitrates();
    }

    public void setBitrates() {
        // Each setting holds a level, not a rate. getBandwidthLimit maps level 0 to
        // limitBandwidthLevel1, level 1 to level 2 and anything else to level 3. All three are 0
        // until their setters run.
        int wifiBitrate  = getBandwidthLimit(getSettings().getWifiBandwidth());
        int mobileDataBitrate  = getBandwidthLimit(getSettings().getMobileDataBandwidth());

        Log.d("myMMXtc", "setBitrates: wifiBitrate=" + wifiBitrate + ", mobileDataBitrate=" + mobileDataBitrate);

        if (linphoneManager != null) {
            linphoneManager.setBitrates(wifiBitrate,mobileDataBitrate);
        }
    }

    public void configureHwAccel() {
        if (linphoneManager != null) {
            linphoneManager.configH264HardwareAccel();
        }
    }

    public void setVersion(String version) {
        String base_agent_string = "myMMXtc-android-";

        this.version = version;
        // The user agent is built as prefix, then resource extra, then version. With an empty
        // extra and version "1.2", this gives "myMMXtc-android-1.2".
        setUserAgent(base_agent_string + getUserAgentExtra() + getVersion());
    }

    public void setTextSetting(int setting) {
        textSetting = setting;
    }

    public void setAvailableMedia(int avail) {
        // Bit 1 is text, bit 2 is audio and bit 4 is video. For example, avail = 6 enables audio
        // and video and disables text.
        textAvailable = (avail & 1) > 0;
        audioAvailable = (avail & 2) > 0;
        videoAvailable = (avail & 4) > 0;

        // Audio is also gated by the user's audio setting. This needs settings, which init
        // creates.
        setUseAudio(audioAvailable && settings.isUseAudio());
        setUseVideo(videoAvailable);
        setUseText(textAvailable);
    }

    public void setIsShowingCallOptions(boolean showing) {
        isShowingCallOptions = showing;
    }

    public void setIsServiceBound(boolean isBound) {
        isServiceBound = isBound;
    }


    public void setIsCallTextBackgroundActive(boolean active) {
        callTextBackgroundActive = active;
    }

    public void setIsCallDtmfActive(boolean active) {
        callDtmfActive = active;
    }

    public void setIsNetworkSolved(boolean networkSolved) {
        isNetworkSolved = networkSolved;
    }


    public void setMediaPortRange(int minPort, int maxPort) {
        if (linphoneManager != null) {
            linphoneManager.setMediaPortRange(minPort,maxPort);
        }
    }

    public void setEncryption(int encryptionMethod) {
        if (linphoneManager != null) {
            linphoneManager.setEncryptionPolicy(encryptionMethod);
        }
    }

    public void setUseAutomaticGainControl(boolean useAutomaticGainControl) {
        if (linphoneManager != null) {
            return;
        }
    }


    public void setUseEchoCancellation(boolean useEchoCancellation) {
        if (linphoneManager != null) {
            linphoneManager.setEchoCancellation(useEchoCancellation);
        }
    }

    public void setVisibleTabs(String visibleTabString) {
        if (visibleTabString == null || visibleTabString.isEmpty()) {
            // A null or empty string falls back to the four standard tabs.
            visibleTabString = "history,contacts,dialer,messages";
        }
        visibleTabs.clear();

        String[] visibleTabArray = visibleTabString.split(",");
        for (String tab : visibleTabArray) {
            // Empty pieces from doubled commas are skipped, and the rest are trimmed before being
            // added.
            if (tab != null && !tab.equals(",") && !tab.equals("")) {
                visibleTabs.add(tab.trim());
            }
        }
        // Sorting keeps the tab order fixed no matter how the server string orders it.
        reOrderVisibleTabs();
    }

    private void reOrderVisibleTabs() {
        // A bubble sort that starts over after every swap, and ends when a full pass makes no
        // swap. For example, "messages,history,dialer" becomes "history,dialer,messages".
        boolean switchedPlacement;
        do {
            switchedPlacement = false;
            for (int i = 0; i <  visibleTabs.size() - 1; i++) {
                switchedPlacement = swapVisibleTabArrayPlacement(i);
                if (switchedPlacement) {
                    break;
                }
            }
        } while (switchedPlacement);
    }

    /**
     * Matches exact, case-sensitive names. Unknown names rank 1000, so they sort after all known
     * tabs and keep their order relative to each other.
     */
    private int getTabValue(String value) {
        if (value.equals("history")) {
            return 0;
        }
        else if (value.equals("contacts")) {
            return 1;
        }
        else if (value.equals("dialer")) {
            return 2;
        }
        else if (value.equals("messages")) {
            return 3;
        }
        else if (value.equals("settings")) {
            return 4;
        }
        else {
            return 1000;
        }
    }

    private boolean swapVisibleTabArrayPlacement(int index) {
        String value1 = visibleTabs.get(index);
        String value2 = visibleTabs.get(index+1);

        // Only a strictly greater rank swaps, so equal ranks never swap and the sort stays stable
        // and ends.
        if (getTabValue(value1) > getTabValue(value2)) {
            // Switch places
            visibleTabs.set(index,value2);
            visibleTabs.set(index+1,value1);
            return true;
        }
        return false;
    }

    public void acquireWakelock() {
        PowerManager powerManager = (PowerManager) myMMXtcApplication.getContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. The field holds
        // only the latest lock, so each acquire must be paired with releaseWakelock before
        // acquiring again.
        wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNjfdhotDimScreen");
        wakelock.acquire();
    }

    public void releaseWakelock() {
        if (wakelock != null) {
            // The field is cleared after release, so a second release call does nothing.
            wakelock.release();
            wakelock = null;
        }
    }

    public void setRoute(String route) {
        if (linphoneManager != null) {
            linphoneManager.setRoute(route);
        }
    }


    public void setCurrentSipAddress(String sipAddress) {
        currentSipAddress = sipAddress;
    }

    public void setMediaMailAdminAddress(String mediaMailAdminAddress) {
        this.mediaMailAdminAddress = mediaMailAdminAddress;
    }

    public void setFirewallSettingsTestAddress(String testAddress) {
        this.firewallSettingsTestAddress = testAddress;
    }

    public boolean isLandscape() {
        return myMMXtcApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public synchronized void setProtocol(NetworkProtocol protocol) {
        if (linphoneManager != null) {
            linphoneManager.setProtocol(protocol);
        }
    }

    public void setMessages(List<Message> ms) {
        messages = ms;
    }

    public void setServiceContacts(List<Map<String, String> > mapItems) {
        // The same list object is cleared and reused when it already exists, so other code holding
        // it sees the new items.
        if (serviceContacts != null) {
            serviceContacts.clear();
        }
        else {
            serviceContacts = new ArrayList<ContactItem>();
        }

        for (Map<String, String> m : mapItems) {
            ContactItem item = new ContactItem();
            item.setDisplayName(m.get("text"));
            item.setSipAddress(m.get("address"));
            item.setImageUrl(m.get("icon"));
            item.setQuickDial(m.get("quickDial"));
            // The id -100 marks service contacts, unlike user contacts, which take their id from
            // the map.
            item.setId(-100);
            serviceContacts.add(item);
            // The item is also appended to the shared contacts list, which this method does not
            // clear.
            getContactsList().add(item);
        }
    }

    public void setUserContacts(List<Map<String, String> > mapItems) {
        for (Map<String, String> m : mapItems) {
            ContactItem item = new ContactItem();
            String id = m.get("id");
            if (id != null) {
                // A non-numeric id throws NumberFormatException. A missing id leaves ContactItem's
                // default id.
                item.setId(Integer.parseInt(id));
            }
            item.setDisplayName(m.get("text"));
            item.setSipAddress(m.get("address"));
            item.setImageUrl(m.get("icon"));
            item.setInfo(m.get("info"));
            item.setQuickDial(m.get("quickDial"));
            getContactsList().add(item);
        }
    }

    public void setUserInfo(String username, String password) {
        // Both values are trimmed, so a null argument throws NullPointerException.
        this.username = username.trim();
        this.password = password.trim();
    }

    public void setCurrentSentChat(String currentSentChat) {
        this.currentSentChat = currentSentChat;
    }


    public boolean hasFirewallSettingsTestAddress() {
        return getFirewallSettingsTestAddress() != null &&
                !getFirewallSettingsTestAddress().isEmpty();
    }

    public void startCallDebugTimer(final InCallStatsCallback callback) {
        // Restarting stops any earlier timer first, so only one stats timer ever runs.
        if (callDebugStatsTimer != null) {
            stopCallDebugTimer();
        }
        callDebugStatsTimer = new Timer();

        int millisecondsBetweenStats = 2000;

        // The TimerTask runs on the timer's own thread. It only posts work to the UI handler, so
        // the manager queries and the callback run on the UI thread.
        callDebugStatsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                getUiHandler().post(new Runnable() {
                    public void run() {
                        // The timer ends itself when no call remains, so callers do not have to
                        // stop it after hangup.
                        if (!isCallNull()) {

                            // Stats type 0 is video, 1 is audio and 2 is text, the same numbering
                            // the codec methods use for rtp. Media not in use is passed as null.
                            InCallStats videoStats = isCallUsingVideo() ? getRtpStats(0) : null;
                            InCallStats audioStats = isCallUsingAudio() ? getRtpStats(1) : null;
                            InCallStats textStats  = isCallUsingText()  ? getRtpStats(2)  : null;

                            String sendSize  = getVideoSize(true);
                            String recvSize  = getVideoSize(false);

                            callback.onStats(videoStats, audioStats, textStats, sendSize, recvSize);
                        }
                        else {
                            stopCallDebugTimer();
                        }
                    }
                });

            } }, 500, millisecondsBetweenStats); // first run after 500 ms, then every 2000 ms
    }

    /**
     * Formats as "(640x480@30)". Returns an empty string when there is no manager or no size. true
     * gives the sent size and false the received size.
     */
    private String getVideoSize(boolean sent) {
        String ret_value = "";

        if (linphoneManager != null) {
            // The frame rate is queried even when the size is null. Only a null size leaves the
            // result empty.
            VideoSize videoSize = linphoneManager.getCallVideoSize(sent);
            int fps = linphoneManager.getCallFps(sent);

            if (videoSize != null) {
                ret_value = "("+videoSize.width+"x"+videoSize.height+"@"+fps+")";
            }
        }

        return ret_value;
    }

    private InCallStats getRtpStats(int rtpType) {
        if (linphoneManager != null) {
            return linphoneManager.getCallStats(rtpType);
        }
        return null;
    }

    public void stopCallDebugTimer() {
        // Cancels, purges and clears the field, so a second call does nothing and
        // startCallDebugTimer can create a new timer.
        if (callDebugStatsTimer != null) {
            callDebugStatsTimer.cancel();
            callDebugStatsTimer.purge();
            callDebugStatsTimer = null;
        }
    }


    public void enableSpeaker(boolean enable) {
        isSpeakerActive = enable;

        AudioManager audioManager = (AudioManager) myMMXtcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);

        // When the media library's Hacks check asks for it, the audio mode is also switched
        // between in-call and normal along with the speaker.
        if (Hacks.needGalaxySAudioHack()) {
            audioManager.setMode(enable ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
        }

        // Platforms older than ECLAIR use the old routing API. Newer ones use setSpeakerphoneOn.
        if (Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)) {
            audioManager.setRouting(AudioManager.MODE_NORMAL, (isSpeakerActive?AudioManager.ROUTE_SPEAKER:AudioManager.ROUTE_EARPIECE), AudioManager.ROUTE_ALL);
        } else {
            audioManager.setSpeakerphoneOn(isSpeakerActive);
        }
    }

    public void adjustVolume(int i) {
        AudioManager audioManager = (AudioManager) myMMXtcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only the sign matters. Negative lowers the volume, while zero or positive raises it, by
        // one step of the voice-call stream with no flags.
        int direction = (i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, 0);
    }

    public void preCallInitialize() {
        // The manager must exist here. For example, video agreed and available gives callUseVideo
        // true, but audio agreed with the audio setting off gives callUseAudio false.
        videoAgreed = linphoneManager.callHasVideo();
        audioAgreed = linphoneManager.callHasAudio();
        textAgreed  = linphoneManager.callHasText();

        callUseVideo = videoAvailable && videoAgreed;
        callUseAudio = audioAvailable && settings.isUseAudio() && audioAgreed;
        callUseText = textAvailable && textAgreed;

        // Per-call UI state and both chat mirrors are reset, so nothing carries over from the last
        // call.
        callTextBackgroundActive = false;
        callDtmfActive = false;
        isCameraMuted = false;
        isMicMuted = false;
        isSpeakerActive = false;
        isShowingCallOptions = false;
        textSetting = 0;
        currentReceivedChat = new StringBuffer();
        currentSentChat = new String();
    }

    private void copyNoWebCamImage(Context context, String fileDir) {
        try {
            // Copies the asset in 4096-byte chunks until read returns -1. Any exception ends the
            // copy silently; init then tries to read the file and logs an IOException if it is
            // missing.
            InputStream is = context.getAssets().open("static_image.jpg");
            File f = new File(fileDir,"static_image.jpg");
            FileOutputStream fos = new FileOutputStream(f);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
                fos.write(buffer, 0, bytesRead);
            }

            fos.flush();
            fos.close();
            is.close();
        }
        catch (Exception e) {
        }
    }

    public void createConnectionStateHandler() {
        connectionStateHandler = new ConnectionStateHandler();
    }

    public synchronized void init(Context context) {
        // The instance is published first, so code reached from the rest of init can already call
        // getInstance.
        instance = this;

        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        uiHandler = new Handler();

        // A config flag counts as on only when its resource string equals "true", ignoring case.
        String debug = context.getString(R.string.config_debug);
        isDebugEnabled = (debug != null) && debug.equalsIgnoreCase("true");
        String hd_video = context.getString(R.string.config_enable_hd_video);
        isHDVideoEnabled = (hd_video != null) && hd_video.equalsIgnoreCase("true");

        linphoneManager = new LinphoneManager(context);

        Log.d("myMMXtc", "Core.init() isExited="+Core.isExited());

        connectionManager = new ConnectionManager();
        connectionManager.init(context);

        // If the background service is already running, it is told to enter the background state.
        CoreService coreService = CoreService.getInstance();
        if (coreService!=null) {
            coreService.enterBackground();
        }

        // Copy the no-webcam image to the files dir and use it as the static picture.
        String systemDir = context.getFilesDir() + File.separator;
        String noWebCamImage = systemDir + "static_image.jpg";
        // The file must be copied before the manager is given its path and before the drawable is
        // decoded from it.
        copyNoWebCamImage(context, systemDir);
        if (linphoneManager!=null) {
            linphoneManager.setStaticPicture(noWebCamImage);

        }
        InputStream stream;
        try {
            // Failure to read the image only prints the trace, and noWebCamDrawable stays null.
            stream = new FileInputStream(noWebCamImage);
            noWebCamDrawable = Drawable.createFromStream(stream, null);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // One timer runs for the life of the Core and is cancelled in close.
        iterateTimer = new Timer();

        TimerTask iterateTask = new TimerTask() {
            public void run() {
                // After setExited, ticks keep firing but do no work.
                if (Core.isExited()) {
                    Log.d("myMMXtc","iterateTimer is running but Core is exited.");
                    return;
                }

                // Listeners registered through addEventListener or removeEventListener are only
                // queued. They are merged here on the timer thread, so a listener added now misses
                // every event fired before the next tick, which comes within about 100 ms. Each
                // queue is locked while it is merged, as it is while a listener is queued.
                synchronized (eventListenersToAdd) {
                    for (CoreEventListener l : eventListenersToAdd) {
                        eventListeners.add(l);
                    }
                    eventListenersToAdd.clear();
                }
                synchronized (eventListenersToRemove) {
                    for (CoreEventListener l : eventListenersToRemove) {
                        eventListeners.remove(l);
                    }
                    eventListenersToRemove.clear();
                }

                // Drop null listeners
                for (int i = eventListeners.size() - 1; i >= 0; i--) {
                    // Walking from the end means removing index i never shifts an element that is
                    // still to be checked.
                    if (eventListeners.get(i) == null) {
                        eventListeners.remove(i);
                    }
                }

                // iterateCore is synchronized on this Core, so each tick waits for any
                // synchronized call in progress.
                iterateCore();
            }
        };
        // The first tick runs at once, then one every 100 ms at a fixed rate.
        iterateTimer.scheduleAtFixedRate(iterateTask,0, 100);
		settings = new Settings();
    }

    public synchronized void refreshRegister() {
        // The flag stays true until a registration callback clears it.
        ongoingSipRegistration = true;
        if (linphoneManager != null) {
            linphoneManager.refreshRegisters();
        }
    }

    public synchronized void iterateCore() {
        if (linphoneManager != null) {
            linphoneManager.iterateCore();
        }
    }


    public void setAvailableCodecs(String aVideoCodecsString, String aAudioCodecsString, String aTextCodecsString) {
        // Clearing first means the lists reflect only the latest server strings, never a mix with
        // earlier ones.
        clearCodecs();

        if (aVideoCodecsString != null) {
            // The server list is also passed to Settings as the codecs shown to the user.
            settings.setVisibleVideoCodecs(splitCodecString(aVideoCodecsString));
            videoCodecs.addAll(splitCodecString(aVideoCodecsString));
        }

        if (aAudioCodecsString != null) {
            settings.setVisibleAudioCodecs(splitCodecString(aAudioCodecsString));
            audioCodecs.addAll(splitCodecString(aAudioCodecsString));
        }

        if (aTextCodecsString != null) {
            List<String> textCodecs = splitCodecString(aTextCodecsString);

            // Remove the RED text codec
            int redIndex = -1;
            // If several names contain "red" in any case, only the one with the highest index is
            // removed. For example, "t140,red" leaves only t140.
            for (int i = 0; i < textCodecs.size(); i++) {
                if (textCodecs.get(i).toLowerCase().contains("red")) {
                    redIndex = i;
                }
            }
            if (redIndex > -1) {
                textCodecs.remove(redIndex);
            }
            settings.setVisibleTextCodecs(textCodecs);
            this.textCodecs.addAll(textCodecs);
        }

        // The local list above is scoped to the text branch, so the checks below read the
        // fields. A medium whose list ends up empty is marked unavailable, and only
        // setAvailableMedia sets these flags back to true.
        if (videoCodecs.size() == 0) {
            videoAvailable = false;
            setUseVideo(false);
        }
        if (audioCodecs.size() == 0) {
            audioAvailable = false;
            setUseAudio(false);
        }
        if (textCodecs.size() == 0) {
            textAvailable = false;
            setUseText(false);
        }

        // Pushes the result, filtered by the user's saved choices, to the media engine.
        applyCodecSettings();
    }

    public void clearCodecs() {
        videoCodecs.clear();
        audioCodecs.clear();
        textCodecs.clear();
    }

    private List<String> splitCodecString(String codecString) {
        List<String> result = new ArrayList<String>();

        // "H264/90000, VP8" splits to H264 and VP8: any rate after '/' is dropped and the spaces
        // are trimmed.
        String[] codecArray = codecString.split(",");
        for (String codec : codecArray) {
            if (codec.length() > 0 && !codec.equals("")) {
                if (codec.contains("/")) {
                    codec = codec.split("/")[0].trim();
                }
                else {
                    codec = codec.trim();
                }

                if (linphoneManager != null) {
                    result.add(codec);
                }
            }
        }

        return result;
    }

    public void applyCodecSettings() {
        Log.d("myMMXtc", "applying codec settings...");
        if (linphoneManager != null) {
            // The branch sends the three codec lists either to the manager as a list or one by one
            // through addCodec.
            applyCodecsForLinphoneManager(0,videoCodecs,settings.getSavedVideoCodecs());
            applyCodecsForLinphoneManager(1,audioCodecs,settings.getSavedAudioCodecs());
            applyCodecsForLinphoneManager(2,textCodecs,settings.getSavedTextCodecs());
        }
        else {
            applyCodecs(0,videoCodecs,settings.getSavedVideoCodecs());
            applyCodecs(1,audioCodecs,settings.getSavedAudioCodecs());
            applyCodecs(2,textCodecs,settings.getSavedTextCodecs());
        }
    }

    public void applyCodecsForLinphoneManager(int rtp, List<String> codecs, List<CodecSettingItem> savedCodecs) {
        // Resets the SafeText flag before the list is rebuilt.
        clearCodecs(rtp);

        List<String> linphoneCodecs = new ArrayList<String>();

        if (codecs != null) {
            // Keeps the server order but only the saved entries marked as checked, lowercased.
            // Given server codecs H264 and VP8, with H264 checked and VP8 unchecked, this yields
            // just "h264". Codecs missing from the saved list are dropped.
            for (String codec : codecs) {
                CodecSettingItem item = getCodecFromList(savedCodecs, codec);
                if (item != null && item.isChecked()) {
                    linphoneCodecs.add(item.getName().toLowerCase());
                }
            }
        }

        // Any rtp other than 0 or 1 goes to the text codecs.
        switch (rtp) {
            case 0: {
                linphoneManager.setVideoCodecs(linphoneCodecs);
                break;
            }
            case 1: {
                linphoneManager.setAudioCodecs(linphoneCodecs);
                break;
            }
            default: {
                linphoneManager.setTextCodecs(linphoneCodecs);
                break;
            }
        }
    }

    private void applyCodecs(int rtp, List<String> codecs, List<CodecSettingItem> savedCodecs) {
        clearCodecs(rtp);

        if (codecs != null) {
            for (String codec : codecs) {
                CodecSettingItem item = getCodecFromList(savedCodecs, codec);

                if (item != null && item.isChecked()) {
                    addCodec(item.getName(),rtp);
                }
            }
        }
    }

    private CodecSettingItem getCodecFromList(List<CodecSettingItem> savedCodecs, String name) {
        // Matches exact, case-sensitive names and returns the first match.
        for (CodecSettingItem item : savedCodecs) {
            if (item.getName().equals(name)) {
                return item;
            }
        }

        return null;
    }

    public void hideKeyBoard() {
        Activity act = myMMXtcApplication.getInstance().getCurrentActivity();
        if (act != null) {
            InputMethodManager mgr = (InputMethodManager) myMMXtcApplication.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses the current activity's root window token, so the keyboard hides whichever view
            // holds focus.
            mgr.hideSoftInputFromWindow(act.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    public void updateActivityOrientation(Activity act) {
        if (act != null && !act.isFinishing()) {
            // Tablets are locked to sensor landscape and phones to sensor portrait, each allowing
            // both rotations of that orientation.
            if (isTablet()) {
                setActivityOrientation(act, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                setActivityOrientation(act, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    private void setActivityOrientation(Activity act, int orientation) {
        if (act != null) {
            // The orientation is requested only when it differs from the current request, so
            // repeated calls make no change.
            if (act.getRequestedOrientation() != orientation) {
                act.setRequestedOrientation(orientation);
            }
        }
    }

    public void updateMainTabIcons() {
        // Icons update only while the service is not bound. Each tab has four icons, one for each
        // combination of selected state and notification state.
        if (!isServiceBound()) {
            if (historyTabButton != null) {
                if (historyTabButton.isActive()) {
                    historyTabButton.updateIcon(haveMissedCalls() ? R.drawable.ico_history_notification_selected : R.drawable.ico_history_selected);
                }
                else {
                    historyTabButton.updateIcon(haveMissedCalls() ? R.drawable.ico_history_notification : R.drawable.ico_history);
                }
            }
            if (messagesTabButton != null) {
                if (messagesTabButton.isActive()) {
                    messagesTabButton.updateIcon(haveUnreadMessages() ? R.drawable.ico_messages_notification_selected : R.drawable.ico_messages_selected);
                }
                else {
                    messagesTabButton.updateIcon(haveUnreadMessages() ? R.drawable.ico_messages_notification : R.drawable.ico_messages);
                }
            }
        }
    }


    public void enableCanCall() {
        canCall = true;
        // Re-applies the media choice from availability and settings after a call, which undoes
        // per-call changes.
        setUseAudio(isAudioAvailable() && settings.isUseAudio());
        setUseVideo(isVideoAvailable());
        setUseText(isTextAvailable());
    }

    public synchronized void close() {
        // Stops the connection manager and the iterate timer, but leaves the media manager
        // running.
        if (connectionManager != null) {
            connectionManager.close();
        }

        if (iterateTimer != null) {
            iterateTimer.cancel();
            iterateTimer.purge();
        }
    }

    public synchronized void findLocalIp() {
        if (linphoneManager != null) {
            return;
        }
    }


    public synchronized String getLocalIp() {
        return "";
    }

    public synchronized boolean call(String address) {
        return call(address,0);
    }

    public synchronized boolean call(String address, int mediaNumber)
    {
        // Chat mirrors are reset before dialing, so text from the last call is gone.
        currentReceivedChat = new StringBuffer();
        currentSentChat = new String();

        // Each medium needs the dialer setting and server availability, and audio also needs the
        // audio setting. For example, dialer video on but video unavailable gives no video.
        boolean audio = settings.isDialerUseAudio();
        boolean video = settings.isDialerUseVideo();

        setUseAudio(audio && isAudioAvailable() && settings.isUseAudio());
        setUseVideo(video && isVideoAvailable());
        setUseText(isTextAvailable());

        if (linphoneManager != null) {
            // A positive mediaNumber selects the manager's two-argument call. Zero or negative
            // uses the plain one.
            if (mediaNumber > 0) {
                linphoneManager.call(address,mediaNumber);
            }
            else {
                linphoneManager.call(address);
            }
        }

        // Calls to the media mail prefix are not added to the call history.
        if (!isCallToMediaMail(address)) {
            CallHistory.newCallLog(CallLogItem.DIRECTION_OUTGOING, address, address);
        }

        // Returns true whether or not the manager existed to place the call.
        return true;
    }

    public synchronized void updateCall() {
        if (linphoneManager != null) {
            return;
        }
    }

    public synchronized void muteMic(boolean mute) {
        isMicMuted = mute;
        if (linphoneManager != null) {
            linphoneManager.muteMic(isMicMuted);
        }
    }

    public synchronized void muteCamera(boolean mute) {
        isCameraMuted = mute;
        if (linphoneManager != null) {
            linphoneManager.muteCamera(isCameraMuted);
        }
    }

    public synchronized void terminateCall() {
        // Calling is re-enabled and the call log and text timestamp are reset before the manager
        // hangs up.
        enableCanCall();
        CallHistory.clearCallLog();
        setCallLastReceived4103Text(0);
        if (linphoneManager != null) {
            linphoneManager.hangup();
        }
    }

    public synchronized void answerCall() {
        // Calling is blocked while answering. It is allowed again by enableCanCall at hangup,
        // decline or close.
        setCanCall(false);
        if (linphoneManager != null) {
            linphoneManager.answer();

            // Agreed media are read only after answer, so they reflect the accepted call.
            videoAgreed = linphoneManager.callHasVideo();
            audioAgreed = linphoneManager.callHasAudio();
            textAgreed = linphoneManager.callHasText();
        }
        CallHistory.setCallAnswered();
    }

    public synchronized void onIncomingCallStreamsRunning() {
        videoAgreed = linphoneManager.callHasVideo();
        audioAgreed = linphoneManager.callHasAudio();
        textAgreed = linphoneManager.callHasText();
        preCallInitialize();
    }

    public synchronized void declineCall() {
        enableCanCall();
        CallHistory.clearCallLog();
        if (linphoneManager != null) {
            linphoneManager.decline();
        }
    }

    public synchronized boolean isCallNull() {
        if (linphoneManager != null) {
            // No manager, for example after logout, counts as no call.
            return !linphoneManager.isInCall();
        }
        return true;
    }

    public synchronized boolean isTlsEnabled() {
        if (linphoneManager != null) {
            return false;
        }
        return false;
    }

    public synchronized void setUseStun(boolean useStun) {
        if (linphoneManager != null) {
            linphoneManager.setUseStun(useStun);
        }
    }

    public synchronized void setStunServer(String server) {
        if (linphoneManager != null) {
            linphoneManager.setStunServer(server);
        }
    }


    public synchronized void setUserAgent(String userAgent) {
        if (linphoneManager != null) {
            linphoneManager.setUserAgent(userAgent);
        }
    }

    public synchronized void setDeviceRotation(int rotation) {
        if (linphoneManager != null) {
            linphoneManager.setDeviceRotation(rotation);
        }
    }

    public synchronized void setSipCredentials(String identity,  String proxyAddress, String secret) {
        // The proxy address is also stored as defaultRoute.
        defaultRoute = proxyAddress;
        if (linphoneManager != null) {
            linphoneManager.setSipCredentials( identity, proxyAddress, secret);
        }
    }



    public synchronized int setCameraDevice(int cameraId) {
        int ret_value = 0;

        // Returns 1 when the manager took the camera id and 0 when there is no manager.
        if (linphoneManager != null) {
            linphoneManager.setCameraDevice(cameraId);
            ret_value = 1;
        }

        return ret_value;
    }

    public synchronized void sipRegister(int expiretime) {
        // The flag is set before registering, so isOngoingSipRegistration is true even if no
        // manager exists.
        ongoingSipRegistration = true;
        if (linphoneManager != null) {
            linphoneManager.register(expiretime);
        }
    }

    public synchronized void sipAnswer(int expiretime) {
    }

    private int getCodecIndex(List<String> codecs, String codecName) {
        for (int i = 0; i < codecs.size(); i++) {
            if (codecs.get(i).equalsIgnoreCase(codecName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSafeTextPrioritized() {
        // getCodecIndex returns -1 when a name is absent. With text codecs SafeText at index 0 and
        // t140 at index 1, 0 < 1 is true. Without t140, nothing is below -1, so the result is
        // false.
        int safeTextIndex = getCodecIndex(textCodecs,"SafeText");
        int t140Index     = getCodecIndex(textCodecs,"t140");

        return useSafeTextInCall() && safeTextIndex < t140Index;
    }

    public synchronized void sendText(String pText, int algo)
    {
        if (linphoneManager != null) {

            // Text is sent first, then mirrored locally in currentSentChat.
            linphoneManager.sendText(pText);

        }

        String chars = getCurrentSentChat();
        // Only a text of exactly "\b" counts as a backspace. Longer text is appended as it is.
        if (pText.equals("\b")) {
            if (chars.length() > 0) {
                // Remove the last character if backspace and the string is not empty
                setCurrentSentChat(chars.substring(0, chars.length() - 1));
            }
        } else {
            setCurrentSentChat(chars + pText);
        }
    }



    public synchronized void initOutgoingStream() {
        if (linphoneManager != null) {
            return;
        }
    }


    public synchronized void startMediaStreams() {
        if (linphoneManager != null) {
            return;
        }
    }


    public synchronized void setVideoPreviewWindow(Object wid) {
        if (linphoneManager != null) {
            linphoneManager.setVideoPreviewWindow((SurfaceView) wid);
        }
    }

    public synchronized void setVideoWindow(Object wid) {
        if (linphoneManager != null) {
            linphoneManager.setVideoWindow((AndroidVideoWindowImpl) wid);
        }
    }

    public synchronized void addCodec( String name, int rtp) {
        // Only the flag for SafeText, matched ignoring case, is set here.
        if (linphoneManager != null && name.equalsIgnoreCase("SafeText")) {
            useSafeText = true;
        }
    }
    public synchronized void clearCodecs(int rtp) {
        if (linphoneManager != null) {
            useSafeText = false;
        }
    }

    public synchronized void logout() {

        // The connection manager is marked logged out, and the media manager is stopped and
        // dropped. After that, methods guarded by a null check do nothing.
        connectionManager.setIsLoggedOut(true);

        if (linphoneManager != null) {
            linphoneManager.stop();
            linphoneManager = null;
        }
    }

    public synchronized void sendDtmf(String digit) {
        if (linphoneManager != null) {
            // Only the first character is sent, so an empty string throws
            // StringIndexOutOfBoundsException.
            linphoneManager.sendDtmf(digit.charAt(0));
        }
    }

    public void stopKnockKnock() {
        deviceAlerter.stop();
    }


    public void addEventListener(CoreEventListener l) {
        // The queue is locked with the same object the timer task uses, so adding never overlaps a
        // merge.
        synchronized (eventListenersToAdd) {
            eventListenersToAdd.add(l);
        }
    }

    public void removeEventListener(CoreEventListener l) {
        synchronized (eventListenersToRemove) {
            eventListenersToRemove.add(l);
        }
    }

    public void onRegistrationSuccess(int pNumberRegistered) {
        // While the app exits, registration results only allow exit to go on. Listeners are not
        // told, and the registration flag is left unchanged.
        if (myMMXtcApplication.isExiting()) {
            myMMXtcApplication.canExit = true;
            return;
        }
        ongoingSipRegistration = false;
        for (CoreEventListener l : eventListeners) {
            l.onRegistrationSuccess(pNumberRegistered);

        }
    }

    public void onRegistrationFailure(int reason) {
        if (myMMXtcApplication.isExiting()) {
            myMMXtcApplication.canExit = true;
            return;
        }
        ongoingSipRegistration = false;
        for (CoreEventListener l : eventListeners) {
            l.onRegistrationFailure(reason);
        }
    }

    public void onOutgoingCallProceeding() {
        for (CoreEventListener l : eventListeners) {

            l.onOutgoingCallProceeding();
        }

    }

    public void onOutgoingCallRinging() {
        for (CoreEventListener l : eventListeners) {

            l.onOutgoingCallRinging();
        }

    }

    public void onOutgoingCallAnswered(int video_agreed, int audio_agreed, int text_agreed) {
        // Agreed media come from the manager's call state, so the manager must exist here.
        videoAgreed = linphoneManager.callHasVideo();
        audioAgreed = linphoneManager.callHasAudio();
        textAgreed = linphoneManager.callHasText();
        // Flags are recomputed before listeners run, so they read this call's media choices.
        preCallInitialize();

        Log.d("myMMXtc", "onOutgoingCallAnswered, agreed media, video=" + videoAgreed + ", audio=" + audioAgreed + ", text=" + textAgreed);

        for (CoreEventListener l : eventListeners) {
            l.onOutgoingCallAnswered();
        }
        // The call log entry is marked answered after listeners are notified.
        CallHistory.setCallAnswered();
    }

    public void onCallClosed() {
        // Any alert is stopped and calling re-enabled before listeners hear of the close. The call
        // log is cleared last.
        stopKnockKnock();
        enableCanCall();

        for (CoreEventListener l : eventListeners) {
            l.onCallClosed();
        }
        CallHistory.clearCallLog();
    }

    public void onIncomingCall(String caller_id, int video_agreed, int audio_agreed, int text_agreed) {
        // Only the value 1 means agreed, and any other value counts as false.
        videoAgreed = video_agreed == 1;
        audioAgreed = audio_agreed == 1;
        textAgreed = text_agreed == 1;
        if (linphoneManager != null) {
            // The local media choice for answering follows the dialer settings and availability,
            // as in call().
            boolean audio = settings.isDialerUseAudio() && isAudioAvailable();
            boolean video = settings.isDialerUseVideo() && isVideoAvailable();

            setUseAudio(audio && settings.isUseAudio());
            setUseVideo(video);
        }

        Log.d("myMMXtc", "onIncomingCall, agreed media, video="+video_agreed+", audio="+audio_agreed+", text="+text_agreed);

        for (CoreEventListener l : eventListeners) {
            l.onIncomingCall(caller_id);
        }
            // Incoming calls are always logged, with no check for the media mail prefix.
            CallHistory.newCallLog(CallLogItem.DIRECTION_INCOMING, caller_id, caller_id);
    }

    public void onOutgoingCallDeclined(int reason) {
        enableCanCall();

        for (CoreEventListener l : eventListeners) {
            l.onOutgoingCallDeclined(reason);
        }
        CallHistory.clearCallLog();
    }

    public void onIncomingCallCancelled() {
        enableCanCall();

        for (CoreEventListener l : eventListeners) {
            l.onIncomingCallCancelled();
        }
        CallHistory.clearCallLog();
    }

    public void onKnockKnock() {
        isKnockKnockActive = true;
        deviceAlerter.start(0,1000);
        for (CoreEventListener l : eventListeners) {
            l.onKnockKnock();
        }
    }

    public void onSlowStart(final int video_agreed, final int audio_agreed, final int text_agreed) {
        if (linphoneManager != null) {
            return;
        }
        final Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();
        if (activity != null && activity instanceof InCallActivity) {

            // Restarts the call screen on the UI thread. The current activity finishes with no
            // transition animation and a new InCallActivity is started after the flags are
            // updated.
            uiHandler.post(new Runnable() {
                public void run() {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                    videoAgreed = video_agreed != 0;
                    audioAgreed = audio_agreed != 0;
                    textAgreed = text_agreed != 0;
                    preCallInitialize();
                    Intent i = new Intent().setClass(activity, InCallActivity.class);
                    activity.startActivity(i);
                }
            });
        }
    }

    public void onNetworkSettingsDetectionSuccess() {
        for (CoreEventListener l : eventListeners) {
            l.onNetworkSettingsDetectionSuccess();
        }
    }

    public void onNetworkSettingsDetectionFailure(int code) {
        for (CoreEventListener l : eventListeners) {
            l.onNetworkSettingsDetectionFailure(code);
        }
    }

    private void appendReceivedText(String pText) {
        // Processes backspaces one character at a time. For example, "ab\bc" adds "ac", and a
        // backspace on an empty buffer is ignored.
        for (int i = 0; i < pText.length(); i++) {
            if (pText.charAt(i) == '\b') {
                if (currentReceivedChat.length() > 0) {
                    currentReceivedChat.deleteCharAt(currentReceivedChat.length() - 1);
                }
            }
            else {
                currentReceivedChat.append(pText.charAt(i));
            }
        }
    }


    public void onReceivedSafeText(String pText, int format) {
        Log.d("myMMXtc", "--------- safeText: "+pText);

        // The mirror is updated before listeners run, so getCurrentReceivedChat already includes
        // this text.
        appendReceivedText(pText);
        for (CoreEventListener l : eventListeners) {

            l.onReceivedSafeText(pText, format);
        }
    }

    public void onReceivedText(int character) {
        // The time of the last received real-time text is stored in milliseconds, and the
        // keep-alive callback updates it too.
        setCallLastReceived4103Text(System.currentTimeMillis());
        // The int is a Unicode code point. Character.toChars makes one char for BMP values and a
        // surrogate pair above 0xFFFF.
        String pText = new StringBuffer().append(Character.toChars(character)).toString();

        appendReceivedText(pText);
        for (CoreEventListener l : eventListeners) {
            l.onReceivedText(pText);
        }
    }

    public void onReceivedTextKeepAlive(int character) {
        Log.d("myMMXtc", "--------- onReceivedTextKeepAlive: character="+character);
        // A keep-alive only refreshes the timestamp and adds no text.
        setCallLastReceived4103Text(System.currentTimeMillis());
    }

    public synchronized void onInternalError(int errno) {}

    public synchronized void onReInvite(int video_agreed, int audio_agreed, int text_agreed) {
        // Re-invites use the same rule as incoming calls: only 1 means agreed.
        videoAgreed = video_agreed == 1;
        audioAgreed = audio_agreed == 1;
        textAgreed = text_agreed == 1;

        // Call use is recomputed here without resetting the per-call UI state that
        // preCallInitialize clears.
        callUseVideo = videoAvailable && videoAgreed;
        callUseAudio = audioAvailable && settings.isUseAudio() && audioAgreed;
        callUseText = textAvailable && textAgreed;
        for (CoreEventListener l : eventListeners) {
            l.onReInvite();
        }
    }

    public synchronized void onReInviteSent() {
        if (getConnectionManager()!=null) {
            // A sent re-invite hides the connection status banner.
            getConnectionManager().hideConnectionStatusBanner();
        }
    }

    public void dumpLog(String suffix) {
        String logcat = getLogCat();
        Context context = myMMXtcApplication.getContext();
        if (logcat != null && context != null) {
            long currentTime = System.currentTimeMillis();
            // The file name is the local time in yyyyMMdd_HHmmss form, then the suffix and ".txt",
            // placed in the app's external files directory.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

            String datename = formatter.format(new Date(currentTime));
            String fullName = context.getExternalFilesDir(null) + File.separator + datename + suffix +".txt";
            Writer writer;
            try {
                // Written as UTF-8. A failure only prints the trace.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullName), "utf-8"));
                writer.write(logcat);
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public synchronized void onCrash() {
        Log.d("myMMXtc","--- onCrash");
        // The log is saved before the app exits, so the crash output is kept.
        dumpLog("_crash");
        myMMXtcApplication.getInstance().exit();
    }

    public void onAttributeFound(String key, String value) {
    }


    public String getLogCat() {
        // -d dumps the log buffer and exits instead of following it, -v time adds timestamps, and
        // the spec asks for the app tag at verbose level.
        String[] cmd = new String[] {"logcat","-d","-v","time","myMMXtc:V"};

        Process process;
        try {
            process = Runtime.getRuntime().exec(cmd);
        }
        catch (IOException e) {
            return null;
        }

        if (process == null) {
            return null;
        }

        BufferedReader bufferedReader = null;

        try {
            String separator = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // The counter is decremented after each readLine, so at most 16384 lines are kept. A
            // 16385th line is read but dropped, and the loop ends.
            int linesLeft = 16384;
            String line;
            while ((line = bufferedReader.readLine()) != null && --linesLeft >= 0) {
                sb.append(line).append(separator);
            }
            return sb.toString();

        } catch (IOException e) {
            return null;
        }
        finally {
            // The reader is closed on every path, and an error on close is ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {}
            }
        }
    }

    public void showProgressDialog(final String message) {

        // Dialog requests made in the background are dropped without changing the flags or the
        // stored message.
        if (isBackground) {
            return;
        }

        // The state is recorded now, and the dialog itself is built later on the UI thread.
        isDialogDismissed = false;

        currentDialogMessage = message;

        uiHandler.post(new Runnable() {
            public void run() {
                try {
                    Activity currentActivity = myMMXtcApplication.getInstance().getCurrentActivity();
                    Display currentDisplay = ((WindowManager)myMMXtcApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    // Any earlier dialog is dismissed first, so only one progress dialog is shown.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    progressDialog = new ProgressDialog(currentActivity);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(progressDialog.getWindow().getAttributes());
                    // The dialog is moved down by a quarter of the display height from its default
                    // position.
                    lp.y  = currentDisplay.getHeight()/4;
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    progressDialog.getWindow().setAttributes(lp);

                    progressDialog.setMessage(message);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // The dialog cannot be cancelled by the user. Only dismissProgressDialog
                    // removes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    Log.w("myMMXtc", "Caught exception showing progress dialog: ", e);
                }
            }
        });
    }

    public void updateProgressDialogMessage(final String message) {

        if (isBackground) {
            return;
        }

        isDialogDismissed = false;

        currentDialogMessage = message;

        // With no dialog yet, a new one is shown. Otherwise only the message of the existing one
        // changes.
        if (progressDialog == null) {
            showProgressDialog(message);
        }
        else {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Checked again on the UI thread, because a dismiss posted earlier may have
                    // run first.
                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }
    }

    public void dismissProgressDialog() {
        // The flag is set at once, and the dismiss runs later on the UI thread.
        isDialogDismissed = true;

        uiHandler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    Log.w("myMMXtc", "Caught exception trying to dismiss progress dialog: ", e);
                }
            }
        });
    }

    public void restoreProgressDialog() {
        // Shows the last message again. Like any show, it is dropped while in the background.
        isDialogDismissed = false;
        showProgressDialog(currentDialogMessage);
    }

    public static boolean isExited() {
        return exited;
    }

    public static void setExited() {
        // Nothing in Core sets the flag back to false.
        Core.exited = true;
    }

    public static String trimAddressPrefix(String address) {
        // Keeps the text after the first "sip:" and drops anything after a second one. "sips:"
        // does not contain "sip:", so it takes the second branch. For example, "<sip:ann@host>"
        // gives "ann@host>" and "sips:bob@host" gives "bob@host".
        if (address.contains("sip:")) {
            String[] s = address.split("sip:");
            address = s[1];
        }
        else if (address.contains("sips:")) {
            String[] s = address.split("sips:");
            address = s[1];
        }
        return address;
    }

    public boolean isOngoingSipRegistration() {
        return ongoingSipRegistration;
    }

    public long getCallLastReceived4103Text() {
        return callLastReceived4103Text;
    }

    public void setCallLastReceived4103Text(long callLastReceived4103Text) {
        this.callLastReceived4103Text = callLastReceived4103Text;
    }

    /**
     * Time in milliseconds when text or a keep-alive last arrived. 0 means reset, which
     * terminateCall sets.
     */
    private long callLastReceived4103Text = 0;

    /**
     * Rates per bandwidth level. They stay 0 until set, and setBitrates passes them to the
     * manager.
     */
    private int limitBandwidthLevel1 = 0;
    private int limitBandwidthLevel2 = 0;
    private int limitBandwidthLevel3 = 0;

    public int getLimitBandwidthLevel1() {
        return limitBandwidthLevel1;
    }

    public void setLimitBandwidthLevel1(int limitBandwidthLevel1) {
        this.limitBandwidthLevel1 = limitBandwidthLevel1;
    }

    public int getLimitBandwidthLevel2() {
        return limitBandwidthLevel2;
    }

    public void setLimitBandwidthLevel2(int limitBandwidthLevel2) {
        this.limitBandwidthLevel2 = limitBandwidthLevel2;
    }

    public int getLimitBandwidthLevel3() {
        return limitBandwidthLevel3;
    }

    public void setLimitBandwidthLevel3(int limitBandwidthLevel3) {
        this.limitBandwidthLevel3 = limitBandwidthLevel3;
    }

    public int getBandwidthLimit(int level) {
        // Levels 0 and 1 pick the first two limits, and any other value, negative ones included,
        // picks the third.
        switch (level) {
            case 0:
                return limitBandwidthLevel1;
            case 1:
                return limitBandwidthLevel2;
            default:
                return limitBandwidthLevel3;
        }
    }

    public boolean useSafeTextInCall() {
        return useSafeText;
    }

    public ConnectionStateHandler getConnectionStateHandler() {
        return connectionStateHandler;
    }

    public boolean isUsingMediaProxyNew() {
        return false;
    }

    public void startJobService() {
        Log.d("myMMXtc","----- startJobService");
        try {
            // A recurring job with a fixed tag runs CoreJobService within a 30 to 90 second
            // window. setReplaceCurrent means scheduling again replaces the existing job with that
            // tag.
            currentJob = jobDispatcher.newJobBuilder()
                    .setService(CoreJobService.class)
                    .setTag("mymmxtc-keep-alive")
                    .setRecurring(true)
                    .setLifetime(1)
                    .setTrigger(Trigger.executionWindow(30, 90))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(2)
                    .build();
            // mustSchedule throws when scheduling fails. The catch below only logs it, so the app
            // carries on without a keep-alive.
            jobDispatcher.mustSchedule(currentJob);
        }
        catch (Exception e) {
            Log.w("myMMXtc", "Caught exception starting job service:", e);
        }
    }

    public void stopJobService() {
        Log.d("myMMXtc","----- stopJobService");
        try {
            // Cancels by the same tag used when scheduling, so any keep-alive job from
            // startJobService is removed.
            jobDispatcher.cancel("mymmxtc-keep-alive");
        }
        catch (Exception e) {
            Log.w("myMMXtc", "Caught exception stopping job service:", e);
        }
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String externalIP) {
        this.externalIP = externalIP;
    }
}
