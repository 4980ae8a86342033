/*
 * Package-style names of the service helper locations for import, export, common, entry import and
 * API, held as plain strings.
 */
package kd.hr.hies.common.constant;

public interface ServiceConstant {
	String IMPT_SERVICE_HELPER = "kd.hr.impt.servicehelper";
	String EXPT_SERVICE_HELPER = "kd.hr.expt.servicehelper";
	String COMMON_SERVICE_HELPER = "kd.hr.hies.servicehelper";
	String ENTRY_IMPT_SERVICE_HELPER = "kd.hrmp.hies.entry.servicehelper";
	String API_SERVICE_HELPER = "kd.hr.hies.api.servicehelper";
}
