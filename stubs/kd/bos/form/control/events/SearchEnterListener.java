/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** Receives the text entered in a search box. */
public interface SearchEnterListener {

    default void search(SearchEnterEvent evt) {
    }
}
