/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

/** How a filter row joins the next one. */
public enum LogicOperate {
    AND,
    OR
}
