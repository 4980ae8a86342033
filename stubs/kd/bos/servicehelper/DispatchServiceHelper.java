/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * Calls a service of an application: the class factoryPackage + ".ServiceFactory" is asked for
 * the service by name (its static getService(String)), then the named method is called on it
 * with the arguments.
 */
public class DispatchServiceHelper {

    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        String factoryName = factoryPackage + ".ServiceFactory";
        Object service;
        try {
            Class<?> factory = Class.forName(factoryName);
            Method getService = factory.getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new KDBizException("service factory " + factoryName + " not available for " + serviceName + ": " + e);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        }
        if (service == null) {
            throw new KDBizException("service " + serviceName + " not found by " + factoryName);
        }
        return invokeMethod(service, methodName, args);
    }

    /**
     * Calls a platform (BOS) service of an application by service name. The stand-in serves
     * FormService.closeCallBack(CloseCallBackWraper): the open page named by the wrapper gets
     * closedCallBack of its plug-in named by the callback (source: the wrapper), with the
     * wrapper's return data; the answer is the client actions that page added meanwhile, each
     * {"a": name, "p": param}, or null when the page is not open. Other platform services are not
     * provided (null).
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("FormService".equals(serviceName) && "closeCallBack".equals(methodName) && args != null
                && args.length == 1 && args[0] instanceof CloseCallBackWraper) {
            CloseCallBackWraper wraper = (CloseCallBackWraper) args[0];
            IFormView view = SessionManager.getCurrent().getView(wraper.getPageId());
            if (!(view instanceof AbstractFormView) || wraper.getCloseCallBack() == null) {
                return null;
            }
            AbstractFormView page = (AbstractFormView) view;
            int before = page.getClientActions().size();
            page.fireClosedCallBack(wraper.getCloseCallBack(), wraper.getReturnData(), wraper);
            List<Object> actions = new ArrayList<>();
            List<Object[]> all = page.getClientActions();
            for (int i = before; i < all.size(); i++) {
                Map<String, Object> action = new HashMap<>();
                action.put("a", all.get(i)[0]);
                action.put("p", all.get(i)[1]);
                actions.add(action);
            }
            return actions;
        }
        // TODO behaviour: the platform's other services are not provided; no result
        return null;
    }

    static Object invokeMethod(Object target, String methodName, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != a.length) {
                continue;
            }
            if (!accepts(m.getParameterTypes(), a)) {
                continue;
            }
            try {
                return m.invoke(target, a);
            } catch (IllegalAccessException e) {
                throw new KDBizException("cannot call " + methodName + ": " + e);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            }
        }
        throw new KDBizException("method " + methodName + " with " + a.length + " arguments not found on "
                + target.getClass().getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = wrap(types[i]);
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) {
            return Long.class;
        } else if (c == int.class) {
            return Integer.class;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == double.class) {
            return Double.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == byte.class) {
            return Byte.class;
        } else if (c == char.class) {
            return Character.class;
        }
        return Void.class;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new KDBizException(String.valueOf(t));
    }
}
