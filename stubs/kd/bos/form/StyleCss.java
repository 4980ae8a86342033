/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** Inline size of a shown form (e.g. "800px"). */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
