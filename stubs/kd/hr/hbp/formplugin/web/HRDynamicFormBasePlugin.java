/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of HR dynamic-form plug-ins: the form plug-in of the host, with its view, model, page
 * cache and lifecycle hooks.
 */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
