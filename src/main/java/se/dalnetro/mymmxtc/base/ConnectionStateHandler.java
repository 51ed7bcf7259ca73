package se.dalnetro.mymmxtc.base;

/**
 * Created by Core.createConnectionStateHandler; holds no state of its own.
 */
public class ConnectionStateHandler {
}
