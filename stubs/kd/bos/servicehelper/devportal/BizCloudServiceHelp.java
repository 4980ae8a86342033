/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Business clouds of the development portal (entity bos_devportal_bizcloud). */
public class BizCloudServiceHelp {

    /** The cloud the app (bos_devportal_bizapp, property bizcloud) belongs to, or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,bizcloud",
                new QFilter[] {new QFilter("id", "=", appId)});
        if (apps == null || apps.length == 0) {
            return null;
        }
        return apps[0].getDynamicObject("bizcloud");
    }
}
