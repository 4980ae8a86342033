/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** Receives ticks and unticks of tree nodes. */
public interface TreeNodeCheckListener {

    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
