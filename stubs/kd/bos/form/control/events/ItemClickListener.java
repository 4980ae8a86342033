/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** Receives toolbar item clicks: beforeItemClick first (cancellable), then itemClick. */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
