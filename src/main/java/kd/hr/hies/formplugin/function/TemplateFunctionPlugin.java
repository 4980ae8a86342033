/*
 * Form plugin for a function picker that, before data binding, builds a three-level tree: a root,
 * one node per function group, and the group's functions as leaves. It takes the items for the
 * business app code passed as the bizAppNumber parameter, or "hies" if that is empty. The tree and
 * the raw item list are then cached as JSON in the page cache.
 */
package kd.hr.hies.formplugin.function;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.function.ReportFunctionPlugin;
import kd.hr.hies.common.HiesCommonRes;

/**
 * @Description 常用函数
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateFunctionPlugin extends ReportFunctionPlugin {
    public void beforeBindData(EventObject eventObject) {
        // 1 获取前端传入 业务app编码
         String bizAppNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizAppNumber");
        // A null or empty app code falls back to "hies"; an empty Optional from the helper means
        // no tree is built and nothing is cached.
        if (HRStringUtils.isEmpty(bizAppNumber)) {
            bizAppNumber = "hies";
        }
        // 2 根据 业务app编码 获取函数项列表
        Optional<List<FunctionItem>> funcItemList = HRFunctionHelper.getFuncItemList(bizAppNumber);
        // 3 显示函数树，并构造各函数缓存
        funcItemList.ifPresent(this::constructFunctionTreeView);
    }

    /**
     * 显示函数树，构造各函数缓存
     *
     * @param funcItems 函数项列表
     */
    private void constructFunctionTreeView(List<FunctionItem> funcItems) {
        TreeView tv = this.getView().getControl("functree");
        // The root has id "0" and starts expanded, while group nodes start collapsed.
        TreeNode rootNode = new TreeNode(null,
                "0",
                ResManager.loadKDString("全部", HiesCommonRes.TemplateFunctionPlugin_0.resId(), "hrmp-hies-common"),
                true
        );
        rootNode.setIsOpened(true);
        funcItems.forEach(functionGroup -> {
            TreeNode tn1 = new TreeNode(null, functionGroup.getId(), functionGroup.getName(), true);
            tn1.setIsOpened(false);
            functionGroup.getChildren().forEach(functionItem -> {
                // Each leaf records its group id as parent id, so the leaf node points back to its
                // group.
                TreeNode tn2 = new TreeNode(functionGroup.getId(), functionItem.getId(), functionItem.getName(), false);
                tn2.setLeaf(true);
                tn1.addChild(tn2);
            });
            rootNode.addChild(tn1);
        });
        tv.addNode(rootNode);
        // The tree is cached under the tree control's key, and the items under functionItems, for
        // later lookups.
        getPageCache().put(tv.getKey(), SerializationUtils.toJsonString(rootNode));
        getPageCache().put("functionItems", SerializationUtils.toJsonString(funcItems));
    }

}
