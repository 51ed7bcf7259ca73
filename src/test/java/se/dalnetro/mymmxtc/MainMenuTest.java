/*
 * Logs in and checks the main menu's tab bar: five tabs in server order, the server's default tab
 * shown first, and notification icons for unread messages and missed calls. It also checks that a
 * blank dialer address starts nothing, that back steps through the tabs visited, and that opening
 * the history tab clears the missed-call flag.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.robolectric.RuntimeEnvironment;

import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

public class MainMenuTest extends AppTest {

	@Test
	public void tabsFollowTheServerAndShowMissedCallsAndUnreadMessages() throws Exception {
		MainMenuActivity menu = logIn("alice", "alice-secret");
		ViewGroup bar = (ViewGroup) menu.findViewById(R.id.main_menu_tab_bar);
		String[] names = {"history", "contacts", "dialer", "messages", "settings"};
		// The bar has exactly one child per expected tab, and the loop checks their order.
		assertEquals(names.length, bar.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], tab(bar, i).getName());
		}
		// Starts on the server's default tab; alice has an unread message.
		assertEquals("contacts", menu.getTab().getName());
		// The dialer panel stays hidden until its tab is chosen.
		assertEquals(View.GONE, menu.findViewById(R.id.main_menu_dialer).getVisibility());
		// Tab 3 carries the notification icon for the unread message, while the history tab at 0
		// shows its plain icon.
		assertEquals(R.drawable.ico_messages_notification, icon(tab(bar, 3)));
		assertEquals(R.drawable.ico_history, icon(tab(bar, 0)));

		tab(bar, 2).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_dialer).getVisibility());
		// An empty address starts nothing.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// The drain loop just before empties Robolectric's queue of started activities, so the
		// assertNull below sees only what this click might start. The address is spaces only.
		text(menu, R.id.edit_dialer_address).setText("  ");
		menu.findViewById(R.id.btn_dialer_call).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		tab(bar, 3).performClick();
		assertEquals(R.drawable.ico_messages_notification_selected, icon(tab(bar, 3)));
		// Back returns through the tab history: from messages to the dialer, then from the dialer
		// to the default contacts tab.
		menu.onBackPressed();
		assertEquals("dialer", menu.getTab().getName());
		menu.onBackPressed();
		assertEquals("contacts", menu.getTab().getName());
		assertTrue(tab(bar, 1).isActive());

		// A call the far end cancels while it rings is missed.
		FarEnd.callIn(null, "sip:relay@localhost", true, false, true);
		IncomingCallActivity ringing = next(IncomingCallActivity.class);
		FarEnd.hangUp();
		waitFor("ringing screen closed", ringing::isFinishing);
		// The cancelled call is logged as missed at the head of the history.
		assertEquals(CallLogItem.MISSED_CALL, Core.getInstance().getCallHistoryList().get(0).getDirection());
		// The history icon changes after the call has ended, so the test waits for it.
		waitFor("missed call icon", () -> icon(tab(bar, 0)) == R.drawable.ico_history_notification);
		// Opening the history tab shows its selected icon and clears the missed-call flag.
		tab(bar, 0).performClick();
		assertEquals(R.drawable.ico_history_selected, icon(tab(bar, 0)));
		assertFalse(CallHistory.haveMissedCalls());
	}

	/**
	 * Casts without checking, so any child of the bar that is not a TabViewButton throws
	 * ClassCastException.
	 */
	private static TabViewButton tab(ViewGroup bar, int index) {
		return (TabViewButton) bar.getChildAt(index);
	}
}
