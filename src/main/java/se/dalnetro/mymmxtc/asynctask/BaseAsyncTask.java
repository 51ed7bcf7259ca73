/*
 * Base for the app's XML-RPC tasks. At construction it snapshots the user name, password, domain
 * and version from Core, then builds the encrypted standard request parameters and an HTTPS client
 * for the user interface endpoint. Its own background step does nothing and returns null, so
 * subclasses override doInBackground.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import se.netwise.mmx.util.Encrypt;
import se.dalnetro.mymmxtc.base.Core;

public class BaseAsyncTask extends AsyncTask<Void, Void, HashMap<?,?>> {
	
	private String username;
	private String password;
	private String version;
	private String xmlrpcDomain;
	
	/**
	 * Values are read once here, so later changes in Core are not seen by this task instance.
	 */
	public BaseAsyncTask() {
		username = Core.getInstance().getUsername();
		password = Core.getInstance().getPassword();
		xmlrpcDomain = Core.getInstance().getHttpDomain();
		version = Core.getInstance().getVersion();
	}
	
	protected HashMap<String, String> getDefaultParameters() {
		HashMap<String, String> params = new HashMap<String, String>();
		// If encryption throws, the error is only logged and the map is returned with whatever
		// entries were put before the failure.
		try {
			params.put("username", Encrypt.encrypt(username));
			params.put("password", Encrypt.encrypt(password));
			params.put("version", version);
		} catch (Exception e) {
			Log.e("myMMXtc", "Failed to create default parameters for xml request: ", e);
		}
		return params;
	}
	
	protected XMLRPCClient createClient() throws MalformedURLException {
		XMLRPCClient client = new XMLRPCClient(
			new URL("https://" + xmlrpcDomain + "/user-xmlrpc-interface/userInterface"), 
			XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
		// Applies a timeout of 20 to each call made with this client.
		client.setTimeout(20);
		return client;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		// Returns no result here; subclasses supply the real request.
		return null;
	}

}
