/*
 * Serializable pair of a tab page key and its display name, with value equality so instances can
 * be compared or deduplicated in hash-based collections.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Objects;

public class CustomTabPage implements Serializable {
    private static final long serialVersionUID = 2486921874601315093L;
    private String tabPageKey;
    private String tabPageName;

    public CustomTabPage() {
    }

    public CustomTabPage(String tabPageKey, String tabPageName) {
        this.tabPageKey = tabPageKey;
        this.tabPageName = tabPageName;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageName() {
        return tabPageName;
    }

    public void setTabPageName(String tabPageName) {
        this.tabPageName = tabPageName;
    }

    /**
     * Equal only when key and name both match (two nulls count as equal) and the other object is
     * exactly this class, so a subclass instance never equals a CustomTabPage.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomTabPage that = (CustomTabPage) o;
        return Objects.equals(tabPageKey, that.tabPageKey) && Objects.equals(tabPageName, that.tabPageName);
    }

    /**
     * Hashes the same two fields that equals compares, keeping the equals/hashCode contract;
     * changing either field while the object sits in a HashSet or is a map key leaves it in the
     * wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tabPageKey, tabPageName);
    }
}
