/*
 * Tests DataTypeHelper.formatValidate(field, text, property, marks), which normalises an imported
 * cell text by property type. It returns null where the text is blank or does not fit the type,
 * and may use marks, a map from field name to date mask. JUnit 5 creates a new instance for each
 * test method, so helper and marks start fresh in each test.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

/** Import cell normalisation per property type. */
class DataTypeHelperTest {

    private final DataTypeHelper helper = new DataTypeHelper();
    private final Map<String, String> marks = new HashMap<>();

    @Test
    void comboShowsTheNameOfAVisibleItem() {
        ComboProp combo = new ComboProp();
        combo.setName("status");
        List<ValueMapItem> items = new ArrayList<>();
        items.add(new ValueMapItem("A", new LocaleString("暂存")));
        ValueMapItem hidden = new ValueMapItem("Z", new LocaleString("废弃"));
        hidden.setItemVisible(false);
        items.add(hidden);
        combo.setComboItems(items);
        // Item A is visible, so its name is returned instead of the stored value.
        assertEquals("暂存", helper.formatValidate("status", "A", combo, marks));
        // a hidden or unknown item keeps the text as it was
        assertEquals("Z", helper.formatValidate("status", "Z", combo, marks));
    }

    @Test
    void booleanDecimalAndDate() {
        BooleanProp bool = new BooleanProp();
        bool.setName("enable");
        // Both true and no are recognised; maybe is neither and gives null.
        assertEquals("是", helper.formatValidate("enable", "true", bool, marks));
        assertEquals("否", helper.formatValidate("enable", "no", bool, marks));
        assertNull(helper.formatValidate("enable", "maybe", bool, marks));

        DecimalProp amount = new DecimalProp();
        amount.setName("amount");
        // The thousands separator is removed while the two decimals are kept; 12a is not a number
        // and gives null.
        assertEquals("1234.50", helper.formatValidate("amount", "1,234.50", amount, marks));
        assertNull(helper.formatValidate("amount", "12a", amount, marks));

        DateProp date = new DateProp();
        date.setName("birthday");
        // 2024 is a leap year, so February 29 is valid; 2023-02-30 does not exist and gives null.
        assertEquals("2024-02-29", helper.formatValidate("birthday", "2024-02-29", date, marks));
        assertNull(helper.formatValidate("birthday", "2023-02-30", date, marks));
        // Once birthday has the mask yyyy/MM/dd, the slash form is accepted and returned as given.
        marks.put("birthday", "yyyy/MM/dd");
        assertEquals("2024/03/01", helper.formatValidate("birthday", "2024/03/01", date, marks));
    }

    @Test
    void blankAndUntypedValues() {
        TextProp text = new TextProp();
        text.setName("remark");
        // Blank text gives null even for a plain text property.
        assertNull(helper.formatValidate("remark", " ", text, marks));
        assertEquals("free text", helper.formatValidate("remark", "free text", text, marks));
        // With no property and no marks, the text comes back unchanged.
        assertEquals("x", helper.formatValidate("remark", "x", null, Collections.<String, String>emptyMap()));
    }
}
