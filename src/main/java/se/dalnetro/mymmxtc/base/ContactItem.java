/*
 * Plain holder for one contact as the server sends it. quickDial and info have setters only, so
 * they are stored but not read back through this class.
 */
package se.dalnetro.mymmxtc.base;

/**
 * A service or user contact from the server. Service contacts have the id -100.
 */
public class ContactItem {

	private int id;
	private String displayName;
	/**
	 * The address may be null; Contacts.indexOfAddress skips contacts without one.
	 */
	private String sipAddress;
	private String imageUrl;
	private String quickDial;
	private String info;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setQuickDial(String quickDial) {
		this.quickDial = quickDial;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
