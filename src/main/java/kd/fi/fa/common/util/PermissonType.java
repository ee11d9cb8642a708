/*
 * Enumerates permission items, each carrying the permission id string that getPermId exposes.
 */
package kd.fi.fa.common.util;

/**
 * 权限项。
 */
public enum PermissonType {
    /**
     * 查看
     */
    VIEW("47150e89000000ac");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
