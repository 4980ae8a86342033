/*
 * Fixed tuning numbers for monitoring, batching, update intervals, memory thresholds and query
 * caps, plus static readers for ten JVM system properties, each with a default. Every reader calls
 * System.getProperty each time it runs, so a value set with -D at startup, or later through
 * System.setProperty, is seen on the next call. getAllConfigInfo calls all ten readers and returns
 * their current values in a new map keyed by property name.
 */
package kd.hr.hies.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控配置
 */
public interface MCConfigConstant {
    int MONITOR_TIMEOUT = 10;
    int PUT_QUEUE_TIMEOUT = 10;
    int VALIDATE_BATCH_SIZE = 1000;
    int WORKER_BATCH_SIZE = 1000;
    int DB_TRAN_BATCH_SIZE = 50;
    int MIN_OP_SUGGEST_BATCH_SIZE = 100;
    int MIN_OP_SUGGEST_THREADS = 1;
    int RUN_TASK_TIME_OUT = 20;
    int MAX_PUT_QUEUE_RETRY_TIMES = 100;
    /**
     * Equals 2^20, that is 1,048,576.
     */
    int SPLIT_EXCEL_MAX_ROW_COUNT = 1048576;

    int PROGRESSER_INTERVAL = 1000;//进度条更新间隔
    int TERMINATOR_INTERVAL = 2000;//终止分析器更新间隔
    int MONITOR_INTERVAL = 2000;//监控分析更新间隔
    int TIME_REMAININGANALYSER_INTERVAL = 1000;//执行时长更新间隔


    int ALGO_MIN_REMAIN_MEMORY_SIZE=3024;//使用内存筛选的算法，策略最小启动内存
    int ALGO_JOIN_MIN_REMAIN_MEMORY_SIZE=1048;//关联计算的算法，策略最小启动内存
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_THRESHOLD=200000;//业务单元的关联测试集数据加载策略，采用嵌套循环的阈值
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_BATCH_SIZE=1000;//嵌套循环，内部循环的批次
    
    int EXCEL_ROW_ACCESS_WINDOW_SIZE=5000;
    //基础资料查询上限(避免意外查询量过于庞大)
    int F7BD_QUERY_MAX_COUNT=100000;
    //基础资料关联查询上限
    int F7BD_RELQUERY_MAX_COUNT=10000;

    int EHCACHE_DISK_CACHE_SIZE=300;

    /**
     * 监控配置项-分离调试模式
     */
    String KEY_HR_HIES_DEBUGOFFLINETASK = "hr.hies.debugOffLineTask";
    /**
     * 监控配置项-关闭任务队列
     */
    String KEY_HR_HIES_DISABLETASKQUEUE = "hr.hies.disableTaskQueue";
    /**
     * 监控配置项-任务分发最大线程数
     */
    String KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD = "hr.hies.taskDispatcher.maxThread";
    /**
     * 监控配置项-是否打印监控重要日志
     */
    String KEY_HR_HIES_ISPRINTMONITORLOG = "hr.hies.isPrintMonitorLog";
    /**
     * 监控配置项-任务执行者最大线程数
     */
    String KEY_HR_HIES_WORKER_MAXTHREAD = "hr.hies.worker.maxThread";
    /**
     * 监控配置项-任务执行标准生产速度
     */
    String KEY_HR_HIES_STAND_EXPENSE = "hr.hies.standExpense";
    /**
     * 监控配置项-调用操作最大批次大小
     */
    String KEY_HR_HIES_CALLOP_MAXBATCHSIZE = "hr.hies.callOpMaxBatchSize";
    /**
     * 监控配置项-任务队列大小
     */
    String KEY_HR_HIES_QUEUE_SIZE = "hr.hies.queueSize";
    /**
     * 监控配置项- f7缓存大小
     */
    String KEY_HR_HIES_F7_CACHEMAXCOUNT = "hr.hies.cacheMaxCount";
    /**
     * 监控配置项- 堆外内存大小
     */
    String KEY_HR_HIES_F7_OUTJVMHEAP_SIZE = "hr.hies.outJVMHeapSize";

