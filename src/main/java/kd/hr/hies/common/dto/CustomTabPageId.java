/*
 * Serializable pair linking a tab page key to a tab page id string. Unlike CustomTabPage it does
 * not override equals or hashCode, so two instances holding the same values are still compared by
 * identity.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class CustomTabPageId implements Serializable {
    private static final long serialVersionUID = 2486921874601315094L;
    private String tabPageKey;
    private String tabPageId;

    public CustomTabPageId() {
    }

    public CustomTabPageId(String tabPageKey, String tabPageId) {
        this.tabPageKey = tabPageKey;
        this.tabPageId = tabPageId;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageId() {
        return tabPageId;
    }

    public void setTabPageId(String tabPageId) {
        this.tabPageId = tabPageId;
    }
}
