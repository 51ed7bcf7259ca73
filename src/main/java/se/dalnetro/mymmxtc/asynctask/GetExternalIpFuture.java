/*
 * Starts one thread per lookup URL, each reading the first line of the HTTP response, and takes
 * the results through a CompletionService in the order they finish. Failed lookups are logged and
 * skipped, and the first good answer is returned trimmed. A single deadline bounds the whole wait.
 * The pool is shut down on every exit, which interrupts lookups still running.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import se.dalnetro.mymmxtc.base.Core;

/**
 * Finds the external IP address by asking Core's IP lookup services at once.
 */
public class GetExternalIpFuture {

	/**
	 * This value serves as the connect and read timeout of each request and also as the overall
	 * wait.
	 */
	private static final int TIMEOUT_MS = 3000;

	/**
	 * The first non-empty answer wins. Blocks at most 3 s and gives null when no service answers.
	 */
	public static String getExternalIp() {
		String[] urls = Core.getInstance().getIpLookupUrls();
		ExecutorService executor = Executors.newFixedThreadPool(urls.length);
		CompletionService<String> answers = new ExecutorCompletionService<String>(executor);
		for (final String url : urls) {
			answers.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					String ip = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
					connection.disconnect();
					// A blank reply counts as a failure: it surfaces as an ExecutionException, and
					// the loop waits for the next answer.
					if (ip == null || ip.trim().isEmpty()) {
						throw new IOException("No address from " + url);
					}
					return ip.trim();
				}
			});
		}
		// All polls share one deadline, so a failure after 1 s leaves 2 s for the rest rather than
		// a fresh 3 s.
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			// There is at most one answer per URL, so the loop ends once every lookup has
			// finished.
			for (int i = 0; i < urls.length; i++) {
				// After the deadline the timeout is zero or negative, so poll returns null at once
				// unless a result is already done.
				Future<String> answer = answers.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (answer == null) {
					break;
				}
				try {
					String ip = answer.get();
					Log.d("myMMXtc", "External IP: " + ip);
					return ip;
				} catch (ExecutionException e) {
					Log.d("myMMXtc", "IP lookup failed: " + e.getCause());
				}
			}
		} catch (InterruptedException e) {
			Log.d("myMMXtc", "IP lookup interrupted");
		} finally {
			executor.shutdownNow();
		}
		Log.d("myMMXtc", "No external IP found");
		return null;
	}
}
