/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

/** Sort order of a list column; NotOrder means the column is not sorted. */
public enum SortType {
    NotOrder
}
