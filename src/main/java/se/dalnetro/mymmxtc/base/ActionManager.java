/*
 * Lends registered views to actions in the order they were added. addSlot hides each view and
 * moves the cursor back to the first slot, and addAction shows the next view and passes it to the
 * action's init.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ActionManager {

    List<View> slots = new ArrayList<>();
    int nextFreeSlot = -1;

    public void clear() {
        nextFreeSlot = -1;
        slots.clear();
    }

    public void addSlot(View view) {
        if (view != null) {
            slots.add(view);
            view.setVisibility(View.INVISIBLE);
            nextFreeSlot = 0;
        }
    }

    public void addAction(Action action) {
        // Once every slot is used, or before any slot exists, the action is dropped without
        // calling init.
        if (nextFreeSlot >= 0 && nextFreeSlot < slots.size()) {
            View view = slots.get(nextFreeSlot);
            view.setVisibility(View.VISIBLE);
            action.init(view);
            ++nextFreeSlot;
        }
    }

}
