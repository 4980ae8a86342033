/*
 * Two cache key type values, "import" and "export", as literal strings.
 */
package kd.hr.hies.common.constant;

public interface IECacheKeyType {
	String IMPORT = "import";
	String EXPORT = "export";
}
