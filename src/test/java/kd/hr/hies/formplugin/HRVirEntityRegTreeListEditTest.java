package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/**
 * V1 and V2: the registration list of hies_hrvirentityreg with its business-app tree
 * (HRVirEntityRegTreeListEdit on HRTreeListBizAppsPlugin).
 */
class HRVirEntityRegTreeListEditTest {

    private AbstractFormView list;
    private ITreeModel tree;

    @BeforeEach
    void open() {
        VirFixture.data();
        list = FormView.open("hies_hrvirentityreg_list", null);
        tree = ((IListView) list).getTreeListView().getTreeModel();
    }

    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    @Test
    void treeShowsCloudsOfRegisteredEntitiesInHrCloudOrderAndLoadsAndFindsApps() {
        // c_fi holds no registered entity; hbss_cloud puts c_hrs before c_hr
        assertEquals(Arrays.asList("c_hrs", "c_hr"), ids(tree.getRoot().getChildren()));
        // expanding a cloud loads its apps that hold registered entities (a_org holds none)
        TreeNode hr = tree.refreshNode("c_hr");
        assertEquals(Arrays.asList("a_core"), ids(hr.getChildren()));
        assertEquals("app", hr.getChildren().get(0).getData());
        // search by part of an app's name focuses it
        list.search("searchap", "核心");
        assertEquals("a_core", ((IListView) list).getTreeListView().getTreeView().getTreeState().getFocusNodeId());
    }
}
