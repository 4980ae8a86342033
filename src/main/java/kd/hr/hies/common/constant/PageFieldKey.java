/*
 * Any call to the static pageFieldKey through this interface throws a NullPointerException whose
 * message says it must be overridden.
 */
package kd.hr.hies.common.constant;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public interface PageFieldKey {
	static String pageFieldKey() {
		throw new NullPointerException("pageFieldKey must override");
	}
}
