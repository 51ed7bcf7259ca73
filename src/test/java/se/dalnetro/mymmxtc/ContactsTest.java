/*
 * Logs a user in and checks that a contact address lookup finds the same index whether the address
 * carries a sip:, sips: or no scheme prefix, and returns -1 for an unknown one. It then waits for
 * a contact image to reach the image list and for the persisted image list to hold two named
 * images.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import se.dalnetro.mymmxtc.base.ArraySerializer;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.ImageItem;
import se.dalnetro.mymmxtc.base.ImageList;

/**
 * The server's contacts and their images.
 */
public class ContactsTest extends AppTest {

	@Test
	public void contactsFoundWithOrWithoutPrefixAndImagesCachedToFile() throws Exception {
		logIn("alice", "alice-secret");
		// This index is the expected result for the prefix variants checked below.
		int bob = Contacts.indexOfAddress("sip:bob@localhost");
		assertEquals("Bob Berg", Contacts.getContact(bob).getDisplayName());
		assertEquals(bob, Contacts.indexOfAddress("bob@localhost"));
		assertEquals(bob, Contacts.indexOfAddress("sips:bob@localhost"));
		assertEquals("Relay service", Contacts.getContact(Contacts.indexOfAddress("relay@localhost")).getDisplayName());
		assertEquals(-1, Contacts.indexOfAddress("sip:dave@localhost"));

		ContactItem contact = Contacts.getContact(bob);
		waitFor("bob's image", () -> ImageList.getImage(contact.getImageUrl()) != null);
		Set<String> cached = new HashSet<>();
		// The set is cleared at the start of each evaluation, so every check counts from empty and
		// a repeated name is counted once; the condition holds only when exactly two distinct
		// names load.
		waitFor("images saved", () -> {
			cached.clear();
			for (ImageItem item : new ArraySerializer<ImageItem>().load("myMMXtcImageList")) {
				assertNotNull(item.getImage());
				cached.add(item.getName());
			}
			return cached.size() == 2;
		});
		// The persisted entries are keyed by image URL, so the contact's own URL must be among
		// them.
		assertEquals(true, cached.contains(contact.getImageUrl()));
	}
}
