/*
 * Implements a "find next" search over a TreeView. The root node is read as JSON from the page
 * cache under the control's key, and the ids of matching nodes are collected depth-first. Each
 * call focuses one match and advances a cursor that wraps around to the first match. The search
 * text, the match list and the next index are stored in the page cache under the control key plus
 * a suffix, so repeated calls with the same text step through the results. The root JSON must
 * already be cached under the control key, or the search returns false.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 树搜索通用功能
 *
 */
@ExcludeFromJacocoGeneratedReport
public class TreeViewSearchTool {

	/**
	 * 存储搜索参数的键值对，搜索的文本
	 */
	private static final String KEY_PARAM_SEARCH_TEXT = "searchText";
	/**
	 * 存储搜索参数的键值对，搜索的节点IDlist
	 */
	private static final String KEY_PARAM_SEARCH_NODE = "searchNode";
	/**
	 * 存储搜索参数的键值对，下一个结果的索引
	 */
	private static final String KEY_PARAM_SEARCH_NODE_INDEX = "searchNodeIndex";

	private TreeViewSearchTool() {
	}

	/**
	 * 树搜索，默认搜索节点ID和节点名称
	 * 
	 * @param searchText 搜索关键词
	 * @param tv 树控件
	 * @param pageCache PageCache
	 * @return 是否搜索到结果
	 */
	public static boolean search(String searchText, TreeView tv, IPageCache pageCache) {
		// Delegates with containNodeId set to true, so node ids are matched as well as node text.
		return search(searchText, tv, pageCache, true);
	}

	/**
	 *
	 * 树搜索，搜索的字段可以选择是否包含节点ID
	 * 
	 * @param searchText 搜索关键词
	 * @param tv 树控件
	 * @param pageCache PageCache
	 * @param containNodeId 是否包含节点ID
	 * @return 是否搜索到结果
	 */
	public static boolean search(String searchText, TreeView tv, IPageCache pageCache, boolean containNodeId) {
		List<String> searchNodeList = new ArrayList<>(16);
		// 1.获取根节点
		String treeFlag = tv.getKey();
		// Some other code must already have stored the serialized root under the tree key; nothing
		// here writes it.
		String rootNodeStr = pageCache.get(treeFlag);
		if (StringUtils.isBlank(rootNodeStr)) {
			return false;
		}
		TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		// 2.若输入的searchText与上一次搜索的一致，则从上次搜索结果的下一个结果开始显示，否则重新搜索
		if (!StringUtils.equals(searchText, pageCache.get(treeFlag + KEY_PARAM_SEARCH_TEXT))) {
			// 2.1保存新的搜索参数与key
			pageCache.put(treeFlag + KEY_PARAM_SEARCH_TEXT, searchText);
			// A new search text resets the cursor, so the first match is shown first.
			pageCache.remove(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX);
			// The walk visits a parent before its children, so the matches are stepped through in
			// top-down display order.
			searchParamByText(searchText, rootNode, searchNodeList, containNodeId);
			// The list is cached even when it is empty, so repeating the same text returns false
			// without walking the tree again.
			pageCache.put(treeFlag + KEY_PARAM_SEARCH_NODE, SerializationUtils.toJsonString(searchNodeList));
		} else {
			// 2.2 使用原有的搜索参数
			String paramSearchNodes = pageCache.get(treeFlag + KEY_PARAM_SEARCH_NODE);
			if (HRStringUtils.isEmpty(paramSearchNodes)) {
				return false;
			}
			// This reloads the id list saved on the first search; the tree is not walked again
			// until the text changes.
			searchNodeList = SerializationUtils.fromJsonString(paramSearchNodes, List.class);
		}
		// 3.无搜索结果
		if (CollectionUtils.isEmpty(searchNodeList)) {
			return false;
		}
		// 下次搜索的索引，从0开始
		String index = pageCache.get(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX);
		// A missing index means this is the first result for this text.
		int nodeIndex = HRStringUtils.isEmpty(index) ? 0 : Integer.parseInt(index);
		// 4.定义当前定位到的结果节点
		String currentSearchNodeId = searchNodeList.get(nodeIndex);
		// Looks up the node object by id in the deserialized tree so it can be focused.
		TreeNode currentSearchNode = rootNode.getTreeNode(currentSearchNodeId, 4);
		// 5.展示搜索结果
		tv.showNode(currentSearchNodeId);
		tv.focusNode(currentSearchNode);
		// 6.存储下一个结果的索引
		nodeIndex = ((nodeIndex + 1) >= searchNodeList.size()) ? 0 : (nodeIndex + 1);
		pageCache.put(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX, String.valueOf(nodeIndex));

		return true;
	}

	/**
	 * 搜索树结构树上，节点名称或者节点id含有对应字符串的节点
	 * 
	 * @param text 搜索关键词
	 * @param node 根节点
	 * @param searchNodeList 搜索结果
	 * @param containNodeId 是否在节点ID中搜索
	 */
	private static void searchParamByText(String text, TreeNode node, List<String> searchNodeList,
			boolean containNodeId) {
		String nodeId = node.getId();
		// This is a case-sensitive substring test. An empty text matches every node, because
		// contains("") is always true.
		boolean isHit = node.getText().contains(text) || (containNodeId && nodeId.contains(text));
		if (isHit) {
			searchNodeList.add(nodeId);
		}
		List<TreeNode> children = node.getChildren();
		// A node with no children ends this branch of the recursion.
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		for (TreeNode childTreeNode : children) {
			searchParamByText(text, childTreeNode, searchNodeList, containNodeId);
		}
	}
}
