package com.zenravio.sdk.caui;

/**
 * Its class object is the lock under which DeviceInfo creates the install id.
 */
public class DataTracking {
}
