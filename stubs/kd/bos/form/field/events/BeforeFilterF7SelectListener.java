/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field.events;

/** Receives the before-F7-select event of a filter container's fields. */
public interface BeforeFilterF7SelectListener {

    default void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }
}
