/*
 * Mutable bean of five string ids that locate a menu item and its form; each stays null until set.
 * TaskInfoListPlugin matches the text "formId":"…" inside a task's oprpage, which is the JSON form
 * of this bean's formId property.
 */
package kd.hr.hies.common.bo;

/**
 * 功能点所在菜单信息（任务记录的操作页面）
 */
public class MetaMenuBO {
    private String bizAppId;
    private String menuItemId;
    private String formId;
    private String appId;
    private String serviceAppId;

    public MetaMenuBO() {
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getMenuItemId() {
        return menuItemId;
    }

    public void setMenuItemId(String menuItemId) {
        this.menuItemId = menuItemId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }
}
