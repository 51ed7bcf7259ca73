/*
 * Logs a user in against the XML-RPC user interface and copies the returned account configuration
 * into the shared Core and its Settings. On the background thread it first probes whether the
 * server is a legacy one, then calls getLoginCredentials with the default parameters plus the
 * current SIP address and media-proxy choice; any exception is stored in the exception and cause
 * fields and null is returned. onPostExecute reads those fields to choose connectionFailed or
 * loginFailure, or, given a result, fills Core with SIP credentials, contacts, codecs, media, tab
 * and bandwidth settings, saves the settings and calls loginSuccess. Subclasses supply the three
 * callbacks.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Preferences;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public abstract class LoginAsyncTask extends BaseAsyncTask {

    /**
     * Set on the background thread when the login call fails and read afterwards in onPostExecute
     * to classify the failure.
     */
    private Throwable cause = null;
    private Throwable exception = null;

    @Override
    protected HashMap<?, ?> doInBackground(Void... params) {
        // The probe runs before every login call; its only effect is possibly marking the
        // application as talking to a legacy server.
        checkForLegacyServer();

        try {
            // A null return is the failure signal that onPostExecute checks.
            return callXmlRpc();
        } catch (XMLRPCException e) {
            exception = e;
            cause = e.getCause();
            Log.w("myMMXtc", "Caught XMLRPCException when calling login: " + e);
        } catch (Exception e) {
            Log.w("myMMXtc", "Caught Exception when calling login: " + e);
            exception = e;
            cause = e.getCause();
        }

        return null;
    }

    /**
     * Sends setNotificationToken with a placeholder parameter; a reply or any other error is
     * ignored, and only an error message containing "No such handler" flags the legacy server. It
     * reads the domain from Core at call time rather than from the snapshot taken by the
     * constructor.
     */
    private void checkForLegacyServer() {
        // Check for legacy server: it has no handler for this call
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("dummyParam", "DummyData");

            XMLRPCClient client = new XMLRPCClient(
                new URL("https://" + Core.getInstance().getHttpDomain() + "/user-xmlrpc-interface/userInterface"),
                XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
            client.setTimeout(20);

            @SuppressWarnings("unused")
            HashMap<?, ?> testResult = (HashMap<?, ?>) client
                .call("userInterface.setNotificationToken", params);

        } catch (Exception e) {

            String errMsg = e.getMessage();

            if (errMsg != null && errMsg.contains("No such handler")) {
                Log.d("myMMXtc", "--- Legacy server");
                myMMXtcApplication.setLegacyServer();
            }
        }
    }

    /**
     * Exceptions from client creation or the call propagate to doInBackground, which records them.
     */
    private HashMap<?, ?> callXmlRpc() throws Exception {
        XMLRPCClient client = createClient();
        HashMap<String, String> hashParams = getDefaultParameters();

        hashParams.put("currentSipAddress", Core.getInstance().getCurrentSipAddress());

        // The stored preference is a string, so "TRUE" or "true" sends "1" and anything else,
        // including the default "false", sends "0".
        String useMediaProxy = "true".equalsIgnoreCase(Preferences.get("mediaproxy", "false")) ? "1" : "0";
        hashParams.put("useMediaProxy", useMediaProxy);
        return (HashMap<?, ?>) client
            .call("userInterface.getLoginCredentials", hashParams);
    }

    @Override
    protected void onPostExecute(HashMap<?, ?> getCredentialsResult) {

        // Only network failures (an IOException, an XMLRPCTimeoutException, or a ConnectException
        // cause) go to connectionFailed; every other failure, including an expired account, goes
        // to loginFailure, so exactly one callback runs.
        if (getCredentialsResult == null) {

            Log.w("myMMXtc", "onPostExecute cause: " + cause);

            int loginErrorCode = -1;

            if (exception instanceof IOException || exception instanceof XMLRPCTimeoutException
                || (cause != null && cause instanceof ConnectException)) {

                loginErrorCode = -8; // Network related error
                connectionFailed();
            } else if (cause != null && (cause.getMessage() != null && cause.getMessage().contains(
                "expired"))) {
                loginErrorCode = -7; // Expired
            }

            if (loginErrorCode != -8) {
                loginFailure();
            }

        } else {

            // Every key is cast to String, so a non-string key would throw ClassCastException here
            // on the UI thread.
            for (Iterator<?> it = getCredentialsResult.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                String value = getCredentialsResult.get(key) + "";
                Log.d("myMMXtc", "getCredentialsResult=" + key + " = " + value);
            }// for

            Core core = Core.getInstance();
            String prefix = core.getSipPrefix();

            String sipAuthenticationName = (String) getCredentialsResult.get("sipAddress");
            String proxyServer = (String) getCredentialsResult.get("serverAddress");
            String stunServer = (String) getCredentialsResult.get("stunServerAddress");
            String displaySipAddress = (String) getCredentialsResult.get("displaySipAddress");
            String displayAddress = (String) getCredentialsResult.get("displayAddress");
            String notificationKey = (String) getCredentialsResult.get("notificationKey");
            // A reply without service contacts gives an empty list of them.
            Object[] serviceContacts = getCredentialsResult.get("serviceContacts") != null ?
                (Object[]) getCredentialsResult.get("serviceContacts") : new Object[0];
            // Unlike serviceContacts, this may stay null, and then user contacts in Core are not
            // replaced.
            Object[] userContacts = (Object[]) getCredentialsResult.get("userContacts");

            if (getCredentialsResult.get("sipDomain") != null) {
                String sipDomain = (String) getCredentialsResult.get("sipDomain");
                core.setSipDomain(sipDomain);
            }

            // The route falls back to prefix plus serverAddress; a sipRoute that is absent or
            // empty keeps that fallback.
            String defaultRoute = prefix + proxyServer;
            if (getCredentialsResult.get("sipRoute") != null) {
                defaultRoute = (String) getCredentialsResult.get("sipRoute");
                if (defaultRoute == null || defaultRoute.length() <= 0) {
                    defaultRoute = prefix + proxyServer;
                }
            }

            // If SIP Route starts with SIP prefix, don't change it
            if (!defaultRoute.startsWith(prefix)) {
                // For example, with prefix "P" a sipRoute of "host;lr" becomes "Phost;lr", while
                // "Phost;lr" stays as it is.
                defaultRoute = prefix + defaultRoute;
            }

            core.setStunServer(stunServer);
            core.setCurrentSipAddress(sipAuthenticationName);
            // Proxy, route and identity; with sipAddress "user1" and serverAddress "host" the
            // identity becomes the prefix followed by "user1@host".
            core.setSipCredentials(
                    prefix + proxyServer,
                    defaultRoute,
                    prefix + sipAuthenticationName + "@" + proxyServer
            );
            core.setDisplayAddress(displayAddress != null ? displayAddress : "");
            core.setDisplaySipAddress(displaySipAddress != null ? displaySipAddress : "");
            core.setGcmAuthorizedEntity(notificationKey);

            // ringingTimeout is sent as a string; a non-numeric value makes parseInt throw
            // NumberFormatException.
            if (getCredentialsResult.get("ringingTimeout") != null) {
                int ringingTimeout = Integer
                    .parseInt((String) getCredentialsResult.get("ringingTimeout"));

                core.setRingingTimeout(ringingTimeout);
            }

            if (getCredentialsResult.containsKey("serviceBound")) {
                // Only the exact string "1" means bound.
                core.setIsServiceBound(
                    ((String) getCredentialsResult.get("serviceBound")).equals("1"));
            }

            if (core.getContactsList() != null) {
                // Existing contacts are cleared before the lists are rebuilt, even when the reply
                // has no user contacts.
                core.getContactsList().clear();
            }

            // Keyed by URL so an image shared by several contacts is downloaded once.
            HashMap<String, String> imageUrlList = new HashMap<String, String>();

            if (userContacts != null) {
                String imageUrl;
                ArrayList<Map<String, String>> userContactsList = new ArrayList<Map<String, String>>();
                for (Object oUserContact : userContacts) {

                    HashMap<?, ?> userContact = (HashMap<?, ?>) oUserContact;
                    imageUrl = ((String) userContact.get("imageUrl"));
                    Map<String, String> contactMap = new HashMap<String, String>();
                    // Only user contacts carry an id; it arrives as an Integer and is stored as
                    // text, so a missing id becomes "null".
                    contactMap.put("id", "" + (Integer) userContact.get("id"));
                    contactMap.put("text", (String) userContact.get("name"));
                    contactMap.put("address", (String) userContact.get("address"));
                    contactMap.put("quickDial", (String) userContact.get("quickDial"));
                    contactMap.put("icon", imageUrl);
                    String info = "";
                    // A missing info key gives an empty string so every contact map has the same
                    // keys.
                    if (userContact.containsKey("info")) {
                        info = (String) userContact.get("info");
                    }
                    contactMap.put("info", info);

                    userContactsList.add(contactMap);

                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        imageUrlList.put(imageUrl, imageUrl);
                    }
                }

                core.setUserContacts(userContactsList);
            }

            ArrayList<Map<String, String>> serviceContactsList = new ArrayList<Map<String, String>>();
            String imageUrl;
            // Service contacts are built like user contacts but without an id.
            for (Object oServiceContact : serviceContacts) {

                HashMap<?, ?> serviceContact = (HashMap<?, ?>) oServiceContact;
                imageUrl = ((String) serviceContact.get("imageUrl"));
                Map<String, String> contactMap = new HashMap<String, String>();
                contactMap.put("text", (String) serviceContact.get("name"));
                contactMap.put("address", (String) serviceContact.get("address"));
                contactMap.put("quickDial", (String) serviceContact.get("quickDial"));
                contactMap.put("icon", imageUrl);
                String info = "";
                if (serviceContact.containsKey("info")) {
                    info = (String) serviceContact.get("info");
                }
                contactMap.put("info", info);

                serviceContactsList.add(contactMap);

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageUrlList.put(imageUrl, imageUrl);
                }
            }

            core.setServiceContacts(serviceContactsList);

            // Trigger background download of contact images
            ImageList.preDownloadImages(new ArrayList<String>(imageUrlList.values()));

            String availableString = (String) getCredentialsResult.get("availableMedia");
            // An absent or empty value leaves the available media in Core unchanged.
            if (availableString != null && !availableString.isEmpty()) {
                int availableInt = Integer.parseInt(availableString);
                core.setAvailableMedia(availableInt);
            }

            String videoCodecs = (String) getCredentialsResult.get("videoCodecs");
            String audioCodecs = (String) getCredentialsResult.get("audioCodecs");
            String textCodecs = (String) getCredentialsResult.get("textCodecs");
            // Codec strings are passed as they are, possibly null when the server omits them.
            core.setAvailableCodecs(videoCodecs, audioCodecs, textCodecs);

            Log.d("myMMXtc", "VideoCodecs=" + videoCodecs);
            Log.d("myMMXtc", "AudioCodecs=" + audioCodecs);
            Log.d("myMMXtc", "TextCodecs=" + textCodecs);

            String mailAddress = (String) getCredentialsResult.get("mediaMailAdminAddress");
            core.setMediaMailAdminAddress(mailAddress);

            // This flag arrives as an Integer, unlike the string flags read by getBoolean; it is
            // true only for the value 1.
            boolean isAllowedToSaveText = getCredentialsResult.get("saveCallEnabled") != null
                && ((Integer) getCredentialsResult.get("saveCallEnabled")) == 1;
            core.setIsAllowedToSaveText(isAllowedToSaveText);

            core.setFirewallSettingsTestAddress("");

            // A missing enableSrtp counts as 0, which disables SRTP.
            Integer enableSrtp = getCredentialsResult.get("enableSrtp") != null ?
                (Integer) getCredentialsResult.get("enableSrtp") : 0;
            if (enableSrtp != null) {
                core.setIsSrtpEnabled(enableSrtp == 1);
            }

            String settingGroups = (String) getCredentialsResult.get("settingGroups");
            String visibleTabs = (String) getCredentialsResult.get("visibleTabs");
            core.getSettings().setupCategories(settingGroups);

            core.setVisibleTabs(visibleTabs);

            String defaultTab = (String) getCredentialsResult.get("defaultTab");
            // If Core rejects the server's default tab, or none is given, the start tab becomes
            // "contacts".
            if (!core.setStartTab(defaultTab)) {
                core.setStartTab("contacts");
            }

            // The use flag takes effect only when the proxy is enabled; for example
            // mediaProxyEnabled "1" with useMediaProxy "0" gives false, and "0" with "1" also
            // gives false.
            boolean enableMediaProxy = getBoolean(getCredentialsResult, "mediaProxyEnabled");
            boolean mediaProxyUseValue = getBoolean(getCredentialsResult, "useMediaProxy");
            core.getSettings().setIsMediaProxyEnabled(enableMediaProxy);
            core.getSettings().setUseMediaProxyValue(enableMediaProxy && mediaProxyUseValue);

            int level1 = getInteger(getCredentialsResult, "limitBandwidthLevel1");
            int level2 = getInteger(getCredentialsResult, "limitBandwidthLevel2");
            int level3 = getInteger(getCredentialsResult, "limitBandwidthLevel3");

            // Defaults for bandwidth limits missing from the result
            if (level1 == -1) {
                level1 = 512;
            }
            if (level2 == -1) {
                level2 = 1024;
            }
            if (level3 == -1) {
                level3 = 0;
            }

            // Only positive values are applied, so level3's default of 0, or a 0 sent by the
            // server, leaves Core's current limit unchanged.
            if (level1 > 0) {
                Core.getInstance().setLimitBandwidthLevel1(level1);
            }
            if (level2 > 0) {
                Core.getInstance().setLimitBandwidthLevel2(level2);
            }
            if (level3 > 0) {
                Core.getInstance().setLimitBandwidthLevel3(level3);
            }

            // Check if to set stun and mediaproxy from build config
            String buildConfigStun = myMMXtcApplication.getContext().getString(R.string.config_setting_check_stun);
            String buildConfigMediaProxy = myMMXtcApplication.getContext().getString(R.string.config_setting_check_mediaproxy);

            Settings settings = core.getSettings();
            // Always overwrites the STUN setting: an empty or non-"true" config string turns STUN
            // off.
            settings.setUseStun(buildConfigStun.length() > 0 && buildConfigStun.equalsIgnoreCase("true"));
            // A build config that is set overwrites the media-proxy value set from the server
            // result above; it is true only when the resource string equals "true", ignoring case.
            if (buildConfigMediaProxy.length() > 0) {
                settings.setUseMediaProxyValue(buildConfigMediaProxy.equalsIgnoreCase("true"));
            }
            // The settings are adjusted and loaded before save so the stored state includes this
            // login's values; loginSuccess runs only after that.
            settings.checkTextColorRange();
            settings.loadNetworkConfiguration();
            settings.save();

            loginSuccess();
        }
        super.onPostExecute(getCredentialsResult);
    }

    /**
     * Expects a numeric string; "1" gives true, an absent key gives false, and a non-numeric
     * string throws NumberFormatException.
     */
    private boolean getBoolean(HashMap<?, ?> params, String key) {
        String value = (String) params.get(key);
        return value != null && Integer.parseInt(value) == 1;
    }

    private int getInteger(HashMap<?, ?> params, String key) {
        // Expects an Integer value; -1 marks an absent key, which the bandwidth defaults rely on.
        Integer value = (Integer) params.get(key);
        return value != null ? value : -1;
    }

    /**
     * Splits a comma list and keeps the part before each "/", trimmed; "H264/90000, VP8/90000"
     * registers "H264" and "VP8" with the given mime. An empty string registers one empty codec
     * name.
     */
    public void addCodecs(String codecs, int mime) {
        String[] codecList = codecs.split(",");
        for (String codec : codecList) {
            String[] split = codec.split("/");
            Core.getInstance().addCodec(split[0].trim(), mime);
        }
    }

    /**
     * The three callbacks are called from onPostExecute, so they run on the thread that delivers
     * AsyncTask results, the UI thread.
     */
    abstract public void loginSuccess();

    abstract public void loginFailure();

    abstract public void connectionFailed();

}
