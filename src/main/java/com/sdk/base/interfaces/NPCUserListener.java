package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

/**
 * Told by the SDK when a user signs in or out.
 */
public interface NPCUserListener {
    void onLoginSuccess(NPCUser user, int code);

    void onLogout(int code);
}
