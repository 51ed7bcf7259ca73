package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.os.Bundle;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Preferences;

/**
 * The launcher. With a saved valid login it logs in by itself and ConnectionManager moves it on
 * (to the main menu, or to the login screen with the error); otherwise it opens the login screen.
 */
public class SplashScreenActivity extends LoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCore().setIsPastSplash(true);

		if (Preferences.get("validLogin", false)) {
			getCore().setAutoLogin(true);
			if (login(Preferences.get("domain", ""), Preferences.get("username", ""), Preferences.get("password", ""))) {
				return;
			}
			getCore().setAutoLogin(false);
		}
		startActivity(new Intent().setClass(this, LoginActivity.class));
		finish();
	}

	/**
	 * The splash shows its own plain layout in place of the login form.
	 */
	@Override
	public void initView() {
		setContentView(R.layout.splash);
	}
}
