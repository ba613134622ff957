package com.sdk.base.interfaces;

/**
 * Handed to SdkInterface.pay; the payment is confirmed to the game server through the order's
 * extendInfo, not through this listener.
 */
public interface NPCPayResultListener {
}
