/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;

/** What the client reports of a tree: the focused node and the ticked nodes (nodes given as maps). */
public class TreeState {

    private final TreeView treeView;

    public TreeState(TreeView treeView) {
        this.treeView = treeView;
    }

    /** The focused node as a map (id, parentid, text, data, children, ...), or null when nothing is focused. */
    public Map<String, Object> getFocusNode() {
        TreeNode node = treeView.focusedNode();
        return node == null ? null : toMap(node);
    }

    public String getFocusNodeId() {
        TreeNode node = treeView.focusedNode();
        return node == null ? null : node.getId();
    }

    public List<String> getCheckedNodeIds() {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : treeView.checkedNodeList()) {
            ids.add(node.getId());
        }
        return ids;
    }

    /** The ticked nodes as maps (id, parentid, text, ...), in ticking order. */
    public List<Map<String, Object>> getCheckedNodes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TreeNode node : treeView.checkedNodeList()) {
            list.add(toMap(node));
        }
        return list;
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Object json = JSON.toJSON(node);
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        JSONObject map = new JSONObject();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        map.put("data", node.getData());
        return map;
    }
}
