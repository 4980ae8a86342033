/*
 * Declares a form plugin that adds nothing to the inherited HR form behaviour.
 */
package kd.hr.hies.formplugin;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class DownConditionConfPlugin extends HRDynamicFormBasePlugin {


}
