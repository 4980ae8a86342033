/*
 * Offers batch-size choices as the fraction strings 1/2 and 2/3.
 */
package kd.hr.hies.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "自定义校验器批次数据大小")
public interface CusValidateBatchSizeConst {
    String ONE_PER_2 = "1/2";
    String TOW_PER_3 = "2/3";
}
