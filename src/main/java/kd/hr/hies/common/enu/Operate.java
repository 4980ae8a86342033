/*
 * Lists the actions a task page can offer: four file downloads and terminate. Each action carries
 * a page key, a default visibility and whether download permission is checked. showOprStrategy
 * starts from the defaults, all hidden, and switches actions on or off from the task's state,
 * operation type and result. tranEnum and tranEnumForce map a page key back to an action.
 */
package kd.hr.hies.common.enu;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRObjectUtils;

public enum Operate {
    DOWN_SOURCEFILE("down_sourcefile", false, true), //下载原数据文件
    DOWN_ALLDATAFILE("down_alldatafile", false, true), //下载包含结果的数据文件
    DOWN_ERRDATAFILE("down_errdatafile", false, true), //下载导入失败文件
    DOWN_EXPORTFILE("down_exportfile", false, true), //下载导出的文件zip包
    OPR_TERMINATE("opr_terminate", false, false),//结束任务

    ;

    private final String type;
    private final boolean showFlag;
    private final boolean checkDownLoadPerm;

    Operate(String type, boolean showFlag, boolean checkDownLoadPerm) {
        this.type = type;
        this.showFlag = showFlag;
        this.checkDownLoadPerm = checkDownLoadPerm;
    }

    public boolean isShowFlag() {
        return showFlag;
    }

    public String getType() {
        return type;
    }

    public boolean isCheckDownLoadPerm() {
        return checkDownLoadPerm;
    }

    /**
     * Built once at class load from each constant's showFlag; showOprStrategy works on a per-call
     * clone rather than this shared map.
     */
    private static final Map<Operate, Boolean> opMappingShowS = Arrays.stream(Operate.values())
            .collect(Collectors.toMap(Function.identity(), Operate::isShowFlag));

    /**
     * 按任务状态、结果和操作类型决定各操作是否显示
     */
    public static Map<Operate, Boolean> showOprStrategy(TaskResult taskResult, TaskState state, OprType oprType) {
        // The cast is unchecked. The map starts with every action false, since each constant's
        // showFlag is false.
        Map<Operate, Boolean> opMappingShow = (Map<Operate, Boolean>)HRObjectUtils.clone(opMappingShowS);//深拷贝
        // A null state throws NullPointerException here. Example: FINISHED with IMPORT and FAIL
        // shows DOWN_SOURCEFILE, DOWN_ERRDATAFILE and DOWN_ALLDATAFILE and hides the rest;
        // FINISHED with EXPORT shows only DOWN_EXPORTFILE.
        switch (state) {
            // A pending or running task can be terminated, and an import also exposes its source
            // file.
            case UNINITIATED:
            case AFOOT:
                if (OprType.IMPORT == oprType) {
                    opMappingShow.put(Operate.DOWN_SOURCEFILE, true);
                }
                opMappingShow.put(Operate.OPR_TERMINATE, true);
                break;
            case FINISHED:
                if (OprType.IMPORT == oprType) {
                    opMappingShow.put(Operate.DOWN_SOURCEFILE, true);
                    if (TaskResult.FAIL == taskResult) {
                        opMappingShow.put(Operate.DOWN_ERRDATAFILE, true);
                        opMappingShow.put(Operate.DOWN_ALLDATAFILE, true);
                    }
                    opMappingShow.put(Operate.OPR_TERMINATE, false);
                } else if (OprType.EXPORT == oprType) {
                    opMappingShow.put(Operate.DOWN_SOURCEFILE, false);
                    opMappingShow.put(Operate.DOWN_EXPORTFILE, true);
                    opMappingShow.put(Operate.OPR_TERMINATE, false);
                }
                break;
            // A terminated task offers no terminate action, but an import still lets its source
            // file be downloaded.
            case TERMINATED:
                if (OprType.IMPORT == oprType) {
                    opMappingShow.put(Operate.DOWN_SOURCEFILE, true);
                }
                break;
            default:
                break;
        }
        return opMappingShow;
    }

    /**
     * Same lookup as tranEnum, but an unknown or null key throws IllegalArgumentException naming
     * the bad value.
     */
    public static Operate tranEnumForce(String operate) {
        Operate op = tranEnum(operate);
        if (op == null) {
            throw new IllegalArgumentException(
                    String.format("operate[%s] is err, please check!for details, please see kd.hr.impt.common.enu.Operate", operate));
        }
        return op;
    }

    /**
     * Exact, case-sensitive match on the page key, e.g. "down_errdatafile" gives DOWN_ERRDATAFILE;
     * anything else, null included, gives null.
     */
    public static Operate tranEnum(String operate) {
        if (Operate.DOWN_SOURCEFILE.getType().equals(operate)) {
            return Operate.DOWN_SOURCEFILE;
        } else if (Operate.DOWN_ALLDATAFILE.getType().equals(operate)) {
            return Operate.DOWN_ALLDATAFILE;
        } else if (Operate.DOWN_ERRDATAFILE.getType().equals(operate)) {
            return Operate.DOWN_ERRDATAFILE;
        }else if(Operate.DOWN_EXPORTFILE.getType().equals(operate)){
            return Operate.DOWN_EXPORTFILE;
        } else if (Operate.OPR_TERMINATE.getType().equals(operate)) {
            return Operate.OPR_TERMINATE;
        }
        return null;
    }

    /**
     * Null-tolerant: equals is called on the constant's key, so a null operate just returns false.
     */
    public static boolean isDownExportFile(String operate) {
        return Operate.DOWN_EXPORTFILE.getType().equals(operate);
    }

    public static boolean isDownAllDataFile(String operate) {
        return Operate.DOWN_ALLDATAFILE.getType().equals(operate);
    }

    public static String pageFieldKey() {
        return "operate";
    }
}
