package se.dalnetro.mymmxtc.tabview;

import java.util.ArrayList;
import java.util.List;

/**
 * The order in which main menu tabs were left, for Back.
 */
public class TabHistoryManager {

	private static List<String> history = new ArrayList<String>();

	/**
	 * Records a tab being left, unless its history is not saved.
	 */
	public static void add(TabViewButton tab) {
		if (tab.isSaveHistory()) {
			history.add(tab.getName());
		}
	}

	/**
	 * Removes and returns the last tab left, or null when there is none.
	 */
	public static String pop() {
		if (history.isEmpty()) {
			return null;
		}
		return history.remove(history.size() - 1);
	}

	public static void clear() {
		history.clear();
	}
}
