/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.container;

/** The root container of a form's control tree. */
public class FormRoot extends Container {
}
