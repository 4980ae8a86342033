/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

/**
 * The current user session: the open views by page id, their page caches, and a string
 * key/value store. The stand-in has one in-memory session per JVM.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();
    private final Map<String, IPageCache> pageCaches = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> requestThread = new ThreadLocal<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Marks the calling thread as one that serves a request of this session. */
    public void setRequestThread(boolean requestThread) {
        this.requestThread.set(requestThread);
    }

    /** The open view with this page id, or null. */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The open view with this page id (the stand-in keeps one view object per page), or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The show parameter of the open page, or null. */
    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    /** The page cache of a page (created on first use). */
    public IPageCache getPageCache(String pageId) {
        IFormView view = getView(pageId);
        if (view != null) {
            return view.getPageCache();
        }
        IPageCache cache = pageCaches.get(pageId);
        if (cache == null) {
            cache = new PageCache(pageId);
            pageCaches.put(pageId, cache);
        }
        return cache;
    }

    /** Registers an open view under its page id (called by the view when it is initialised). */
    public void addView(IFormView view) {
        if (view != null && view.getPageId() != null) {
            views.put(view.getPageId(), view);
        }
    }

    /** Forgets a closed view and its page cache. */
    public void removeView(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
            pageCaches.remove(pageId);
        }
    }

    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
