package kd.hr.hies.common.util;

/**
 * 
 * 三参数函数
 * @param <T1> 入参1
 * @param <T2> 入参2
 * @param <T3> 入参3
 * @param <R> 出参
 * 
 */
@FunctionalInterface
public interface ThreeFunction<T1, T2, T3, R> {
    /**
     * Takes three inputs in order and returns one result; any argument may be null if the
     * implementation allows it.
     */
    R apply(T1 t1, T2 t2, T3 t3);
}
