package se.dalnetro.mymmxtc.base;

/**
 * Told by ConnectionManager how the network settings detection ended.
 */
public interface NetworkTestListener {

	void onSuccess();

	void onFailure();
}
