/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

/**
 * Adds the run mode's blacklist conditions to query filters. The stand-in runs without any
 * blacklisted entity, app or cloud, so the filters come back as given.
 */
public class RunModeServiceHelper {

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String entityIdField) {
        return filters;
    }

    public static QFilter[] getAppAndCloudBlacklistFilters(QFilter[] filters, String appIdField, String cloudIdField) {
        return filters;
    }

    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String cloudIdField) {
        return filters;
    }
}
