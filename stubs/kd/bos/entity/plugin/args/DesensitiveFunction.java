/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.plugin.args;

/** Masks the value of a sensitive field. */
public interface DesensitiveFunction {

    String handle(String field, String value);
}
