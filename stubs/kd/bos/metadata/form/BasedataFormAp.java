/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

/**
 * The root control of a base-data form; besides the form's plug-ins it holds the design metadata
 * of the base data's list (listMeta: list columns, toolbar items, list plug-ins), or null.
 */
public class BasedataFormAp extends FormAp {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
