/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box; {@link #enter(String)} passes the text to the enter listeners. */
public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search() {
    }

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        if (listener != null && !enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    /** The user typed {@code text} and pressed enter. */
    public void enter(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(evt);
        }
    }
}
