/*
 * Functional interface mapping four typed arguments to one result.
 */
package kd.hr.hies.common.util;

@FunctionalInterface
public interface FourFunction<T1, T2, T3, T4, R>{
    /**
     * 四个参数，返回一个参数
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
