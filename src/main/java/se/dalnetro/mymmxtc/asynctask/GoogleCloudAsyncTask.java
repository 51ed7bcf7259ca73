package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Registers the push token for the server's authorized entity: gets it, keeps it in Core and sends
 * it to the server. Built with true it unregisters: the token is deleted and the server gets an
 * empty one. A legacy server has no handler for the token, so it is not told.
 */
public class GoogleCloudAsyncTask extends BaseAsyncTask {

	private static final String SCOPE = "GCM";

	private String sipAddress;
	private String authorizedEntity;
	private boolean unregister = false;

	public GoogleCloudAsyncTask(String sipAddress, String authorizedEntity) {
		this.sipAddress = sipAddress;
		this.authorizedEntity = authorizedEntity;
	}

	public GoogleCloudAsyncTask(boolean unregister) {
		this.unregister = unregister;
		sipAddress = Core.getInstance().getCurrentSipAddress();
		authorizedEntity = Core.getInstance().getGcmAuthorizedEntity();
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			InstanceID instanceID = InstanceID.getInstance(myMMXtcApplication.getContext());
			String token = "";
			if (unregister) {
				if (authorizedEntity != null) {
					instanceID.deleteToken(authorizedEntity, SCOPE);
				}
				Core.getInstance().setGcmToken(null);
			} else {
				token = instanceID.getToken(authorizedEntity, SCOPE);
				Core.getInstance().setGcmToken(token);
			}
			Log.d("myMMXtc", "GoogleCloud " + (unregister ? "unregistered" : "registered") + " for " + authorizedEntity);

			if (myMMXtcApplication.isLegacyServer()) {
				Log.d("myMMXtc", "--- Legacy server, notification token not sent");
				return null;
			}
			HashMap<String, String> hashParams = getDefaultParameters();
			hashParams.put("sipAddress", sipAddress != null ? sipAddress : "");
			hashParams.put("token", token);
			return (HashMap<?, ?>) createClient()
				.call("userInterface.setNotificationToken", hashParams);
		} catch (Exception e) {
			Log.w("myMMXtc", "Caught Exception when calling setNotificationToken: " + e);
		}
		return null;
	}
}
