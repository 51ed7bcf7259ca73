package se.dalnetro.mymmxtc.tabview;

import android.content.Context;
import android.widget.ImageButton;

import se.dalnetro.mymmxtc.R;

/**
 * One button of the main menu's tab bar. Shows its icon, or its selected icon while active;
 * Core.updateMainTabIcons may replace the icon of the history and messages tabs.
 */
public class TabViewButton extends ImageButton {

	private String name;
	private int icon;
	private int activeIcon;
	private boolean active = false;
	private boolean saveHistory = true;

	public TabViewButton(Context context, String name, int icon, int activeIcon, String label) {
		super(context);
		this.name = name;
		this.icon = icon;
		this.activeIcon = activeIcon;
		setBackgroundResource(R.drawable.tab_background);
		setContentDescription(label);
		setImageResource(icon);
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		setSelected(active);
		setImageResource(active ? activeIcon : icon);
	}

	public void updateIcon(int resId) {
		setImageResource(resId);
	}

	/**
	 * A tab whose history is not saved is not recorded by TabHistoryManager when it is left.
	 */
	public void setSaveHistory(boolean saveHistory) {
		this.saveHistory = saveHistory;
	}

	public boolean isSaveHistory() {
		return saveHistory;
	}
}
