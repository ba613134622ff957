package com.sdk.base.interfaces;

/**
 * Handed to SdkInterface.exit; the SDK ends the activity itself.
 */
public interface NPCExitListener {
}
