/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;

/**
 * Searches of field chooser trees.
 */
public class SelectEntityFieldUtil {

    /** Adds to result every node under (and including) node whose field alias equals fieldAlias, depth first. */
    public static void findNode(String fieldAlias, SelectFieldTreeNode node, List<SelectFieldTreeNode> result) {
        if (node == null) {
            return;
        }
        if (fieldAlias != null && fieldAlias.equals(node.getFieldAlias())) {
            result.add(node);
        }
        if (node.getChildren() != null) {
            for (SelectFieldTreeNode child : node.getChildren()) {
                findNode(fieldAlias, child, result);
            }
        }
    }
}
