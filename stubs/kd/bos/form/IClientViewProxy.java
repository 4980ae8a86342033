/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

/** What a view sends to the client: named actions, and the client's entry-grid states. */
public interface IClientViewProxy {

    /** Queues an action (e.g. "u" field updates, "activate" a page, "showMessage"). */
    void addAction(String actionName, Object param);

    EntryState getEntryState(String entryKey);
}
