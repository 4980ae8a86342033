package kd.hr.hies.common.constant;

/**
 * 模板适用范围.
 */
public interface TplScopeConst {
    /**
     * 标准
     */
    public static final String STANDARD= "standard";
    /**
     * 自定义
     */
    public static final String CUSTOM = "custom";
}
