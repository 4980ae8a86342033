/*
 * Ties each scope type code ("0" to "3") to a tab-page key and an entry list key, with a lookup in
 * each direction.
 */
package kd.hr.hies.common.enu;

/**
 * 应用范围枚举
 */
public enum EnumApplyScopeType {

    USER("0", "usertabpageap", "userlist"),ROLE("1", "roletabpageap", "rolelist"),ORG("2", "orgtabpageap", "orglist"),USER_ORG("3", "userorgtabpageap", "orgrolelist");

    private final String type;
    private final String value;
    private final String entry;

    public String getType() {
        return type;
    }
    public String getValue() {
        return value;
    }

    public String getEntry() {
        return entry;
    }

    EnumApplyScopeType(String type, String value, String entry) {
        this.type = type;
        this.value = value;
        this.entry = entry;
    }

    /**
     * 根据类型获取具体生成范围值
     */
    public static String getApplyScopeValue(String type) {
        // Finds the tab-page key for a type code, e.g. "2" gives "orgtabpageap". Unknown codes
        // give null, and a null type throws NullPointerException.
        for(EnumApplyScopeType c : values()){
            if(type.equals(c.getType())){
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * 根据实体获取应用类型
     */
    public static String getApplyScopeType(String entry) {
        // Reverse lookup by entry key, e.g. "orgrolelist" gives "3", the USER_ORG code; unknown
        // keys give null.
        for(EnumApplyScopeType c : EnumApplyScopeType.values()){
            if(entry.equals(c.getEntry())){
                return c.getType();
            }
        }
        return null;
    }
}
