/*
 * Logs in with a running CoreService, stops every screen to put the app in the background, and
 * then advances the main looper clock in steps. The far end refuses registration during the
 * background phase, and the status turning offline exactly at the 30-second mark shows that the
 * keep-alive job refreshed registration then. When the last screen resumes, 90 more seconds of
 * refusal leave the status online, so no refresh ran.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.Reason;
import org.robolectric.android.controller.ActivityController;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;

/**
 * The app in the background: the keep-alive job refreshes the SIP registration at its window;
 * back in the foreground the job stops.
 */
public class KeepAliveTest extends AppTest {

	/**
	 * Advances Robolectric's main looper clock so that jobs due within the given seconds run. Real
	 * time then passes before a second idle runs whatever the engine posted back to the main
	 * thread.
	 */
	private static void idle(int seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// Registration events come from the engine's iterate timer.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backgroundJobRefreshesRegistrationUntilForeground() throws Exception {
		LoginActivity login = start();
		CoreService service = startService();
		submit(login, server().getDomain(), "alice", "alice-secret");
		next(se.dalnetro.mymmxtc.activity.MainMenuActivity.class);
		waitFor("online", () -> service.getStatus() == CoreService.Status.online);

		// Home: every screen still started stops.
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop();
		}
		assertTrue(Core.getInstance().isBackground());

		FarEnd.refuseRegistration(Reason.IOError);
		// After 29 seconds the status is still online, so no refresh has run yet despite the
		// refusal.
		idle(29);
		assertEquals(CoreService.Status.online, service.getStatus());
		// The 30th second reaches the job's window, and its refresh meets the refusal, so the
		// status goes offline.
		idle(1);
		waitFor("offline after the job's refresh", () -> service.getStatus() == CoreService.Status.offline);

		FarEnd.refuseRegistration(null);
		// Refusal cleared: the next 30-second window registers again and the service comes back
		// online.
		idle(30);
		waitFor("online after the job's register", () -> service.getStatus() == CoreService.Status.online);

		// Resuming the last stopped screen brings the app back to the foreground.
		screens.get(screens.size() - 1).start().resume();
		assertFalse(Core.getInstance().isBackground());
		FarEnd.refuseRegistration(Reason.IOError);
		// 90 seconds covers three 30-second windows; the status stays online despite the refusal,
		// so the job ran no refresh.
		idle(90);
		assertEquals(CoreService.Status.online, service.getStatus());
		// FarEnd is static, so the refusal is cleared so that it does not carry into whatever runs
		// next.
		FarEnd.refuseRegistration(null);
	}
}
