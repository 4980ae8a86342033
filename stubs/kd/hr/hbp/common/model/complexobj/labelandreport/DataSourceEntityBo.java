/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * A leaf of the data-source tree: an entity (key = id, title = name).
 */
public class DataSourceEntityBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setTitle(String title) { this.title = title; }
}
