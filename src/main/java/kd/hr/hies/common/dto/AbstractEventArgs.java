/*
 * Serializable base for event argument objects that carry a free-form extension string and an
 * optional concurrent map of custom values, plus a helper that copies an array into a new list.
 * Nothing here fills either holder, so both stay null until a constructor or setter supplies them.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {
    private static final long serialVersionUID = -8102697390313437545L;
    /**
     * 用户自定义扩展参数
     */
    private String extParams;
    /**
     * 用户自定义
     */
    private ConcurrentHashMap<String, Object> customParams;

    public AbstractEventArgs() {
    }

    public AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes the caller makes to
     * that map show through getCustomParams.
     */
    public AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * Returns a new mutable ArrayList in array order that keeps duplicates and null elements; a
     * null array makes Arrays.stream throw NullPointerException.
     */
    public <E> List<E> arrayToList(E[] array) {
        List<E> transferedList = new ArrayList<>();
        Arrays.stream(array).forEach(arr-> transferedList.add(arr));
        return transferedList;
    }
}
