package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.FieldFeatures;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * The field page hies_tplfieldconf_new in its tab of the template bill hies_diaetplconf, on the test entity
 * hrpi_testperson (head: number, name, dept, gender, enable, birthday; entry workentry: company, startdate).
 * The test plays the template bill's own plug-ins (not in this project): it builds the bill's field rows and
 * opens the tab page with the project's utilities, as the bill does when an entity is chosen.
 */
class TemplateFieldPageTest {

    static final String ENTITY = "hrpi_testperson";

    AbstractFormView bill;
    AbstractFormView page;

    /** The designer metadata of the test entity: every field importable and exportable. */
    static void registerDesignMetadata() {
        EntityMetadata em = new EntityMetadata();
        em.setId(ENTITY);
        em.setKey(ENTITY);
        List<EntityItem<?>> items = new ArrayList<>();
        for (String key : new String[] {"number", "name", "dept", "gender", "enable", "birthday", "company", "startdate"}) {
            TextField f = new TextField();
            f.setKey(key);
            f.setFeatures(new FieldFeatures(true, true));
            items.add(f);
        }
        em.setItems(items);
        MetadataDao.register(em);
        FormMetadata fm = new FormMetadata();
        fm.setId(ENTITY);
        fm.setKey(ENTITY);
        fm.setEntityId(ENTITY);
        fm.setItems(new ArrayList<>());
        MetadataDao.register(fm);
    }

    @BeforeEach
    void openPage() {
        registerDesignMetadata();
        AbstractFormView home = FormView.open("hies_testparent", null);
        FormShowParameter billParam = new FormShowParameter();
        billParam.setFormId("hies_diaetplconf");
        home.showForm(billParam);
        bill = home.getChildView("hies_diaetplconf");
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", ENTITY);
        entity.set("number", ENTITY);
        entity.set("name", new LocaleString("测试人员"));
        bill.getModel().setValue("entity", entity);
        bill.getModel().setValue("queryentity", entity);
        bill.getModel().setValue("tmpltype", "IMPT");
        bill.getModel().setValue("importtype", "new");
        EntityFieldContext ctx = new EntityFieldContext(bill, ENTITY, "tpltreeentryentity", true, true, false, false, "");
        TemplateEntityFieldUtil.newInstance().addTreeEntryRow(ctx);
        TemplateFormCommonUtil.addTabPage(bill, new CustomTabPage("tab1", "测试人员"), ENTITY, ENTITY, true, false,
            true, true, false, false, "", null, OperationStatus.ADDNEW, false);
        page = bill.getChildView("hies_tplfieldconf_new");
    }

    static List<String> numbers(DynamicObjectCollection rows) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(row.getString("fieldnumber"));
        }
        return list;
    }

    @Test
    void opens() {
        System.out.println(numbers(bill.getModel().getEntryEntity("tpltreeentryentity")));
        System.out.println(numbers(page.getModel().getEntryEntity("treeentryentity")));
        System.out.println(page.getTreeView("treeviewap").getNodes());
        System.out.println(page.getTipNotifications() + " " + page.getErrorNotifications());
    }
}
