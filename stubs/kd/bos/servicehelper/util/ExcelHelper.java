/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.util;

import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {

    public static boolean cellEqual(CellType a, CellType b) {
        return a == b;
    }
}
