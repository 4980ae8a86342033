/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An item of a button's drop-down menu (ButtonAp.getDropdownItems()): key, title, the operation it
 * runs and the comma list of states it is shown in.
 */
public class DropdownItem {

    private String key;
    private LocaleString title;
    private String operationKey;
    private String visible;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
