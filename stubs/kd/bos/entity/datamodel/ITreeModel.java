/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** Model of the tree of a tree list: its root node, focused node and lazily loaded children. */
public interface ITreeModel {

    TreeNode getRoot();

    /** Id of the focused node. */
    Object getCurrentNodeId();

    /** Whether clicking a node expands it. */
    void setNodeClickExpand(boolean expand);

    /** Adds children under the node with this id. */
    void addNodes(String parentNodeId, List<TreeNode> nodes);

    /** Reloads the node with this id (and its children); returns it, or null if it no longer exists. */
    TreeNode refreshNode(Object nodeId);
}
