/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A node of a tree control or tree model: id, parent id, text, children, free data and a few display flags.
 * It is a plain bean, so it round-trips through JSON (the project caches whole trees as JSON in page caches).
 * Two nodes are equal when their ids are equal (the project keeps sets of checked nodes).
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean leaf;
    private boolean disabled;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /**
     * @param isParent true for a node that holds children: it starts with an empty children list
     */
    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            this.children = new ArrayList<>();
        }
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isParent, Object data) {
        this(parentid, id, text, isParent);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Appends a child; the children list is created when the node has none yet. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** Finds the node with this id among this node and all its descendants, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /**
     * Finds the node with this id among this node (level 0) and its descendants down to level {@code depth}
     * (children are level 1, grandchildren level 2, ...), or null.
     */
    public TreeNode getTreeNode(String nodeId, int depth) {
        return find(this, nodeId, 0, depth);
    }

    private static TreeNode find(TreeNode node, String nodeId, int level, int depth) {
        if (Objects.equals(node.getId(), nodeId)) {
            return node;
        }
        if (level >= depth || node.getChildren() == null) {
            return null;
        }
        for (TreeNode child : new ArrayList<>(node.getChildren())) {
            if (child == null) {
                continue;
            }
            TreeNode found = find(child, nodeId, level + 1, depth);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Calls {@code fn} on this node (level 0) and on every descendant down to level {@code depth}, parents
     * before their children. Children are read after {@code fn} ran on their parent, so children the
     * function adds are visited too.
     */
    public void iterate(int depth, Consumer<TreeNode> fn) {
        walk(this, 0, depth, fn);
    }

    private static void walk(TreeNode node, int level, int depth, Consumer<TreeNode> fn) {
        fn.accept(node);
        if (level >= depth || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : new ArrayList<>(node.getChildren())) {
            if (child != null) {
                walk(child, level + 1, depth, fn);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeNode)) {
            return false;
        }
        return Objects.equals(id, ((TreeNode) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "TreeNode{id=" + id + ", parentid=" + parentid + ", text=" + text + "}";
    }
}
