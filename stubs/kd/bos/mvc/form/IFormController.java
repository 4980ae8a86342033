/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.form;

/** Drives the plug-ins of one view. */
public interface IFormController {

    /** Calls registerListener on every plug-in of the view. */
    void registerListener();
}
