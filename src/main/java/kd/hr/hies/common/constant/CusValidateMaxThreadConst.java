/*
 * Offers maximum thread choices as the strings 2 and 3.
 */
package kd.hr.hies.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "自定义校验器最大线程数")
public interface CusValidateMaxThreadConst {
    String TOW = "2";
    String Three = "3";
}
