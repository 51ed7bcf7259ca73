/*
 * Starts the login screen and, if the login.user property is set, submits that user's credentials
 * and moves to the main menu when a screen is started. Whichever screen results is printed as a
 * tree of visible texts and described views and drawn into a PNG file under target.
 */
package se.dalnetro.mymmxtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

/**
 * Starts the app in its host: the user server of stubs/ on localhost, then the launcher under
 * Robolectric. Prints what the screen shows and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=StartApp [-Dlogin.user=alice -Dlogin.password=alice-secret]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void run() throws Exception {
		// Prints the user server's endpoint for the domain the stub server reports.
		System.out.println("User server: https://" + server().getDomain() + "/user-xmlrpc-interface/userInterface");
		final LoginActivity login = start();
		Activity screen = login;
		// With no login.user property the login screen itself is printed and saved.
		String user = System.getProperty("login.user");
		if (user != null) {
			// As a user would: the login form filled in and sent.
			submit(login, server.getDomain(), user, System.getProperty("login.password", ""));
			// Login ends either in a started activity or in a message on the login screen; the
			// wait stops at whichever comes first.
			waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| text(login, R.id.label_login_message).length() > 0);
			// peek does not consume the started activity, so next can still take it.
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				screen = next(MainMenuActivity.class);
			}
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(root);
		// The bitmap matches the decor view's laid-out size; the NATIVE graphics mode on the class
		// lets draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Prints visible views depth-first. A hidden view is skipped together with its children, and a
	 * view with a content description is printed once without descending into it. ViewGroups
	 * without a description are walked child by child.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text view without a hint has nothing to show and is skipped.
			if (text.length() == 0 && text.getHint() == null) {
				return;
			}
			// Non-empty text comes from the layout when one exists, so transformed text such as
			// masked passwords prints as drawn; otherwise the raw text is used. Empty text prints
			// its hint in parentheses.
			String shown = text.getText().length() > 0 ? text.getLayout() != null ? text.getLayout().getText().toString() : text.getText().toString() : "(" + text.getHint() + ")";
			// Check boxes and other compound buttons get "[x]" or "[ ]" after the class name.
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println("  " + view.getClass().getSimpleName() + state + ": " + shown + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view.getContentDescription() != null) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription() + (view.isSelected() ? " (active)" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
