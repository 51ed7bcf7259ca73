/*
 * Builds the main menu from Core's list of visible tab names: one equal-width button per name, the
 * dialer's call button and a listener that opens the ringing screen. Every change of tab goes
 * through showTab. It marks the active button, stores the index as Core's desired start tab,
 * clears missed calls on the history tab and shows the dialer page only for the dialer. Tab clicks
 * push the tab being left onto TabHistoryManager, and onBackPressed pops those entries to go back.
 */
package se.dalnetro.mymmxtc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.CallHistory;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;
import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * The screen after login: the connection banner, a page for the active tab (only the dialer has
 * one) and the tab bar of the server's visible tabs. Incoming calls open the ringing screen.
 */
public class MainMenuActivity extends BaseTabViewActivity {

	/** The permissions are asked for once per process, on the first main menu. */
	private static boolean permissionsChecked = false;

	/**
	 * The buttons are added in the order of Core's visible tabs, so an index into one list matches
	 * the same tab in the other.
	 */
	private List<TabViewButton> tabs = new ArrayList<TabViewButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_activity);
		applyDeviceSpecificOrientation();

		Core core = getCore();
		TabViewButton historyTab = null;
		TabViewButton messagesTab = null;
		LinearLayout tabBar = (LinearLayout) findViewById(R.id.main_menu_tab_bar);
		List<String> visibleTabs = core.getVisibleTabs();
		// Each click handler captures its own final copy of the index, so the third name shows
		// index 2.
		for (int i = 0; i < visibleTabs.size(); i++) {
			final int index = i;
			TabViewButton button = createTab(visibleTabs.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index, true);
				}
			});
			// A width of 0 with weight 1 splits the bar equally among all tabs.
			tabBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			tabs.add(button);
			// Only the history and messages buttons go to Core. A missing one is passed as null,
			// and if a name appears twice the later button wins.
			if (button.getName().equals("history")) {
				historyTab = button;
			} else if (button.getName().equals("messages")) {
				messagesTab = button;
			}
		}
		core.setMainTabVariableButtons(historyTab, messagesTab);

		findViewById(R.id.btn_dialer_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is trimmed, and a blank field places no call and opens no screen.
				String address = ((TextView) findViewById(R.id.edit_dialer_address)).getText().toString().trim();
				if (address.length() == 0) {
					return;
				}
				// Core is told that calling is not allowed before the call is placed, and then the
				// in-call screen opens.
				getCore().setCanCall(false);
				getCore().call(address);
				startActivity(new Intent().setClass(MainMenuActivity.this, InCallActivity.class));
			}
		});

		// A saved index outside the range, such as -1, or 4 when only 3 tabs are shown, falls back
		// to the first tab. With no tabs, none is shown and the dialer page keeps its layout
		// visibility.
		int startTab = core.getDesiredStartTab();
		if (startTab >= 0 && startTab < tabs.size()) {
			showTab(startTab, false);
		} else if (tabs.size() > 0) {
			showTab(0, false);
		}

		listener = new CoreEventListener() {
			@Override
			public void onIncomingCall(final String address) {
				// The wake lock and the screen start are posted to Core's UI handler, so they run
				// there whatever thread fires the event.
				Core.getInstance().getUiHandler().post(new Runnable() {
					public void run() {
						// Released on decline and hang-up.
						getCore().acquireWakelock();
						Intent intent = new Intent().setClass(MainMenuActivity.this, IncomingCallActivity.class);
						intent.putExtra("address", address);
						startActivity(intent);
					}
				});
			}
		};

		// The flag is static, so main menus created later in the same process skip the check,
		// including a recreated one.
		if (!permissionsChecked) {
			permissionsChecked = true;
			myMMXtcApplication.checkPermissions(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tab icons are redrawn on every resume, not only when a tab is shown.
		getCore().updateMainTabIcons();
	}

	/**
	 * Back returns to the tab left last; with none left, the app goes to the background.
	 */
	@Override
	public void onBackPressed() {
		String name;
		// Entries whose name is no longer a visible tab are popped and skipped. The first match is
		// shown unrecorded, so Back shrinks the history instead of growing it.
		while ((name = TabHistoryManager.pop()) != null) {
			int index = getCore().getVisibleTabs().indexOf(name);
			if (index >= 0 && index < tabs.size()) {
				showTab(index, false);
				return;
			}
		}
		moveTaskToBack(true);
	}

	/**
	 * Known names get their own icons and a localized label. Any other name gets the generic tab
	 * icons, with the raw name as its label.
	 */
	private TabViewButton createTab(String name) {
		if (name.equals("history")) {
			return new TabViewButton(this, name, R.drawable.ico_history, R.drawable.ico_history_selected, getString(R.string.tab_history));
		} else if (name.equals("contacts")) {
			return new TabViewButton(this, name, R.drawable.ico_contacts, R.drawable.ico_contacts_selected, getString(R.string.tab_contacts));
		} else if (name.equals("dialer")) {
			return new TabViewButton(this, name, R.drawable.ico_dialer, R.drawable.ico_dialer_selected, getString(R.string.tab_dialer));
		} else if (name.equals("messages")) {
			return new TabViewButton(this, name, R.drawable.ico_messages, R.drawable.ico_messages_selected, getString(R.string.tab_messages));
		} else if (name.equals("settings")) {
			return new TabViewButton(this, name, R.drawable.ico_settings, R.drawable.ico_settings_selected, getString(R.string.tab_settings));
		}
		return new TabViewButton(this, name, R.drawable.ico_tab, R.drawable.ico_tab_selected, name);
	}

	/**
	 * Makes the tab at index active and the desired start tab. A tab left by the user's press is
	 * recorded for Back.
	 */
	private void showTab(int index, boolean record) {
		TabViewButton next = tabs.get(index);
		// Nothing is recorded when the active tab is clicked again or when no tab was active yet.
		if (record && tab != null && tab != next) {
			TabHistoryManager.add(tab);
		}
		tab = next;
		for (TabViewButton button : tabs) {
			button.setActive(button == tab);
		}
		getCore().setDesiredStartTab(index);

		// Missed calls are cleared before the icons are redrawn, so the icons reflect the cleared
		// state.
		if (tab.getName().equals("history")) {
			CallHistory.clearMissedCalls();
		}
		getCore().updateMainTabIcons();

		findViewById(R.id.main_menu_dialer).setVisibility(tab.getName().equals("dialer") ? View.VISIBLE : View.GONE);
	}
}
