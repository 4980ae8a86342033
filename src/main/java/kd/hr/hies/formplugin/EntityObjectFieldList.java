/*
 * Lets a user tick entity fields in a tree and returns the chosen node ids and texts to the
 * calling form. afterBindData restores an earlier selection from custom parameters into two hidden
 * fields. It then builds the tree from the serialized TreeNode in "treenodes", pre-checking
 * matching children, or adds a bare root when none is given. Every check event rewrites both
 * hidden fields from the tree's checked state, leaving out the node named by "rootNodeId". OK
 * returns the two values in a map and Cancel just closes.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;

/**
 * 实体对象属性选择
 */
@ExcludeFromJacocoGeneratedReport
public class EntityObjectFieldList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    public static final String TREE_NODES = "treenodes";
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";
    public static final String KEY_TREEVIEW = "tv_fields";
    /**
     * Holds the checked node ids joined by commas.
     */
    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";
    /**
     * Holds the checked node texts joined by a full-width semicolon.
     */
    private static final String SELECT_FIELD_NAME = "selectfieldname";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
        TreeView tv = this.getView().getControl(KEY_TREEVIEW);
        tv.addTreeNodeClickListener(this);
        // Registering as check listener is what makes treeNodeCheck keep the hidden fields in step
        // with the tree.
        tv.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String json = (String) formShowParameter.getCustomParam(TREE_NODES);
        String oldSelectFieldValue = (String) formShowParameter.getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String) formShowParameter.getCustomParam(SELECT_FIELD_NAME);

        // These values must be set before fillTreeNodes, which reads SELECT_FIELD_NAME to choose
        // the nodes to pre-check.
        this.getModel().setValue(SELECT_FIELD_VALUE, oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME, oldSelectFieldName);

        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            addTreeRootNode();
        }
        // The two fields only carry state between events and the OK click, so they stay hidden.
        this.getView().setVisible(false, SELECT_FIELD_VALUE, SELECT_FIELD_NAME);
        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            String currNodeIds = (String) this.getModel().getValue(SELECT_FIELD_VALUE);
            String currNodeNames = (String) this.getModel().getValue(SELECT_FIELD_NAME);

            HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
            // Names are put only together with ids, so with nothing checked the parent gets an
            // empty map.
            if (StringUtils.isNotBlank(currNodeIds)) {
                returnMap.put("currNodeIds", currNodeIds);
                returnMap.put("currNodeNames", currNodeNames);
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey()))
            this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        String rootNodeId = (String) this.getView().getFormShowParameter().getCustomParam("rootNodeId");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // Example: checked ids "root", "a" and "b" with rootNodeId "root" give "a,b", and their
        // texts give, say, "Name；Age".
        this.getModel().setValue(SELECT_FIELD_VALUE, checkedNodeIds.stream().filter(nodeId -> !nodeId.equals(rootNodeId)).collect(Collectors.joining(",")));
        this.getModel().setValue(SELECT_FIELD_NAME, Joiner.on("；").join(treeView.getTreeState().getCheckedNodes().stream().filter(node
                -> !rootNodeId.equals(node.get("id"))).map(temp -> temp.get("text")).collect(Collectors.toList())));
    }

    private void fillTreeNodes(String strJson) {
        // Stored names from the earlier selection, set in afterBindData just before this call.
        String uniqueName = (String) this.getModel().getValue(SELECT_FIELD_NAME);
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        List<TreeNode> checkedTreeNode = Lists.newArrayListWithCapacity(16);
        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            // Only direct children of the root are considered, and the match is by substring. A
            // child text "Name" is therefore checked when the stored string contains "Full Name".
            children.stream().filter(treeNode -> uniqueName.contains(treeNode.getText())).forEach(checkedTreeNode::add);
        }
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addNode(rootNode);
        // Nodes are added to the tree before any are checked.
        tree.checkNodes(checkedTreeNode);
    }


    private void addTreeRootNode() {
        // Fallback root with a localized label and no children, so the tree is not blank when the
        // caller passes no nodes.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("字段列表", HiesCommonRes.EntityObjectFieldList_0.resId(), "hrmp-hies-common"));
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addNode(root);
    }
}
