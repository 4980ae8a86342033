/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Privacy (desensitisation) rules per field and scene. The stand-in has no privacy rules: no
 * field is desensitised and values are returned unchanged.
 */
public class PrivacyCenterServiceHelper {

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene, DynamicObject row) {
        return false;
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject row,
            Object value) {
        return value;
    }
}
