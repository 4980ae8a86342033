package kd.hr.hies.common.constant;

/**
 *  导入方案带出人员过滤类型常量类
 */
public interface HRPersonTypeConst {
    /**
     * 人员工号，人员F7返回的ID一致
     */
    String HRPI_PERSON = "hrpi_person";
    /**
     *  员工 带出任职的人员
     */
    String HRPI_EMPLOYEE = "hrpi_employee";
    /**
     *  多人力主体带出任职的人员
     */
    String HRPI_DEPEMP = "hrpi_depemp";

}
