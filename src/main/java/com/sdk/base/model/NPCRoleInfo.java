package com.sdk.base.model;

/**
 * The game's current role, filled from the scripts' LoginSubmit arguments.
 */
public class NPCRoleInfo {
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private int roleLevel;

    /**
     * 11 slots: 0 role id, 1 role name, 2 server id, 3 server name, 4 role level (the order of
     * the role slots in NPCPayInfo), 5 to 9 are not read, 10 is the creation time that Agent_impl
     * reads. 1 slot: the role level alone, the other fields keep their values. A non-numeric
     * level throws NumberFormatException.
     */
    public void setSubmitArgs(Object[] args) {
        if (args.length == 1) {
            roleLevel = Integer.parseInt((String) args[0]);
            return;
        }
        roleId = (String) args[0];
        roleName = (String) args[1];
        serverId = (String) args[2];
        serverName = (String) args[3];
        roleLevel = Integer.parseInt((String) args[4]);
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }
}
