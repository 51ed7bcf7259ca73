/*
 * Connects a call with all three media and drives the in-call screen. Three clicks on the text
 * toggle step the text setting through 1, 2 and 0. Knock-knock and re-invite events are then
 * injected into Core until the screen reacts.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.base.Core;

/** The in-call screen's text background toggle and the engine's knock-knock and re-invite. */
public class InCallEventsTest extends AppTest {

	@Test
	public void textBackgroundKnockKnockAndReInviteChangeTheScreen() throws Exception {
		InCallActivity inCall = connect(logIn("alice", "alice-secret"), "1234", true, true, true);
		Core core = Core.getInstance();
		View toggle = inCall.findViewById(R.id.btn_incall_number_6);
		// Indexed by click: after click 0 the setting is 1 with background and text shown, after
		// click 1 it is 2 with both gone, after click 2 it is 0 with only the text shown.
		int[] backgrounds = {View.VISIBLE, View.GONE, View.GONE};
		int[] texts = {View.VISIBLE, View.GONE, View.VISIBLE};
		for (int i = 0; i < 3; i++) {
			toggle.performClick();
			// The click's effect on the views is posted to the main looper; it has to run before
			// the visibilities are read.
			ShadowLooper.idleMainLooper();
			// (i + 1) % 3 is the setting after click i, so the setting wraps from 2 back to 0.
			assertEquals((i + 1) % 3, core.getTextSetting());
			assertEquals(backgrounds[i], inCall.findViewById(R.id.image_incall_textbackground).getVisibility());
			assertEquals(texts[i], inCall.findViewById(R.id.incall_text_view).getVisibility());
		}

		// The engine's events reach the screen once Core has registered its listener.
		View knock = inCall.findViewById(R.id.view_incall_knock_knock);
		waitFor("knock-knock shown", () -> {
			// The event is fired again on every check, because a firing that comes before the
			// listener is registered never reaches the screen.
			core.onKnockKnock();
			return knock.getVisibility() == View.VISIBLE;
		});
		knock.performClick();
		assertEquals(View.GONE, knock.getVisibility());

		// A re-invite without video rebuilds the screen without it.
		waitFor("video dropped", () -> {
			// Sent on every check for the same reason as the knock-knock; once the video surface
			// is gone, the rebuilt button row is checked.
			core.onReInvite(0, 1, 1);
			return inCall.findViewById(R.id.video_surface).getVisibility() == View.GONE;
		});
		// Without video, button 5 is disabled while button 1 stays enabled.
		assertFalse(inCall.findViewById(R.id.btn_incall_number_5).isEnabled());
		assertTrue(inCall.findViewById(R.id.btn_incall_number_1).isEnabled());
	}
}
