/*
 * Query entity identifiers for the three person lookup variants described below.
 */
package kd.hr.hies.common.constant;

public interface HRPersonControlQueryType {
	/** 员工工号F7*/
	String HRPI_EMPLOYEEF7QUERY = "hrpi_employeef7query";
	/** 任职信息多人力主体*/
	String HRPI_DEPEMPF7QUERY = "hrpi_depempf7query";
	/** 人员F7*/
	String HRPI_PERSONF7QUERY = "hrpi_personf7query";
}
