package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCTimeoutException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Sends the user's media-proxy choice to the server. Subclasses supply the two callbacks, which
 * onPostExecute invokes on the UI thread: connectionFailed when the server could not be reached,
 * else setUseMediaProxyResult with whether the server took the choice.
 */
public abstract class SetUseMediaProxyAsyncTask extends BaseAsyncTask {

	private boolean useMediaProxy;
	private Throwable exception = null;

	public SetUseMediaProxyAsyncTask(boolean useMediaProxy) {
		this.useMediaProxy = useMediaProxy;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			HashMap<String, String> hashParams = getDefaultParameters();
			hashParams.put("useMediaProxy", useMediaProxy ? "1" : "0");
			return (HashMap<?, ?>) createClient()
				.call("userInterface.setUseMediaProxy", hashParams);
		} catch (Exception e) {
			Log.w("myMMXtc", "Caught Exception when calling setUseMediaProxy: " + e);
			exception = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(HashMap<?, ?> setUseMediaProxyResult) {
		if (setUseMediaProxyResult == null && (exception instanceof IOException
			|| exception instanceof XMLRPCTimeoutException
			|| (exception != null && exception.getCause() instanceof IOException))) {
			connectionFailed();
		} else {
			setUseMediaProxyResult(setUseMediaProxyResult != null);
		}
		super.onPostExecute(setUseMediaProxyResult);
	}

	abstract public void setUseMediaProxyResult(boolean success);

	abstract public void connectionFailed();
}
