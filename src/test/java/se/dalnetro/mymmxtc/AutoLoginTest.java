/*
 * Writes both the preferences file and the call history file by hand, holding a saved login and
 * one missed call, then launches and expects the main menu without the login screen. It checks
 * that auto-login was used, that the far end saw a successful registration, that the entry was
 * read back, and that the history tab shows its notification icon.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCore;
import org.robolectric.RuntimeEnvironment;

import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Serializer;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * The launcher with a login and a call history saved by an earlier run.
 */
public class AutoLoginTest extends AppTest {

	@Test
	public void savedLoginLogsInByItselfAndOpensMainMenuWithTheSavedHistory() throws Exception {
		savePreferences("validLogin", "true", "domain", server().getDomain(), "username", "alice", "password", "alice-secret");
		CallLogItem missed = new CallLogItem(CallLogItem.MISSED_CALL, "\"Bob\" <sip:bob@localhost>", "sip:bob@localhost");
		byte[] bytes = Serializer.toBytes(missed);
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("myMMXtcCallHistory", Context.MODE_PRIVATE)) {
			// The layout is a 4-byte entry count (1 here), then each entry as a 4-byte length
			// followed by its serialized bytes.
			out.write(ByteBuffer.allocate(8).putInt(1).putInt(bytes.length).array());
			out.write(bytes);
		}

		launch();
		MainMenuActivity menu = next(MainMenuActivity.class);
		assertTrue(Core.getInstance().isAutoLogin());
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, FarEnd.getRegistrationState());
		assertEquals("Bob", Core.getInstance().getCallHistoryList().get(0).getDisplayAddress());
		TabViewButton history = (TabViewButton) ((ViewGroup) menu.findViewById(R.id.main_menu_tab_bar)).getChildAt(0);
		assertEquals(R.drawable.ico_history_notification, icon(history));
	}
}
