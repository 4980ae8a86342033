/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.container;

/** A tab control: its children are tab pages, one of them active. */
public class Tab extends Container {

    private String currentTab;

    /** Makes the tab page with this key the active one. */
    public void activeTab(String tabPageKey) {
        // Here the key is only stored; the platform also activates the page on the client.
        this.currentTab = tabPageKey;
    }
}
