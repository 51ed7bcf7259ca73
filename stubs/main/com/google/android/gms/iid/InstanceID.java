// Stand-in for Google's instance-id (push token) service: gives a token for the app and the
// authorized entity, keeps it until deleted.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private final String packageName;

	private InstanceID(Context context) {
		packageName = context.getPackageName();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * The same token for the same app, entity and scope until it is deleted.
	 */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		synchronized (tokens) {
			String key = packageName + "/" + authorizedEntity + "/" + scope;
			String token = tokens.get(key);
			if (token == null) {
				token = packageName + ":" + authorizedEntity + ":" + UUID.randomUUID();
				tokens.put(key, token);
			}
			return token;
		}
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		synchronized (tokens) {
			tokens.remove(packageName + "/" + authorizedEntity + "/" + scope);
		}
	}
}
