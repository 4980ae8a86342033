/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** Kind of a message box shown by IFormView.showMessage. */
public enum MessageTypes {
    Default
}
