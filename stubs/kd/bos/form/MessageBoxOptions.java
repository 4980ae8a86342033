/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** Buttons of a confirm box. */
public enum MessageBoxOptions {
    OK,
    OKCancel,
    YesNo
}
