/*
 * Extensions for xlsx and csv files, each including its leading dot.
 */
package kd.hr.hies.common.constant;

public interface FileTypeConstant {


    //xlsx格式
    String XLSX = ".xlsx";

    //csv格式
    String CSV = ".csv";
}
