/*
 * Carries what is written back into an Excel template for one F7 base data field: the sheet and
 * header titles it uses, its entity id and number, its position, and the column values for number,
 * name, number plus name and any extra columns. It has no logic beyond accessors and a toString
 * summary.
 */
package kd.hr.hies.business.export;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 基础资料信息回填Excel模板格式
 *
 */
public class F7BdWriteFormat {
    /**
     * 基础资料编码
     */
    private String number;

    /**
     * 模板文件里所在表名
     */
    private String sheetName;

    /**
     * 在所属字段的序号
     */
    private int seq;

    /**
     * 基础资料entity id
     */
    private String baseEntityId;

    /**
     * 模板文件里对应字段的 编码字段的标题名
     */
    private String headNumberText;
    /**
     * 模板文件里对应字段的 名称字段的标题名
     */
    private String headNameText;

    /**
     * 模板文件里对应字段的 编码+名称
     */
    private String headNumberAndNameText;

    /**
     * 基础资料编码列的值
     */
    private List<String> numberValList;

    /**
     * 基础资料名称列的值
     */
    private List<String> nameValList;

    /**
     * 编码+名称
     */
    private List<String> numberAndNameValList;



    /**
     * 扩展列，key:列名 value:列值
     */
    private LinkedHashMap<String, List<Object>> extColMap;


    /**
     * seq is an int, so an unset position reads as 0.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    /**
     * None of the list or map fields is initialised, so every value getter returns null until its
     * setter is called.
     */
    public List<String> getNumberValList() {
        return numberValList;
    }

    /**
     * The list is kept by reference; later changes by the caller show through the getter.
     */
    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public String getHeadNumberAndNameText() {
        return headNumberAndNameText;
    }

    public void setHeadNumberAndNameText(String headNumberAndNameText) {
        this.headNumberAndNameText = headNumberAndNameText;
    }

    public List<String> getNumberAndNameValList() {
        return numberAndNameValList;
    }

    public void setNumberAndNameValList(List<String> numberAndNameValList) {
        this.numberAndNameValList = numberAndNameValList;
    }

    /**
     * Being a LinkedHashMap, the extra columns come back in the order they were put, keyed by
     * column name.
     */
    public LinkedHashMap<String, List<Object>> getExtColMap() {
        return this.extColMap;
    }

    public void setExtColMap(LinkedHashMap<String, List<Object>> extColMap) {
        this.extColMap = extColMap;
    }

    /**
     * Lists the scalar fields and only the sizes of the number and name lists;
     * headNumberAndNameText, numberAndNameValList and extColMap are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("F7BdWriteFormat{");
        sb.append("number='").append(number).append('\'');
        sb.append(", sheetName='").append(sheetName).append('\'');
        sb.append(", seq=").append(seq);
        sb.append(", baseEntityId='").append(baseEntityId).append('\'');
        sb.append(", headNumberText='").append(headNumberText).append('\'');
        sb.append(", headNameText='").append(headNameText).append('\'');
        // The null check prints 0 for a list that was never set instead of failing.
        sb.append(", numberValList.size()=").append(numberValList == null ? 0 : numberValList.size());
        sb.append(", nameValList.size()=").append(nameValList == null ? 0 : nameValList.size());
        sb.append('}');
        return sb.toString();
    }
}
