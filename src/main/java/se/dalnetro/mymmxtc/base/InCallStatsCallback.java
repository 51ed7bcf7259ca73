package se.dalnetro.mymmxtc.base;

/**
 * Receives the in-call statistics from Core.startCallDebugTimer. A stats argument is null for a
 * medium the call does not use.
 */
public interface InCallStatsCallback {

	void onStats(InCallStats videoStats, InCallStats audioStats, InCallStats textStats, String sendSize, String recvSize);
}
