/*
 * Mutable bean of three strings, number, name and displayName; each is null until set, and nothing
 * is checked.
 */
package kd.hr.hies.common.dto;

/**
 * 模板字段显示名称
 */
public class DisplayField {
    private String number;
    private String name;
    private String displayName;

    public DisplayField() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
