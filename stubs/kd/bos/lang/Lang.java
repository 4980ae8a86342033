/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

/** Languages; get() is the current request's language. */
public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
