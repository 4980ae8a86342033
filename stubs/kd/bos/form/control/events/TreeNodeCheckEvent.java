/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** A tree node was ticked or unticked; the source is the tree control. */
public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;

    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
