/*
 * Checks that the call history reaches disk. The tests share one logged-in main menu held in a
 * static, so login happens once per class. reload empties Core's in-memory list and then loads the
 * file again, so each assertion on its result reads what was saved rather than what is in memory.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.linphone.core.FarEnd;

import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * The call history, kept in the app's files.
 */
public class CallHistoryTest extends AppTest {

	private static MainMenuActivity menu;

	private static MainMenuActivity menu() throws Exception {
		if (menu == null) {
			menu = logIn("alice", "alice-secret");
		}
		return menu;
	}

	/** The history as a restart reads it back from its file (myMMXtcApplication.init). */
	private static List<CallLogItem> reload() {
		Core.getInstance().getCallHistoryList().clear();
		CallHistory.load();
		return Core.getInstance().getCallHistoryList();
	}

	@Test
	public void missedCallIsSavedFlaggedAndClearedOnTheHistoryTab() throws Exception {
		MainMenuActivity menu = menu();
		// Emptying the history first makes the missed call the only entry, whatever the other test
		// left behind.
		CallHistory.clearAll();
		FarEnd.callIn("Bob", "sip:bob@localhost", true, false, false);
		next(IncomingCallActivity.class);
		FarEnd.hangUp();
		// The far end hangs up before the call is answered; an entry count of 1 shows the missed
		// call was logged.
		waitFor("missed call logged", () -> Core.getInstance().getCallHistoryList().size() == 1);

		CallLogItem missed = reload().get(0);
		assertEquals(CallLogItem.MISSED_CALL, missed.getDirection());
		assertEquals("Bob", missed.getDisplayAddress());
		assertTrue(Core.getInstance().haveMissedCalls());
		// The history tab clears the flag (MainMenuActivity.showTab).
		TabViewButton history = (TabViewButton) ((ViewGroup) menu.findViewById(R.id.main_menu_tab_bar)).getChildAt(0);
		history.performClick();
		assertTrue(reload().get(0).isCleared());
		assertFalse(Core.getInstance().haveMissedCalls());
	}

	@Test
	public void newestFirstThirtyKeptAndClearAll() throws Exception {
		menu();
		for (int i = 1; i <= 31; i++) {
			CallHistory.newCallLog(CallLogItem.DIRECTION_OUTGOING, "<sip:" + i + "@localhost>", "sip:" + i + "@localhost");
			// Each of the 31 outgoing calls is opened with newCallLog and closed with clearCallLog
			// before the next one starts.
			CallHistory.clearCallLog();
		}
		List<CallLogItem> saved = reload();
		// Of 31 calls written, 30 are kept, newest first: index 0 is call 31 and index 29 is call
		// 2, so call 1, the oldest, fell off the end.
		assertEquals(30, saved.size());
		assertEquals("31@localhost", saved.get(0).getDisplayAddress());
		assertEquals("2@localhost", saved.get(29).getDisplayAddress());

		CallHistory.clearAll();
		assertEquals(0, reload().size());
	}
}
