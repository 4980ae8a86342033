/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the data-source tree: a business cloud, with its applications.
 */
public class DataSourceCloudBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private List<DataSourceAppBo> children;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public List<DataSourceAppBo> getChildren() { return children; }
    public void setChildren(List<DataSourceAppBo> children) { this.children = children; }
}
