/*
 * Plain holder for one server message. GetMessagesAsyncTask sets the id from the server's integer
 * as a string.
 */
package se.dalnetro.mymmxtc.base;

/**
 * A message for the user from the server (GetMessagesAsyncTask).
 */
public class Message {

	private String id;
	private boolean read;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
