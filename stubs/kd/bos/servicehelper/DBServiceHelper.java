/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

/** Ids for new rows, from the stand-in's one sequence. */
public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
