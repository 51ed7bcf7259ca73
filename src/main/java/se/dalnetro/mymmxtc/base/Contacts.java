package se.dalnetro.mymmxtc.base;

import java.util.List;

/**
 * Lookups in Core's contacts list.
 */
public class Contacts {

	/**
	 * Index of the contact with this SIP address, compared with any sip: or sips: prefix removed
	 * from both sides, or -1.
	 */
	public static int indexOfAddress(String address) {
		String wanted = Core.trimAddressPrefix(address);
		List<ContactItem> contacts = Core.getInstance().getContactsList();
		for (int i = 0; i < contacts.size(); i++) {
			String sipAddress = contacts.get(i).getSipAddress();
			if (sipAddress != null && Core.trimAddressPrefix(sipAddress).equalsIgnoreCase(wanted)) {
				return i;
			}
		}
		return -1;
	}

	public static ContactItem getContact(int index) {
		return Core.getInstance().getContactsListItem(index);
	}
}
