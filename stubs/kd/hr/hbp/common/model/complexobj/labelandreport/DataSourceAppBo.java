/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the data-source tree: an application, with its entities.
 */
public class DataSourceAppBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private List<DataSourceEntityBo> children;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public List<DataSourceEntityBo> getChildren() { return children; }
    public void setChildren(List<DataSourceEntityBo> children) { this.children = children; }
}
