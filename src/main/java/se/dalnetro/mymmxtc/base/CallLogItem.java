/*
 * Holds one call's history record: direction, parsed addresses, times, chat text and answered or
 * cleared flags. It is Serializable with a fixed serialVersionUID so ArraySerializer can store and
 * restore whole history lists. The address setters reduce SIP header text to a short display form
 * or a bare URI. setStopTime derives the duration, so setStartTime has to be called before it.
 */
package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.Serializable;

/**
 * CallLogItem is used to store information about a call for call history
 */

public class CallLogItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DIRECTION_OUTGOING = 0;
    public static final int DIRECTION_INCOMING = 1;
    /**
     * A missed call is stored in the direction field itself and replaces DIRECTION_INCOMING rather
     * than being a separate flag.
     */
    public static final int MISSED_CALL = 2;

    private int direction = 0;
    private String displayAddress = "";
    private String sipAddress = "";
    private long startTime = 0;
    private long stopTime = 0;
    private long duration = 0;
    private StringBuffer incomingText = new StringBuffer();
    private StringBuffer outgoingText = new StringBuffer();
    private boolean answered = false;
    private boolean cleared = false;

    /**
     * The address setters run here too, so a null address throws a NullPointerException from
     * indexOf.
     */
    public CallLogItem(int d, String da, String sa) {
        this.setDirection(d);
        this.setDisplayAddress(da);
        this.setSipAddress(sa);
    }

    public int getDirection() {
        return this.direction;
    }
    public void setDirection(int d) {
        this.direction = d;
    }

    public String getDisplayAddress() {
        return this.displayAddress;
    }
    /**
     * A quoted name wins: "\"Desk\" <sip:100@pbx>" gives Desk; without one, the bracketed URI is
     * used and its scheme stripped, giving 100@pbx.
     */
    public void setDisplayAddress(String da) {
        Log.d("myMMXtc", "setDisplayAddress, input=" + da);

        // Try to grab the name...
        int pos1 = da.indexOf('"');
        if (pos1 >= 0) {
            String name = da.substring(pos1 + 1);
            int pos2 = name.indexOf('"');
            // Requiring pos2 > 0 means empty quotes are not taken as a name, so the angle-bracket
            // parse is used instead.
            if (pos2 > 0) {
                this.displayAddress = name.substring(0, pos2);
                Log.d("myMMXtc", "setDisplayAddress, result=" + this.displayAddress);
                return;
            }
        }

        // If no name, try without quotes...
        pos1 = da.indexOf('<');
        if (pos1 >= 0) {
            String address = da.substring(pos1 + 1);
            int pos2 = address.indexOf('>');
            this.displayAddress = address.substring(0, pos2);
        } else {
            this.displayAddress = da;
        }

        // Strip sip/sips info...
        if (this.displayAddress.contains("sip:"))
            this.displayAddress = this.displayAddress.split("sip:")[1];
        else if (this.displayAddress.contains("sips:"))
            this.displayAddress = this.displayAddress.split("sips:")[1];
        Log.d("myMMXtc", "setDisplayAddress, result=" + this.displayAddress);
    }

    public String getSipAddress() {
        return this.sipAddress;
    }
    /**
     * Unlike the display address, the scheme is kept: "<sip:100@pbx>" gives sip:100@pbx, and text
     * without '<' is stored unchanged.
     */
    public void setSipAddress(String sa) {
        int pos1 = sa.indexOf('<');
        if (pos1 >= 0) {
            String address = sa.substring(pos1 + 1);
            int pos2 = address.indexOf('>');
            this.sipAddress = address.substring(0, pos2);
        } else {
            this.sipAddress = sa;
        }
    }

    public long getStartTime() {
        return this.startTime;
    }
    public void setStartTime(long t) {
        this.startTime = t;
    }

    public long getStopTime() {
        return this.stopTime;
    }
    public void setStopTime(long t) {
        // CallHistory passes currentTimeMillis values, so a start of 1000 and a stop of 61000 give
        // a duration of 60000 ms.
        this.stopTime = t;
        setDuration(stopTime - startTime);
    }

    public long getDuration() {
        return this.duration;
    }
    public void setDuration(long t) {
        this.duration = t;
    }

    public StringBuffer getIncomingText() {
        return this.incomingText;
    }
    /**
     * The setter stores a new buffer built from the string instead of writing into the old one.
     */
    public void setIncomingText(String t) { this.incomingText = new StringBuffer(t); }

    public StringBuffer getOutgoingText() { return this.outgoingText; }
    public void setOutgoingText(String t) { this.outgoingText = new StringBuffer(t); }

    /**
     * True when either side has at least one character.
     */
    public boolean hasText() {
        return ((this.incomingText != null && this.incomingText.length() > 0) ||
                (this.outgoingText != null && this.outgoingText.length() > 0));
    }

    public boolean isAnswered() {
        return this.answered;
    }
    public void setAnswered(boolean b) {
        this.answered = b;
    }

    public boolean isCleared() {
        return this.cleared;
    }
    /**
     * Clearing cannot be undone, because no method sets the flag back to false.
     */
    public void clear() { this.cleared = true; }

}
