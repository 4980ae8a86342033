/*
 * Event name strings; their capitalisation differs and they are used verbatim.
 */
package kd.hr.hies.common.plugin;

public interface HIESEventConstant {
    String BEFORE_QUERY_REFBD = "beforeQueryRefBd";
    String AFTER_QUERY_REFBD = "AfterQueryRefBd";

    String  AFTER_F7_MATCHED="AfterF7Matched";
}
