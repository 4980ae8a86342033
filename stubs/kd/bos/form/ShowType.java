/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** Where a shown form opens: modal dialog, inside a container of the parent, or as a new main tab. */
public enum ShowType {
    Modal,
    InContainer,
    MainNewTabPage
}
