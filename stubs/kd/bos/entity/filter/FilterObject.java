/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;

/**
 * The filter of an entity: the fields it may compare on and its rows. buildFilter turns the rows into
 * QFilters, joining each row to the next with the row's logic (AND / OR, evaluated left to right; brackets
 * are kept in the text only).
 */
public class FilterObject {

    private final MainEntityType mainType;
    private boolean checkInput;
    private FilterMetadata filterMetaData = FilterMetadata.get();
    private IUserService userService;
    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
    private final List<FilterRow> filterRows = new ArrayList<>();
    private FilterResult filterResult = new FilterResult(null, new ArrayList<>(), new String[]{"", ""});

    public FilterObject(MainEntityType mainType, boolean checkInput) {
        this.mainType = mainType;
        this.checkInput = checkInput;
    }

    public void setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
    }

    public void setFilterMetaData(FilterMetadata filterMetaData) {
        this.filterMetaData = filterMetaData;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public void addField(FilterField field) {
        if (field != null) {
            allFilterFields.put(field.getFieldName(), field);
        }
    }

    public void addFields(List<FilterField> fields) {
        if (fields != null) {
            for (FilterField field : fields) {
                addField(field);
            }
        }
    }

    /** The fields by full key (a live map). */
    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }

    /** The rows (a live list). */
    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }

    /** Builds the filter of the rows; the result is read with getFilterResult(). */
    public void buildFilter(boolean returnSQL) {
        QFilter combined = null;
        List<QFilter> rowFilters = new ArrayList<>();
        LogicOperate pending = LogicOperate.AND;
        for (FilterRow row : filterRows) {
            QFilter rowFilter = toQFilter(row);
            if (rowFilter == null) {
                continue;
            }
            rowFilters.add(rowFilter);
            if (combined == null) {
                combined = rowFilter;
            } else if (pending == LogicOperate.OR) {
                combined = combined.or(rowFilter);
            } else {
                combined = combined.and(rowFilter);
            }
            pending = row.getLogic();
        }
        String[] script = buildFilterScript();
        this.filterResult = new FilterResult(combined, rowFilters, script);
    }

    /** {filter text, description} of the rows, e.g. {"(name LIKE 'a') AND number = '1'", ...}. */
    public String[] buildFilterScript() {
        StringBuilder text = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        LogicOperate pending = null;
        for (FilterRow row : filterRows) {
            if (row.getFilterField() == null || row.getCompareType() == null) {
                continue;
            }
            if (pending != null) {
                text.append(' ').append(pending.name()).append(' ');
                desc.append(' ').append(pending.name()).append(' ');
            }
            String field = row.getFilterField().getFieldName();
            String values = String.join(",", row.getValue());
            text.append(row.getLeftBracket()).append(field).append(' ').append(row.getCompareType().getOperate());
            desc.append(row.getLeftBracket()).append(field).append(' ').append(row.getCompareType().getName());
            if (!row.getCompareType().isNeedInput()) {
                text.append(' ').append(row.getCompareType().getValue());
            } else {
                text.append(" '").append(values).append('\'');
                desc.append(' ').append(values);
            }
            text.append(row.getRightBracket());
            desc.append(row.getRightBracket());
            pending = row.getLogic();
        }
        return new String[]{text.toString(), desc.toString()};
    }

    private static QFilter toQFilter(FilterRow row) {
        if (row.getFilterField() == null || row.getCompareType() == null) {
            return null;
        }
        String field = row.getFilterField().getFieldName();
        CompareType type = row.getCompareType();
        List<String> values = row.getValue();
        String keyword = type.getValue() == null ? "" : type.getValue().toUpperCase();
        String operate = type.getOperate() == null ? "=" : type.getOperate();
        if ("ISNULL".equals(keyword)) {
            return new QFilter(field, "is null", null);
        }
        if ("ISNOTNULL".equals(keyword)) {
            return new QFilter(field, "is not null", null);
        }
        if (values.isEmpty()) {
            return null;
        }
        if ("IN".equalsIgnoreCase(operate)) {
            return new QFilter(field, "in", new ArrayList<>(values));
        }
        if ("NOT IN".equalsIgnoreCase(operate)) {
            return new QFilter(field, "not in", new ArrayList<>(values));
        }
        if ("LIKE".equalsIgnoreCase(operate)) {
            return new QFilter(field, "like", "%" + values.get(0) + "%");
        }
        if (type.isBetween()) {
            if (values.size() < 2) {
                return null;
            }
            return new QFilter(field, ">=", values.get(0)).and(new QFilter(field, "<=", values.get(1)));
        }
        return new QFilter(field, operate, values.get(0));
    }
}
