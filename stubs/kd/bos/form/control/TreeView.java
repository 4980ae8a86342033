/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * A tree control: the nodes added to it, the ticked nodes, the focused node, the expanded and shown node
 * ids, and the click / check listeners it was given. treeNodeClick, treeNodeDoubleClick and treeNodeCheck
 * are the node events: they update the state and reach the listeners.
 */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Map<String, TreeNode> checkedNodes = new LinkedHashMap<>();
    private TreeNode focusNode;
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();
    private final List<String> shownNodeIds = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();

    public TreeView() {
    }

    // ---------------------------------------------------------------- listeners

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (listener != null && !treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (listener != null && !treeNodeCheckListeners.contains(listener)) {
            treeNodeCheckListeners.add(listener);
        }
    }

    // ---------------------------------------------------------------- nodes

    /**
     * Adds a node with its children. A node whose parent is already in the tree becomes that parent's child
     * (or replaces the child with the same id); any other node is a top-level node.
     */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node) {
            List<TreeNode> children = parent.getChildren();
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    if (children.get(i) != null && Objects.equals(children.get(i).getId(), node.getId())) {
                        children.set(i, node);
                        return;
                    }
                }
            }
            parent.addChild(node);
            return;
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (Objects.equals(nodes.get(i).getId(), node.getId())) {
                nodes.set(i, node);
                return;
            }
        }
        nodes.add(node);
    }

    /** The node with this id anywhere in the tree, or null. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode top : nodes) {
            TreeNode found = top.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Removes every node and clears the ticks, focus, expanded and shown state. */
    public void deleteAllNodes() {
        nodes.clear();
        checkedNodes.clear();
        focusNode = null;
        expandedNodeIds.clear();
        shownNodeIds.clear();
    }

    /** Replaces the node with the same id (in the tree, the ticked set and the focus) by this one. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        String id = node.getId();
        boolean replaced = false;
        for (int i = 0; i < nodes.size() && !replaced; i++) {
            if (Objects.equals(nodes.get(i).getId(), id)) {
                nodes.set(i, node);
                replaced = true;
            } else {
                replaced = replaceChild(nodes.get(i), node);
            }
        }
        if (checkedNodes.containsKey(id)) {
            checkedNodes.put(id, node);
        }
        if (focusNode != null && Objects.equals(focusNode.getId(), id)) {
            focusNode = node;
        }
    }

    private static boolean replaceChild(TreeNode parent, TreeNode node) {
        List<TreeNode> children = parent.getChildren();
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = children.get(i);
            if (child == null) {
                continue;
            }
            if (Objects.equals(child.getId(), node.getId())) {
                children.set(i, node);
                return true;
            }
            if (replaceChild(child, node)) {
                return true;
            }
        }
        return false;
    }

    public void updateNodes(List<TreeNode> treeNodes) {
        if (treeNodes != null) {
            for (TreeNode node : treeNodes) {
                updateNode(node);
            }
        }
    }

    // ---------------------------------------------------------------- ticks

    /** Ticks this node (no event). */
    public void checkNode(TreeNode node) {
        if (node != null) {
            checkedNodes.put(node.getId(), node);
        }
    }

    /** Ticks these nodes (no event). */
    public void checkNodes(List<TreeNode> treeNodes) {
        if (treeNodes != null) {
            for (TreeNode node : treeNodes) {
                checkNode(node);
            }
        }
    }

    /** Unticks the node with this id (no event). */
    public void uncheckNode(String nodeId) {
        checkedNodes.remove(nodeId);
    }

    List<TreeNode> checkedNodeList() {
        return new ArrayList<>(checkedNodes.values());
    }

    // ---------------------------------------------------------------- focus, expand, show

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    TreeNode focusedNode() {
        return focusNode;
    }

    /** Scrolls the node with this id into view. */
    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    /** Expands the node with this id. */
    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
        TreeNode node = findNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public TreeState getTreeState() {
        return new TreeState(this);
    }

    // ---------------------------------------------------------------- node events

    /** A click on node {@code nodeId}: the node gets the focus and the click listeners are called. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            node = new TreeNode(parentId, nodeId, null);
        }
        this.focusNode = node;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(evt);
        }
    }

    /** A double click on node {@code nodeId}: the node gets the focus and the listeners are called. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            node = new TreeNode(parentId, nodeId, null);
        }
        this.focusNode = node;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeDoubleClick(evt);
        }
    }

    /** A tick (checked) or untick of node {@code nodeId}: the ticked set changes and the check listeners are called. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            if (!checkedNodes.containsKey(nodeId)) {
                TreeNode node = findNode(nodeId);
                checkedNodes.put(nodeId, node != null ? node : new TreeNode(parentId, nodeId, null));
            }
        } else {
            checkedNodes.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, parentId, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(treeNodeCheckListeners)) {
            listener.treeNodeCheck(evt);
        }
    }
}
