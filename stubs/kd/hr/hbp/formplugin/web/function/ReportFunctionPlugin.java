/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.formplugin.web.function;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Base of the plug-ins of the function (formula) picker page.
 */
public class ReportFunctionPlugin extends HRDynamicFormBasePlugin {
}
