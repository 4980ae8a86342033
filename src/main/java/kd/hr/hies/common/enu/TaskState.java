/*
 * The four task lifecycle states, each with lowercase value text; Operate.showOprStrategy switches
 * on them to choose which actions are visible.
 */
package kd.hr.hies.common.enu;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hies.common.constant.PageFieldKey;

public enum TaskState implements PageFieldKey {

    UNINITIATED("uninitiated"),//未发起
    AFOOT("afoot"), //执行中
    FINISHED("finished"), //已完成
    TERMINATED("terminated");//已终止


    TaskState(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }

    public static String pageFieldKey() {
        return "status";
    }

    /**
     * Built once from the value strings; a duplicate value would make Collectors.toMap fail class
     * initialization.
     */
    private static final Map<String, TaskState> cache = Arrays.stream(TaskState.values())
            .collect(Collectors.toMap(TaskState::getValue, Function.identity()));

    /**
     * Exact lookup, so "Afoot" or null fails the HRAssert.notNull check instead of returning a
     * state.
     */
    public static TaskState tranEnum(String state) {
        TaskState taskState = cache.get(state);
        HRAssert.notNull(taskState,
                String.format("state[%s] is err, please check!for details, please see kd.hr.impt.common.enu.TaskState", state));
        return taskState;
    }

    /**
     * These checks are case-sensitive and return false for null.
     */
    public static boolean isAfoot(String state) {
        return AFOOT.getValue().equals(state);
    }

    public static boolean isTerminated(String state) {
        return TERMINATED.getValue().equals(state);
    }
    public static boolean isUninitiated(String state) {
        return UNINITIATED.getValue().equals(state);
    }
}
