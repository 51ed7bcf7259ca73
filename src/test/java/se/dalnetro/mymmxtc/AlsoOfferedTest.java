/*
 * Drives three app features directly: ActionManager placing actions into view slots,
 * LinphoneManager reading the H.264 level from an fmtp string, and InCallService's window in the
 * window manager. The last two call start() first so that Core and its engine exist; the slot test
 * needs only a context.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.mediastream.video.display.GL2JNIView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.dalnetro.mymmxtc.base.ActionManager;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.InCallService;

/**
 * Parts the app offers without a caller in this code: the action slots, the H.264 level of an
 * fmtp and the floating video window.
 */
public class AlsoOfferedTest extends AppTest {

	@Test
	public void actionsFillFreeSlotsInOrderAndTheRestAreDropped() {
		Context context = RuntimeEnvironment.getApplication();
		List<View> placed = new ArrayList<>();
		ActionManager actions = new ActionManager();
		actions.addAction(placed::add);
		View first = new View(context);
		View second = new View(context);
		actions.addSlot(first);
		actions.addSlot(second);
		assertEquals(View.INVISIBLE, first.getVisibility());
		for (int i = 0; i < 3; i++) {
			actions.addAction(placed::add);
		}
		// Four actions meet two slots, yet placed holds exactly the two slots, in order, so the
		// actions beyond the slot count are dropped rather than kept for later slots.
		assertEquals(List.of(first, second), placed);
		assertEquals(View.VISIBLE, second.getVisibility());
	}

	@Test
	public void h264LevelIsTheProfileIdsLastByteWhateverParametersFollow() {
		start();
		// For profile-level-id 42801F the expected level is 31, the value of the last byte 1F; the
		// packetization-mode and max-br that follow must not change it.
		assertEquals(31, Core.getInstance().getLinphoneManager().parseH264ProfileFromFmtp("profile-level-id=42801F;packetization-mode=1;max-br=452"));
	}

	@Test
	public void inCallServiceShowsTheFloatingVideoWindowUntilDestroyed() {
		start();
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// The baseline is counted first, so the check counts only the window the service adds, not
		// any that start() added.
		int before = windows.getViews().size();
		ServiceController<InCallService> service = Robolectric.buildService(InCallService.class).create();
		List<View> views = windows.getViews();
		assertEquals(before + 1, views.size());
		assertTrue(views.get(views.size() - 1) instanceof GL2JNIView);
		service.destroy();
		assertEquals(before, windows.getViews().size());
	}
}
