/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field.events;

/** Receives the before-F7-select event of base-data editors. */
public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
