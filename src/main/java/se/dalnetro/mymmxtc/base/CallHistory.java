/*
 * Records the call in progress as one CallLogItem and, when it ends, puts it at the front of the
 * history list held by Core, keeps at most 30 entries and stores the list through ArraySerializer.
 * newCallLog must run before setCallAnswered or clearCallLog, and both do nothing when there is no
 * current log. load replaces the list in memory with the stored one and works out the missed-call
 * flag again. clearMissedCalls marks the unseen missed calls as cleared so that haveMissedCalls
 * stops reporting them.
 */
package se.dalnetro.mymmxtc.base;

import java.util.List;

public class CallHistory {
	
	private static CallLogItem callLog = null;
	private static CallLogItem previousCallLog = null;

	public static void newCallLog(int direction, String displayAddress, String sipAddress) {
		callLog = new CallLogItem(direction, displayAddress, sipAddress);
		callLog.setStartTime(System.currentTimeMillis());
	}

	public static void setCallAnswered() {
		if (callLog != null)
			callLog.setAnswered(true);
	}

	public static void clearCallLog() {
		if (callLog != null) {
			final Core core = Core.getInstance();
			// An unanswered incoming call is logged as a missed call
			if (callLog.getDirection() == CallLogItem.DIRECTION_INCOMING && !callLog.isAnswered()) {
				callLog.setDirection(CallLogItem.MISSED_CALL);
				core.setHaveMissedCalls(true);

				// The tab icon update is posted to Core's UI handler rather than called directly,
				// so it runs on that handler's thread.
				core.getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						core.updateMainTabIcons();
					}
				});
			}

			callLog.setStopTime(System.currentTimeMillis());
			// Chat text is copied only when Core allows saving text, and only for a side that has
			// any.
			if (core.isAllowedToSaveText()) {
				if (!core.getCurrentReceivedChat().isEmpty())
					callLog.setIncomingText(core.getCurrentReceivedChat());
				if (!core.getCurrentSentChat().isEmpty())
					callLog.setOutgoingText(core.getCurrentSentChat());
			}
			List<CallLogItem> l = core.getCallHistoryList();
			// Newest entries go first, so trimming at index 30 drops the oldest; a list that
			// reaches 31 items loses its last one.
			l.add(0, callLog);
			while (l.size() > 30)
				l.remove(30);
			save();
			previousCallLog = callLog;
			// With the current log reset to null, a second clearCallLog does nothing, while
			// getPreviousCallLog still returns the call that just ended.
			callLog = null;
		}
	}

	public static CallLogItem getPreviousCallLog() {
		return previousCallLog;
	}

	public static void save() {
		new ArraySerializer<CallLogItem>().save("myMMXtcCallHistory", Core.getInstance().getCallHistoryList());
	}

	public static void load() {
		List<CallLogItem> list = new ArraySerializer<CallLogItem>().load("myMMXtcCallHistory");
		Core core = Core.getInstance();
		core.getCallHistoryList().clear();
		core.getCallHistoryList().addAll(list);
		core.setHaveMissedCalls(haveMissedCalls());
	}

	public static boolean haveMissedCalls() {
		Core core = Core.getInstance();
		for (CallLogItem item: core.getCallHistoryList()) {
			if (item.getDirection() == CallLogItem.MISSED_CALL && !item.isCleared())
				return true;
		}
		return false;
	}

	public static void clearAll() {
		Core core = Core.getInstance();
		core.getCallHistoryList().clear();
		CallHistory.save();
		core.setHaveMissedCalls(false);
		core.updateMainTabIcons();
	}

	public static void clearMissedCalls() {
		Core core = Core.getInstance();
		boolean needsSave = false;
		for (CallLogItem item: core.getCallHistoryList()) {
			if (item.getDirection() == CallLogItem.MISSED_CALL && !item.isCleared()) {
				item.clear();
				needsSave = true;
			}
		}
		// The list is written only when an item changed, but the flag is reset either way.
		if (needsSave) {
			CallHistory.save();
		}
		core.setHaveMissedCalls(false);
	}

}