    /**
     * 对配置信息的获取入口
     */
    static Map<String, Object> getAllConfigInfo() {
        // With the default load factor of 0.75, capacity 16 holds 12 entries before resizing,
        // which covers the ten puts below. A new map is built on each call, so one caller's
        // changes do not reach another.
        Map<String, Object> map = new HashMap<>(16);
        map.put(MCConfigConstant.KEY_HR_HIES_DEBUGOFFLINETASK, MCConfigConstant.debugOffLineTask());
        map.put(MCConfigConstant.KEY_HR_HIES_DISABLETASKQUEUE, MCConfigConstant.isDisableTaskQueue());
        map.put(MCConfigConstant.KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, MCConfigConstant.getTaskDispatcherMaxThread());
        map.put(MCConfigConstant.KEY_HR_HIES_ISPRINTMONITORLOG, MCConfigConstant.isPrintMonitorLog());
        map.put(MCConfigConstant.KEY_HR_HIES_WORKER_MAXTHREAD, MCConfigConstant.getWorkerMaxThread());
        map.put(MCConfigConstant.KEY_HR_HIES_STAND_EXPENSE, MCConfigConstant.getStandExpense());
        map.put(MCConfigConstant.KEY_HR_HIES_CALLOP_MAXBATCHSIZE, MCConfigConstant.getCallOpMaxBatchSize());
        map.put(MCConfigConstant.KEY_HR_HIES_QUEUE_SIZE, MCConfigConstant.getQueueSize());
        map.put(MCConfigConstant.KEY_HR_HIES_F7_CACHEMAXCOUNT, MCConfigConstant.getF7CacheMaxCount());
        map.put(MCConfigConstant.KEY_HR_HIES_F7_OUTJVMHEAP_SIZE, MCConfigConstant.getOutJVMHeapSize());
        return map;
    }

    static boolean debugOffLineTask() {
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other value,
        // such as "yes" or "1", gives false without an exception.
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DEBUGOFFLINETASK, "false"));
    }

    static boolean isDisableTaskQueue() {
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DISABLETASKQUEUE, "false"));
    }

    static int getTaskDispatcherMaxThread() {
        // Integer.parseInt accepts any int, and 0 or negative values are returned unchanged. A
        // non-numeric value such as "eight" throws NumberFormatException, which is caught here so
        // that 8 is returned. The other int readers below follow the same pattern with their own
        // defaults.
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, "8"));
        } catch (Throwable t) {
            return 8;
        }
    }

    static String isPrintMonitorLog() {
        // Returns the raw property text rather than a boolean: "true" by default, and otherwise
        // any set value, such as "false" or "TRUE", exactly as given. getAllConfigInfo stores it
        // as a String.
        return System.getProperty(KEY_HR_HIES_ISPRINTMONITORLOG, "true");
    }

    static int getWorkerMaxThread() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_WORKER_MAXTHREAD, "4"));
        } catch (Throwable t) {
            return 4;
        }
    }

    static int getStandExpense() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_STAND_EXPENSE, "3000"));
        } catch (Throwable t) {
            return 3000;
        }
    }

    static int getCallOpMaxBatchSize() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_CALLOP_MAXBATCHSIZE, "1000"));
        } catch (Throwable t) {
            return 1000;
        }
    }

    static int getQueueSize() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_QUEUE_SIZE, "3000"));
        } catch (Throwable t) {
            return 3000;
        }
    }

    static int getF7CacheMaxCount() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_F7_CACHEMAXCOUNT, "1000"));
        } catch (Throwable t) {
            return 1000;
        }
    }

    static int getOutJVMHeapSize() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_F7_OUTJVMHEAP_SIZE, "50"));
        } catch (Throwable t) {
            return 50;
        }
    }
}
