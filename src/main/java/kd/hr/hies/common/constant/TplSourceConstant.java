package kd.hr.hies.common.constant;

/**
 * @desc 模板来源.
 */
public interface TplSourceConstant {
    /** 常规. */
    public static final String NORMAL = "normal";
    /** 全量. */
    public static final String FULL = "full";
    /** 外部. */
    public static final String EXTERNAL = "external";
}
