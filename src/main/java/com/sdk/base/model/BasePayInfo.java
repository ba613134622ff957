package com.sdk.base.model;

/**
 * What every pay request carries: the role that pays, the text shown and the extra data the
 * game server gets back with the order.
 */
public class BasePayInfo {
    private NPCRoleInfo roleInfo;
    private String desc;
    private String ext;
    private String ext2;

    public NPCRoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(NPCRoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    @Override
    public String toString() {
        return "desc='" + desc + "', ext='" + ext + "', ext2='" + ext2 + "'";
    }
}
