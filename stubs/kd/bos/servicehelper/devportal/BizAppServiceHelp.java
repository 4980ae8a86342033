/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Business apps of the development portal (entity bos_devportal_bizapp, clouds bos_devportal_bizcloud). */
public class BizAppServiceHelp {

    private static final String APP = "bos_devportal_bizapp";
    private static final String CLOUD = "bos_devportal_bizcloud";

    /** Every app with id, number, name, type, masterid and bizcloud. */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObject[] apps = BusinessDataServiceHelper.load(APP, "id,number,name,type,masterid,bizcloud,sequence", null);
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (apps != null) {
            result.addAll(Arrays.asList(apps));
        }
        return result;
    }

    /**
     * A root node whose children are the given clouds (ordered by sequence); below level "app"
     * each cloud node has its apps as children (only the given app ids when appIds is not null).
     * A cloud node's data is "cloud", an app node's "app" (the tree plug-ins branch on it).
     * The third argument is not used by the stand-in (the project passes null).
     */
    public static TreeNode getRuntimeSubsysTree(String[] cloudIds, String[] appIds, String[] unused, String level) {
        TreeNode root = new TreeNode("", "root", "root");
        List<TreeNode> cloudNodes = new ArrayList<>();
        if (cloudIds == null || cloudIds.length == 0) {
            root.setChildren(cloudNodes);
            return root;
        }
        Map<Object, DynamicObject> clouds = BusinessDataServiceHelper.loadFromCache(CLOUD, "id,number,name,sequence",
                new QFilter[] {new QFilter("id", "in", cloudIds)}, "sequence asc");
        Set<String> appFilter = appIds == null ? null : new HashSet<>(Arrays.asList(appIds));
        for (DynamicObject cloud : clouds.values()) {
            String cloudId = cloud.getString("id");
            TreeNode cloudNode = new TreeNode(root.getId(), cloudId, cloud.getString("name"));
            cloudNode.setData("cloud");
            if ("app".equals(level)) {
                List<TreeNode> appNodes = new ArrayList<>();
                Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(APP, "id,number,name,bizcloud,sequence",
                        new QFilter[] {new QFilter("bizcloud", "=", cloudId)}, "sequence asc");
                for (DynamicObject app : apps.values()) {
                    String appId = app.getString("id");
                    if (appFilter == null || appFilter.contains(appId)) {
                        TreeNode appNode = new TreeNode(cloudId, appId, app.getString("name"));
                        appNode.setData("app");
                        appNodes.add(appNode);
                    }
                }
                cloudNode.setChildren(appNodes);
            }
            cloudNodes.add(cloudNode);
        }
        root.setChildren(cloudNodes);
        return root;
    }
}
