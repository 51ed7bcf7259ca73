package se.dalnetro.mymmxtc.activity;

import se.dalnetro.mymmxtc.tabview.TabViewButton;

/**
 * A screen with a tab bar; the active tab is the screen's tab.
 */
public class BaseTabViewActivity extends BaseActivity {

	protected TabViewButton tab = null;

	public TabViewButton getTab() {
		return tab;
	}
}
