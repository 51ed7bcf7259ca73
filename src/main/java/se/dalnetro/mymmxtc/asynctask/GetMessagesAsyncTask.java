package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Message;

/**
 * Fetches the user's messages from the server; on the UI thread they replace Core's messages and
 * the tab icons show whether any is unread. A failed call leaves the messages as they were.
 */
public class GetMessagesAsyncTask extends BaseAsyncTask {

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try {
			return (HashMap<?, ?>) createClient()
				.call("userInterface.getMessages", getDefaultParameters());
		} catch (Exception e) {
			Log.w("myMMXtc", "Caught Exception when calling getMessages: " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(HashMap<?, ?> getMessagesResult) {
		if (getMessagesResult != null) {
			List<Message> messages = new ArrayList<Message>();
			for (Object oMessage : (Object[]) getMessagesResult.get("messages")) {
				HashMap<?, ?> item = (HashMap<?, ?>) oMessage;
				Message message = new Message();
				message.setId("" + (Integer) item.get("id"));
				message.setRead((Boolean) item.get("read"));
				message.setText((String) item.get("text"));
				messages.add(message);
			}
			Log.d("myMMXtc", "getMessages: " + messages.size() + " messages");
			Core.getInstance().setMessages(messages);
			Core.getInstance().updateMainTabIcons();
		}
		super.onPostExecute(getMessagesResult);
	}
}
