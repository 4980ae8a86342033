/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.prop;

/**
 * Marks an HR query reference property (QueryProp, MulQueryProp): a base-data reference whose
 * values are rows of an HR person query entity (shown by person number and name).
 */
public interface IQueryProp {
}
