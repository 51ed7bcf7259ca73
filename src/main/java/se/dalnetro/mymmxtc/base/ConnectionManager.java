/*
 * Runs the app's login and SIP registration lifecycle. It reacts to registration callbacks from
 * Core, to network notifications from its NetworkManager and to its own timers, and it moves the
 * UI between the splash, login and main-menu screens. init creates the NetworkManager, registers
 * it for connectivity broadcasts and installs a CoreEventListener; close undoes these. A login
 * runs xmlrpcLogin, whose success calls tryToRegister, which chooses between a saved per-network
 * configuration, a network test and a plain register; the callbacks then save per-network settings
 * in Preferences and finish in onSuccessfulRegistration. The paths share the login flags and the
 * Timer fields, whose tasks run on timer threads, while screen changes are posted to Core's UI
 * handler.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.asynctask.AsyncTaskExecutor;
import se.dalnetro.mymmxtc.asynctask.GetExternalIpFuture;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.GoogleCloudAsyncTask;
import se.dalnetro.mymmxtc.asynctask.LoginAsyncTask;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.base.Core.NetworkProtocol;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;

public class ConnectionManager 
{
	/**
	 * Written as "<network>_version" by saveNetworkConfiguration and compared by isKnownNetwork
	 * when a firewall test address exists; a saved network whose stored string differs from this
	 * one counts as unknown.
	 */
	private static String testerVersion = "2.21";
	
	private CoreEventListener listener;
	private NetworkTestListener networkTestListener;
	
	private String tempRoute = null;
	/**
	 * Mirrors the banner: showConnectionStatusBanner sets it and hideConnectionStatusBanner clears
	 * it. xmlrpcLogin reads it to skip the progress dialog, and setUseMediaProxy reads it to skip
	 * the server call.
	 */
	private boolean connectionDown = false;
	private NetworkManager networkManager = null;
	private Context applicationContext = null;
	private Timer keepAliveTimer = null;
	private Timer loginTimeOutTimer = null;
	private boolean isTestingNetwork = false;
	private boolean isRegistered = false;
	/**
	 * Starting with isLoggedOut and isLoggingIn both true makes isBlocking's first clause false,
	 * so before the first registration onNetworkChanged goes on into login(). After
	 * setIsLoggedOut(true) clears isLoggingIn, onNetworkChanged returns early instead.
	 */
	private boolean isLoggedOut = true;
	private boolean isLoggingIn = true;
	private boolean isInLoginView = false;
	private boolean isLoggingInWithXmlrpc = false;

	/**
	 * Backoff delay in milliseconds for restartReregisterTimer. Each firing doubles it up to a cap
	 * of 120000, and onRegistrationSuccess resets it to 5000.
	 */
	private int reloginTimerTimeout = 5000;
	private Timer reloginTimer;
	private Timer httpTestTimer = null;

	public NetworkManager getNetworkManager() {
		return networkManager;
	}
	
	// Network testing is only enabled when automatic settings are in use
	private void setIsTestingNetwork(boolean isTestingNetwork) {
		this.isTestingNetwork = isTestingNetwork && useAutomaticSettings();
	}
	
	private boolean isBlocking() {
		// True when the user is logged out and no login is running, or while a login timeout is
		// pending, or when Core reports it cannot call. For example, xmlrpcLogin starts a
		// 45-second timeout, so registration failures in that window take the blocking branch, and
		// onSuccessfulRegistration defers pending network changes.
		return (isLoggedOut && !isLoggingIn) || (loginTimeOutTimer != null || !Core.getInstance().canCall());
	}
	
	public boolean isLoggedOut() {
		return isLoggedOut;
	}
	
	public boolean isLoggingIn() {
		return isLoggingIn;
	}
	
	public boolean isRegistered() {
		return isRegistered;
	}
	
	public boolean isConnectedToNetwork() {
		return (networkManager != null && networkManager.isConnected());
	}
	
	public void setNetworkTestListener(NetworkTestListener listener) {
		networkTestListener = listener;
	}

	public void setIsLogin(boolean isInLoginView)
	{
		Log.d("myMMXtc", "---- setIsLogin(" + isInLoginView + ")");
		this.isInLoginView = isInLoginView;
	}
	
	public boolean isInLoginView()
	{
		return isInLoginView;
	}

	/**
	 * Passing true also clears isRegistered, isLoggingIn and isLoggingInWithXmlrpc, so a later
	 * login() starts a fresh xmlrpcLogin. Passing false changes only isLoggedOut.
	 */
	public void setIsLoggedOut(boolean isLoggedOut) {
		Log.d("myMMXtc", "---- setIsLoggedOut(" + isLoggedOut + ")");
		this.isLoggedOut = isLoggedOut;
		if (this.isLoggedOut) {
			killKeepAlive();
			isRegistered = false;
			isLoggingIn = false;
			isLoggingInWithXmlrpc = false;
		}
	}
	
	/**
	 * Returns "" rather than null before init or after close, when there is no NetworkManager.
	 */
	public String getCurrentNetworkName() {
		if (networkManager != null) {
			return networkManager.getNetworkName();
		} else {
			return "";
		}
	}
 
	/**
	 * Must run before the methods that read networkManager without a null check, such as
	 * setStatus, saveNetworkConfiguration, registerWithConfiguration and the backoff task. The
	 * receiver is registered on the given context, and close unregisters it from that same
	 * context.
	 */
	public void init(Context context) {
		Log.d("myMMXtc", "--- ConnectionManager.init");
		networkManager = new NetworkManager();
		networkManager.init(this);
		applicationContext = context;
		applicationContext.registerReceiver(networkManager, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// Kept in a field so that close can remove the same instance from Core.
		listener = new CoreEventListener() {

			@Override
			public void onRegistrationSuccess(int expires) {
				Log.d("myMMXtc", "--- onRegistrationSuccess");

				// Clearing the timeout first also hides the progress dialog and makes isBlocking's
				// timer clause false before onSuccessfulRegistration checks it.
				killLoginTimeout();

				setIsLoggedOut(false);
				isLoggingIn = false;

				tempRoute = null;
				
				reloginTimerTimeout = 5000;
				
				// Settings are keyed by network name: a network named "home" gets "home",
				// "home_stun", "home_mediaproxy" and "home_tcp". No "_version" key is written
				// here, so with a firewall test address isKnownNetwork still treats such a network
				// as unknown.
				String networkName = networkManager.getNetworkName();
				Core core = Core.getInstance();
				Preferences.put(networkName, "valid");
				Preferences.put(networkName + "_stun", core.isUsingStun());
				Preferences.put(networkName + "_mediaproxy", core.isUsingMediaProxy());
				Preferences.put(networkName + "_tcp", core.getProtocol().equals(NetworkProtocol.Tcp));

				Log.d("myMMXtc", "Saving config: name=" + networkName + ", useTcp=" + core.getProtocol().equals(NetworkProtocol.Tcp) + ", useStun=" + core.isUsingStun() + ", useMediaProxy=" + core.isUsingMediaProxy());

				// Make sure to store the changes we just made
				Preferences.save();
				
				ConnectionManager.this.onSuccessfulRegistration(expires);
			}

			@Override 
			public void onRegistrationFailure(int status_code) {
				// A 404 status is mapped to wrong credentials. When blocking and logged out, the
				// method stops registering and shows the login screen with an error. When logged
				// in, a 404 schedules a fresh xmlrpcLogin in 2 seconds and other codes show the
				// login screen. When not blocking, the splash screen goes to the login screen, a
				// logged-out user is handled as in the blocking case, and a logged-in user either
				// gets the 2-second relogin on 404 or the backoff timer otherwise.
				Log.d("myMMXtc", "--- onRegistrationFailure, status_code=" + status_code); 
				// Shows the banner only when the user is logged in and not logging in, and reports
				// the service as offline.
				setStatus(false);

				killLoginTimeout();
				isRegistered = false;
				
				if (isBlocking()) {
					Log.d("myMMXtc", "--- onRegistrationFailure, isBlocking=" + isBlocking());
					if (isLoggedOut) {
						Log.d("myMMXtc", "--- onRegistrationFailure, isLoggedOut=" + isLoggedOut);
						Core.getInstance().getLinphoneManager().stopSipRegister();
						if (status_code == 404) {
							enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
						} else {
							enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
						}
					} else {						
						if (status_code == 404) {
							Log.d("myMMXtc", "--- onRegistrationFailure, status_code == 404");
							Core.getInstance().getLinphoneManager().stopSipRegister();
							// Cancels any relogin or backoff task first, so that reloginTimer
							// holds only the task scheduled here.
							stopReregisterTimer();
							reloginTimer = new Timer();
							reloginTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Runs on the Timer's thread; xmlrpcLogin returns without
									// doing anything while a SIP registration is ongoing.
									xmlrpcLogin();
								}
							}, 2000);
						} else {
							Log.d("myMMXtc", "--- onRegistrationFailure, enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER)");
							enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
						}
					}
				} else {
					// getCurrentActivity returns null while backgrounded, so this test is false
					// then and the isLoggedOut branch decides.
					if (getCurrentActivity() instanceof SplashScreenActivity) {
						Log.d("myMMXtc", "--- onRegistrationFailure, in SplashScreenActivity, enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER)");
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
					} else if (isLoggedOut) {
						Log.d("myMMXtc", "--- onRegistrationFailure, isLoggedOut=" + isLoggedOut);
						if (status_code == 404) {
							Core.getInstance().getLinphoneManager().stopSipRegister();
							ConnectionManager.this.enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
						} else {							
							enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
						}
					} else {
						if (status_code == 404) {
							Log.d("myMMXtc", "--- onRegistrationFailure, status_code == 404");
							Core.getInstance().getLinphoneManager().stopSipRegister();
							stopReregisterTimer();
							reloginTimer = new Timer();
							reloginTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									xmlrpcLogin();
								}
							}, 2000);
							
						} else {
							Log.d("myMMXtc", "--- onRegistrationFailure, bara else");
							restartReregisterTimer();
						}
					}
				}
			}

			@Override
			public void onNetworkSettingsDetectionSuccess() {
				Log.d("myMMXtc", "--- onNetworkSettingsDetectionSuccess");
				setIsTestingNetwork(false);

				Core core = Core.getInstance();
				core.setUsingMediaProxy(core.isUsingMediaProxyNew());
				core.getSettings().setUseStun(core.isUsingStun());
				setUseMediaProxy(core.isUsingMediaProxy(), true);
				killLoginTimeout();
				saveNetworkConfiguration();
				onSuccessfulRegistration(Core.SIP_REGISTRATION_INTERVAL);
				if (networkTestListener != null) {
					networkTestListener.onSuccess();
				}
			}

			@Override
			public void onNetworkSettingsDetectionFailure(int errorCode) {
				Log.d("myMMXtc", "--- onNetworkSettingsDetectionFailure, errorCode=" + errorCode);
				setIsTestingNetwork(false);
				killLoginTimeout();
				Core core = Core.getInstance();
				core.setIsNetworkSolved(false);
				// The failure path also finishes through onSuccessfulRegistration, after marking
				// the network as not solved.
				onSuccessfulRegistration(Core.SIP_REGISTRATION_INTERVAL);
				if (networkTestListener != null)
				{
					networkTestListener.onFailure();
				}
			}
		};
		Core.getInstance().addEventListener(listener);
	}

	/**
	 * networkManager is set to null after unregistering, so a second close skips
	 * unregisterReceiver, which Android rejects for a receiver that is not registered.
	 */
	public void close() {
		Log.d("myMMXtc", "--- close");
		unregisterWithGoogleCloud();
		killKeepAlive();
		killLoginTimeout();
		stopReregisterTimer();
		setIsLoggedOut(true);
		if (applicationContext != null && networkManager != null) {
			applicationContext.unregisterReceiver(networkManager);
			networkManager = null;
		}
		
		Core.getInstance().removeEventListener(listener);
	}
	
	public void showDialog(int msgResourceId) {
		String msg;
		
		// Nothing is shown while Core reports the app in the background; otherwise the resolved
		// string goes to Core's progress dialog.
		if (Core.getInstance().isBackground())
			return;

		
		msg = applicationContext.getString(msgResourceId);
		Core.getInstance().updateProgressDialogMessage(msg);
		
		
	}

	public void hideDialog() {
		Core.getInstance().dismissProgressDialog();
	}

	/**
	 * Rebuilds the application init or Core's manager when either is missing, then cancels any
	 * pending relogin. A call made while an xmlrpcLogin is in flight does nothing beyond that
	 * cancel.
	 */
	public void login() {
		if (Core.getInstance() == null) {
			Log.d("myMMXtc", "Core is null when trying to login, re-creating...");
			myMMXtcApplication.getInstance().init();
		} else if (Core.getInstance().getLinphoneManager() == null) {
			Log.d("myMMXtc", "LinphoneManager is null when trying to login, re-creating...");
			Core.getInstance().init(myMMXtcApplication.getContext());
		}
		
		// Cancel any pending relogin
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer.purge();
			reloginTimer = null;
		}
		
		if (!isLoggingInWithXmlrpc) {
			Log.d("myMMXtc", "--- newLogin");
			killLoginTimeout();
			xmlrpcLogin();
		}
   	}
	
	/**
	 * true hides the banner. false shows a network error or a no-contact banner, chosen by whether
	 * the network is connected, but only for a logged-in user who is not logging in. Either way
	 * the online or offline state goes to CoreService when it exists and Core has not exited.
	 */
	private void setStatus(boolean status) {
		if (status) {
			hideConnectionStatusBanner();
		} else {
			if (!isLoggedOut && !isLoggingIn) {
				if (networkManager.isConnected()) {
					showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
				} else {
					showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
				}
			}
		}
		
		CoreService coreService = CoreService.getInstance();
		if (coreService != null && !Core.isExited()) {
			coreService.setStatus(status ? CoreService.Status.online : CoreService.Status.offline);
		}
	}
	
	/**
	 * This method verify two things:
	 * 1. that the current network (name) exists in the known network config file
	 * 2. if FirewallSettingsTestAddress is available, check if the config version is out of date
	 */
	private boolean isKnownNetwork() {
		if (networkManager == null)
			return false;
		
		String networkName = networkManager.getNetworkName();
		// The literal string "null" is rejected as well as a real null, so neither name is looked
		// up.
		if (networkName == null || networkName.equals("null")) {
			return false;
		}
		
		// The "invalid" default means a network with no saved key counts as unknown.
		String valid = Preferences.get(networkName, "invalid");
		if (valid.equals("valid")) {
			if (Core.getInstance().hasFirewallSettingsTestAddress()) {
				// For example, a stored "2.21" matches, while a network saved only by
				// onRegistrationSuccess has no version, so "" fails the comparison.
				String version = Preferences.get(networkName + "_version", "");
				return version.equals(testerVersion);
			} else {
				return true;
			}			
		}
		
		return false;
	}

	private void saveNetworkConfiguration() {
		Core core = Core.getInstance();
		// Writes the same keys as onRegistrationSuccess plus "_version", which is what lets
		// isKnownNetwork accept the network when a test address exists.
		String networkName = networkManager.getNetworkName();
		if (networkName == null || networkName.equals("null")) {
			Log.d("myMMXtc", "unable to save network configuration, invalid network name: null");
			return;
		}
		Log.d("myMMXtc", "saving network configuration for: " + networkName);

		Preferences.put(networkName, "valid");
		Preferences.put(networkName + "_stun", core.isUsingStun());
		Preferences.put(networkName + "_mediaproxy", core.isUsingMediaProxy());
		Preferences.put(networkName + "_tcp", core.getProtocol().equals(NetworkProtocol.Tcp));
		Preferences.put(networkName + "_version", testerVersion);
		
		Preferences.save();
	}
	
	private void registerWithConfiguration(boolean isRefresh) {
		Log.d("myMMXtc", "--- registerWithConfiguration");
		
		NetworkProtocol protocol;

		String networkName = networkManager.getNetworkName();
		// Each flag defaults to false when the network has no saved value.
		boolean mediaproxy = Preferences.get(networkName + "_mediaproxy", false);
		boolean stun = Preferences.get(networkName + "_stun", false);
		boolean tcp = Preferences.get(networkName + "_tcp", false);
		
		Log.d("myMMXtc", "Loaded config: name=" + networkName + ", useTcp=" + tcp + ", useStun=" + stun + ", useMediaProxy=" + mediaproxy);

		boolean protocolChanged = false;
		setIsTestingNetwork(false);
		// Sends the saved media proxy flag without starting a test; isTestingNetwork was just
		// cleared, so the result callback does not register.
		setUseMediaProxy(mediaproxy, false);
		
		Core core = Core.getInstance();
		// While Core reports the call view, the protocol and STUN settings are left as they are
		// and only the register step below runs.
		if (!core.isInsideCallView()) {
			protocol = core.getProtocol();
			// For example, a saved tcp=true with Core on Udp switches Core to Tcp and sets
			// protocolChanged, which turns a requested refresh into a full sipRegister.
			if (protocol.equals(tcp ? NetworkProtocol.Tcp : NetworkProtocol.Udp) == false) {
				setStatus(false);
				core.setProtocol(tcp ? NetworkProtocol.Tcp : NetworkProtocol.Udp);
				protocolChanged = true;
			}
			
			Log.d("myMMXtc", "--- registerWithConfiguration useTcp=" + tcp);
			
			core.setUseStun(stun);
			core.getSettings().setUseStun(stun);
		}
		
		if (isRefresh && !protocolChanged) {
			core.refreshRegister();
		}
		else {
			core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
		}
	}

	private void registerWithProtocol(NetworkProtocol protocol) {
		// The protocol argument is only logged; sipRegister uses whatever protocol Core already
		// holds.
		Log.d("myMMXtc", "--- registerWithProtocol protocol="+protocol);
		
		Core core = Core.getInstance();

		core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
	}
	
	/**
	 * This function will set mediaproxy
	 * @param mediaproxy
	 */
	private void setUseMediaProxy(final boolean mediaproxy, final boolean callWhenSetToFalse) {
		
		// Core's flag is set at once. The server call runs only when no connection banner is up,
		// and its result starts a sipRegister only if a network test is active, which is how
		// runNetworkTest ends in a registration.
		Log.d("myMMXtc", "--- ConnectionManager setUseMediaProxy(" + mediaproxy + ")");
		Core.getInstance().setUsingMediaProxy(mediaproxy);
		if (!Core.getInstance().getConnectionManager().isConnectionDown()) {
			AsyncTaskExecutor.executeConcurrently(new SetUseMediaProxyAsyncTask(mediaproxy) {
				@Override
				public void setUseMediaProxyResult(boolean success) {
					Log.d("myMMXtc", "--- setUseMediaProxyResult, isTestingNetwork=" + isTestingNetwork);
					if (isTestingNetwork) {
						isTestingNetwork = false;
						Core.getInstance().sipRegister(Core.SIP_REGISTRATION_INTERVAL);
					}

				}

				@Override
				public void connectionFailed() {
					Log.d("myMMXtc", "--- setUseMediaProxy connectionFailed");
					// Retries once, on a background task, with the value from Settings instead of
					// the value that was asked for; a failure with the Settings value is not retried.
					if (mediaproxy != Core.getInstance().getSettings().getUseMediaProxy()) {
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								ConnectionManager.this.setUseMediaProxy(Core.getInstance().getSettings().getUseMediaProxy(), callWhenSetToFalse);
								return null;
							}

						}.execute();
					}
					// Clearing the test flag on failure means no register follows from this
					// attempt.
					setIsTestingNetwork(false);
				}
			});
		}
	}

	public void runNetworkTest() {
		// The register itself happens later, in setUseMediaProxyResult, if the test flag is still
		// set.
		showDialog(R.string.message_login_testing_network_settings);
		setIsTestingNetwork(true);
		setUseMediaProxy(false, true);
	}
	
	public void tryToRegister() {
		tryToRegister(false);
	}
	
	public void tryToRegister(boolean isRefresh) {	
		Log.d("myMMXtc", "--- tryToRegister, keepAlive: " + isRefresh);

		// Marks the network as solved before choosing a path; onNetworkSettingsDetectionFailure
		// sets it back to false.
		killKeepAlive();
		
		Core core = Core.getInstance();
		core.setIsNetworkSolved(true);

		// The known-network and test branches run only when there is no call; otherwise it falls
		// through to a plain register or refresh.
		boolean hasCall = !core.isCallNull();
		boolean auto = useAutomaticSettings();

		// With useAutomaticSettings false, this branch is never taken. A network with a test
		// address and no call then gets sipRegister even when a refresh was asked for, and other
		// cases get a refresh or register as asked.
		if (!hasCall && isKnownNetwork() && auto) {

			if (isInLoginView) {
				showDialog(R.string.message_login_logging_in);
			}
			Log.d("myMMXtc", "--- tryToRegister, configuration");
			registerWithConfiguration(isRefresh);
		} else if (!hasCall && core.hasFirewallSettingsTestAddress()) {
			Log.d("myMMXtc", "--- tryToRegister, automatic/register");
			if (auto) {
				showDialog(R.string.message_login_testing_network_settings);
				setIsTestingNetwork(true);
				setUseMediaProxy(false, true);
			} else {
				core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
			}
		} else {
			Log.d("myMMXtc", "--- tryToRegister, register/refresh");
			if (isRefresh) {
				core.refreshRegister();
			} else {
				core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
			}
		}
	}


	private void xmlrpcLogin() {
		// In-flight state lives in isLoggingInWithXmlrpc, which each of the three callbacks
		// clears. The 45-second timeout started here also keeps isBlocking true until it is
		// cleared or fires.
		if (Core.getInstance().isOngoingSipRegistration()) {
			Log.d("myMMXtc", "Cannot perforn a new XMLRPC login during a ongoing SIP register");
			return;
		}
		isLoggingInWithXmlrpc = true;
		setStatus(false);
		// startLoginTimeout hides the dialog through killLoginTimeout, so the dialog is shown
		// after it, not before.
		startLoginTimeout(45);
		if (!isConnectionDown()) {
			showDialog(R.string.message_login_logging_in);
		}
		
		
		// Stops SIP registration before the login request so that no register runs during it.
		Core.getInstance().getLinphoneManager().stopSipRegister();

		LoginAsyncTask loginAsyncTask = new LoginAsyncTask() {

			@Override
			public void loginSuccess() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc", "--- xmlrpcLogin success");
				GetMessagesAsyncTask getMessagesAsyncTask = new GetMessagesAsyncTask();
				getMessagesAsyncTask.execute();
				tryToRegister();
				registerWithGoogleCloud();
			}

			@Override
			public void loginFailure() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc", "--- xmlrpcLogin failure");
				killLoginTimeout();
				// On the login screen, no network gives a network error. Otherwise both screens
				// report wrong credentials, except that off the login screen a lost network only
				// raises the banner.
				if (isInLoginView) {
					if (!networkManager.isConnected()) {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
					} else {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
						}
				} else {
					if (!networkManager.isConnected()) {
						showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
					} else {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
					}
				}
			}

			@Override
			public void connectionFailed() {
				isLoggingInWithXmlrpc = false;
				Log.d("myMMXtc", "--- xmlrpcLogin network error");
				killLoginTimeout();
				// With auto-login, a new 45-second timeout starts; its task only updates the
				// banner or the login error and does not retry the login.
				if (isInLoginView || networkManager.isConnected()) {
					enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
				} else {
					showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
					}
				if (Core.getInstance().isAutoLogin()) {
					startLoginTimeout(45);
				}
				}
			};
		loginAsyncTask.execute();
	}
	
	private void registerWithGoogleCloud() {
		// Registers only when Core returns an authorized entity; otherwise it only logs.
		String authorizedEntity = Core.getInstance().getGcmAuthorizedEntity(); 
		if (authorizedEntity != null) {
			AsyncTaskExecutor.executeConcurrently(new GoogleCloudAsyncTask(Core.getInstance().getCurrentSipAddress(),authorizedEntity));
		} else {
			Log.d("myMMXtc", "registerWithGoogleCloud, no authorized entity!");
		}
	}
	
	private void unregisterWithGoogleCloud() {
		AsyncTaskExecutor.executeConcurrently(new GoogleCloudAsyncTask(true));
	}

	/**
	 * Returns early when backgrounded or when no activity is current. It resets the start tab and
	 * tab history, and stops the current tab from saving history. The error code is stored in
	 * Core: an open LoginActivity that is not the splash screen refreshes its message in place,
	 * and any other screen is replaced by LoginActivity.
	 */
	private void enterLoginActivity(int loginErrorCode) {
		if (Core.getInstance().isBackground())
			return;
		Log.d("myMMXtc", "--- enterLoginActivity");
		hideDialog();
		Activity enterFrom = getCurrentActivity();
		if (enterFrom == null) {
			Log.d("myMMXtc", "--- enterLoginActivity, activity == null");
			return;
		}
		
		Core core = Core.getInstance();
		core.setDesiredStartTab(core.getDefaultStartTab());
		TabHistoryManager.clear();
		if (enterFrom instanceof BaseTabViewActivity) {
			((BaseTabViewActivity)enterFrom).getTab().setSaveHistory(false);
		}
		
		// Put into Preferences but not saved here.
		Preferences.put("login_use_prev", true);
		
		core.setLoginError(loginErrorCode);
		if (enterFrom instanceof LoginActivity && !(enterFrom instanceof SplashScreenActivity)) {
			((LoginActivity) enterFrom).setupErrorMessage();
		} else {
			enterActivity(enterFrom, LoginActivity.class);
		}
	}

	/**
	 * Does nothing when backgrounded, when there is no current activity, or when the main menu is
	 * already showing.
	 */
	private void enterMainActivity() {
		if (Core.getInstance().isBackground())
			return;
		Log.d("myMMXtc", "--- enterMainActivity");
		Activity enterFrom = getCurrentActivity();
		if (enterFrom == null) {
			Log.d("myMMXtc", "--- enterMainActivity, activity == null");
			return;
		}
		if (enterFrom instanceof MainMenuActivity) {
			return;
		}
		enterActivity(enterFrom, MainMenuActivity.class);
	}

	/**
	 * Returns null while Core is in the background, so every UI path built on it is skipped then.
	 */
	private Activity getCurrentActivity() {
		Activity enterFrom = myMMXtcApplication.getInstance().getCurrentActivity();
		if (enterFrom == null)
			return null;
		
		if (Core.getInstance().isBackground())
			return null;
		
		return enterFrom;
	}

	private void enterActivity(final Activity currentActivity,
			final Class<?> nextActivityClass) {

		// Posted to Core's UI handler because callers run on timer and async-task threads.
		// Finishing the current activity removes it from the back stack.
		Core.getInstance().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				currentActivity.startActivity(new Intent().setClass(currentActivity, nextActivityClass));
				currentActivity.finish();
			}
		});
	}

	/**
	 * Also hides the progress dialog, so every caller dismisses it even when no timer was pending.
	 */
	private void killLoginTimeout() {
		if (loginTimeOutTimer != null) {
			loginTimeOutTimer.cancel();
			loginTimeOutTimer.purge();
			loginTimeOutTimer = null;
		}
		hideDialog();
	}

	private void killKeepAlive() {
	}

	private void startKeepAlive(int seconds) {
		Log.d("myMMXtc", "--- startKeepAlive expires=" + seconds);
		killKeepAlive();
		
		// For example, expires 3600 gives 2880000 ms (48 minutes), while expires 30 gives 24000,
		// which is raised to the 30000 floor.
		int millis = (int)(seconds * 1000 * 0.8);
		if (millis < 30000)
			millis = 30000;

		AlarmManager alarmManager = (AlarmManager)myMMXtcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(myMMXtcApplication.getContext(), IntentListener.class);
		intent.putExtra("keepAlive", true);
		// Request code 0 and this component match the PendingIntent built in killKeepAliveTimer;
		// extras are not part of Android's intent match, so that cancel removes this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(myMMXtcApplication.getContext(), 0, intent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + millis, pendingIntent);
	}
	
	/**
	 * Unlike reStartLoginTimeout, this also hides the progress dialog, through killLoginTimeout.
	 */
	private void startLoginTimeout(int seconds) {
		killLoginTimeout();
		
		startLoginTimeoutTimer(seconds);
	}
	
	private void reStartLoginTimeout(int seconds) {
		if (loginTimeOutTimer != null) {
			loginTimeOutTimer.cancel();
			loginTimeOutTimer.purge();
			loginTimeOutTimer = null;
		}
		
		startLoginTimeoutTimer(seconds);
	}

	private void startLoginTimeoutTimer(int seconds) {
		loginTimeOutTimer = new Timer();
		loginTimeOutTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Clearing the field first makes isBlocking's timer clause false. If registered,
				// the banner is hidden; otherwise a non-splash login screen shows the error in
				// place and any other screen shows the banner.
				killLoginTimeout();
				if (isRegistered || Core.getInstance().getLinphoneManager().isSipRegistered()) {	
					hideConnectionStatusBanner();
				} else {	
					if (getCurrentActivity() instanceof LoginActivity && !(getCurrentActivity() instanceof SplashScreenActivity)) {
						enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
					} else {
						showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
						}				
					}
			}
		}, seconds * 1000);		
	}

	private void startHttpTestTimer() {
	    httpTestTimer = new Timer();
	    // Fires once, after 10 seconds. A single read takes at most 1000 bytes, and any exception
	    // is logged rather than rethrown.
	    httpTestTimer.schedule(new TimerTask() {

	        @Override
	        public void run() {
	            try {
	                Log.d("myMMXtc", "TEST --- Starting http test timer");
	                URL url = new URL("http://dev-server.example:8090/ipv6test?clientid="+Core.getInstance().getUsername()+"&token="+Core.getInstance().getGcmToken());
	                // Leave the query, which holds the token, out of the log
	                Log.d("myMMXtc", "TEST --- Connecting to url "+url.getProtocol()+"://"+url.getAuthority()+url.getPath());
	                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	                byte[] buf = new byte[1000];
                    Log.d("myMMXtc", "TEST --- Reading from stream...");
	                int size = urlConnection.getInputStream().read(buf);
                    Log.d("myMMXtc", "TEST --- Received: '"+new String(buf, 0, size)+"'");
	                urlConnection.disconnect();
                    Log.d("myMMXtc", "TEST --- Disconnect");
	            } catch (Exception ex) {
	                Log.d("myMMXtc", "Exception on http test connection", ex);
	            }
	        }
	    }, 10000L);       
	}

	private void onSuccessfulRegistration(int expires) {
		// Pending network changes are applied and followed by a new register instead of marking
		// the app registered; when blocked, nothing changes at all.
		if (networkManager.isChangesPending()) {
			if (!isBlocking()) {
				networkManager.applyChanges();
				tryToRegister();
			} else {
				Log.d("myMMXtc", "Network has pending changes but we are blocked.");
			}
		} else {
			isRegistered = true;
			setIsLoggedOut(false);
			setStatus(true);
			
			// The stored encryption value, default 0, is applied to Core on each successful
			// registration.
			int encryption = Preferences.get("encryption", 0);
			Core.getInstance().setEncryption(encryption);
	        
	    	// Uses the application's activity rather than the background-filtered helper, so a
	    	// registration finishing while any LoginActivity is current still saves the login and
	    	// leaves for the main menu.
	    	if (myMMXtcApplication.getInstance().getCurrentActivity() instanceof LoginActivity) {
	    		setIsLogin(true);
	    	}
	    	
	    	Log.d("myMMXtc", "--- onSuccessfulRegistration, isInLoginView="+isInLoginView);
			if(isInLoginView){
				Core core = Core.getInstance();
				Preferences.put("validLogin", true);
				Preferences.put("domain", core.getHttpDomain());
				Preferences.put("username", core.getUsername());
				Preferences.put("password", core.getPassword());
				Preferences.put("sip", core.getCurrentSipAddress());
				Preferences.save();
				enterMainActivity();
			} 
			Settings settings = Core.getInstance().getSettings();
			// Re-applies the current media proxy setting only when media proxy is enabled in
			// Settings.
			if (settings.getIsMediaProxyEnabled()) {
				settings.setUseMediaProxy(settings.getUseMediaProxy());
			}
			// Sets Core's external IP only when the result is non-null and not blank.
			String ip=GetExternalIpFuture.getExternalIp();
			if((ip!=null)&&!ip.trim().isEmpty()){			
				Core.getInstance().setExternalIP(ip);
			}					
		}
	}

	public void onProtocolChanged(NetworkProtocol protocol) {
    	Log.d("myMMXtc", "--- onProtocolChanged");
		registerWithProtocol(protocol);
	}
	
	public void onNetworkChanged() {
		Log.d("myMMXtc", "--- onNetworkChanged blocking=" + isBlocking());
		
		setStatus(false);
		
		// Ignored after logout. During a login it restarts login, which cancels any relogin timer;
		// otherwise network reachability is set off and then on, in that order.
		if (isLoggedOut && !isLoggingIn)
			return;
		
		
		if (isLoggingIn) {
			login();
		} else {
			Core.getInstance().getLinphoneManager().setNetworkReachable(false);
			Core.getInstance().getLinphoneManager().setNetworkReachable(true);
		
		}
	}

	public void onNetworkLost() {
		Log.d("myMMXtc", "--- onNetworkLost");
		setStatus(false);
		if (isBlocking())
			return;

	}

	public boolean onEnterForeground() {
		Log.d("myMMXtc", "--- onEnterForeground");
		// Returns false for a logged-out user and true otherwise. A disconnected or unregistered
		// state raises the matching banner, and a splash screen moves on to the main menu.
		if (isLoggedOut)
			return false;
		
		if ((networkManager != null && !networkManager.isConnected())
		  || !isRegistered) {
			Log.d("myMMXtc", "--- onEnterForeground, " + networkManager.isConnected());
			Log.d("myMMXtc", "--- onEnterForeground, " + isRegistered);
			if (networkManager.isConnected()) {
				showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
			} else {
				showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
			}
		}
		if (myMMXtcApplication.getInstance().getCurrentActivity() instanceof SplashScreenActivity) {
			Log.d("myMMXtc", "App enterd forground when in splash screen, go to main");
			enterMainActivity();
		}
		return true;
	}	
    
    /**
     * Returns a constant false, which tryToRegister and setIsTestingNetwork both consult.
     */
    public boolean useAutomaticSettings() {
		return false;
    }
    
    private void killKeepAliveTimer() {
		// Rebuilds the PendingIntent from startKeepAlive, with the same component and request
		// code, so that cancel matches it.
		Intent intent = new Intent(myMMXtcApplication.getContext(), IntentListener.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(myMMXtcApplication.getContext(), 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager)myMMXtcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
	
		alarmManager.cancel(pendingIntent);
    }
	
    public void showConnectionStatusBanner(final int status) {
    	// Only positive codes are stored as Core's login error. connectionDown is set at once on
    	// the calling thread, and the UI work is posted; an unknown code leaves the label text
    	// unchanged but still shows the banner.
    	if (status > 0) {
    		Core.getInstance().setLoginError(status);
    	}
    	setConnectionDown(true);
    	Core.getInstance().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
					if (getCurrentActivity() != null) {
						Log.d("myMMXtc", "Show connectionStatusBanner");
						// Screens without connectionStatusView are skipped.
						View banner = getCurrentActivity().findViewById(R.id.connectionStatusView);
				    	if (banner != null) {
				    		TextView tv = (TextView)getCurrentActivity().findViewById(R.id.connectionStatusLabel);
				    		switch (status) {
				    		case LoginActivity.CONNECTION_ERROR_NETWORK_ERROR:
				    			tv.setText(getCurrentActivity().getString(R.string.message_login_network_error));
				    			break;
				    		case LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER:
				    			tv.setText(getCurrentActivity().getString(R.string.message_login_no_contact_with_server));
				    			break;
				    		case LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD:
				    			tv.setText(getCurrentActivity().getString(R.string.message_login_wrong_username_or_password));
				    			break;
				    		}
				    		banner.setVisibility(View.VISIBLE);
				    	}
					}
			}
    	});
	}

	public void hideConnectionStatusBanner() {
		// The flag and Core's login error are reset synchronously, before the posted UI change
		// runs.
		setConnectionDown(false);
		Core.getInstance().setLoginError(0);
		Core.getInstance().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
		    		Log.d("myMMXtc", "Hide connectionStatusBanner");
					if (getCurrentActivity() != null) {
						View banner = getCurrentActivity().findViewById(R.id.connectionStatusView);
				    	if (banner != null) {
				    		banner.setVisibility(View.GONE);
				    	}		    	
					}		    	
			}
    	});
	}
	
	public boolean isConnectionDown() {
		return connectionDown;
	}

	private void setConnectionDown(boolean connectionDown) {
		this.connectionDown = connectionDown;
	}
	
	public void stopReregisterTimer() {
		// reloginTimer is shared by the 2-second relogin tasks and the backoff task, so this
		// cancels whichever is pending.
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer.purge();
			reloginTimer = null;
		}
	}
	
	/**
	 * The old timer is cancelled but not nulled, because it is replaced at once. While
	 * backgrounded, no timer is scheduled.
	 */
	public void restartReregisterTimer() {
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer.purge();
		}
		if (!Core.getInstance().isBackground()) {
			reloginTimer = new Timer();
			reloginTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("myMMXtc", "----- restartReregisterTimer, timeout=" + reloginTimerTimeout + ", isRegistered=" + Core.getInstance().getLinphoneManager().isSipRegistered() + ", networkConnected=" + networkManager.isConnected());
					// The delay is doubled before any reschedule. From 5000, a lost network
					// retries after 5, 10, 20, 40, 80 and then 120 seconds, and stays at 120
					// seconds.
					reloginTimerTimeout *= 2;
					if (reloginTimerTimeout > 120000)
						reloginTimerTimeout = 120000;
					// When connected, the task refreshes an existing registration or registers
					// afresh, and it does not reschedule.
					if (networkManager.isConnected()) {
						if (Core.getInstance().getLinphoneManager().isSipRegistered()) {
							Core.getInstance().getLinphoneManager().refreshRegisters();
						} else {
							Core.getInstance().getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
						}
						
					} else {
						restartReregisterTimer();
					}
				}
			}, reloginTimerTimeout);
		} else {
			Log.d("myMMXtc", "----- is in background, CoreJobService will handle timer");
		}
	}
}
