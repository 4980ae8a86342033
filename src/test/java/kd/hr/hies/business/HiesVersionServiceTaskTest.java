package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrpi.servicehelper.HRHiesVersionService;

/**
 * B2 old/new version switch sync. The app hrpi (cloud HR) answers its version through the hrpi
 * stand-in; each test registers hrpi under its own app id so that its rows stay apart.
 */
class HiesVersionServiceTaskTest {

    private static final HRBaseServiceHelper REGISTRY = new HRBaseServiceHelper("hies_switchregistry");
    private static final HRBaseServiceHelper SER_REG = new HRBaseServiceHelper("hies_schemeswitchserreg");

    @AfterEach
    void clearSetting() {
        System.clearProperty(HRHiesVersionService.OLD_VERSION_SETTING);
    }

    /** An app with the number appNumber (in cloud HR) under the id appId, with its version service registration. */
    private static long app(String appId, String appNumber, boolean sucInvoked, boolean oldVersion) {
        AppMetadataCache.register(new AppInfo(appId, appNumber, new LocaleString(appNumber), "HR"));
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", appId);
        app.set("number", appNumber);
        app.set("name", appNumber);
        SaveServiceHelper.save(new DynamicObject[] {app});
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hies_schemeswitchserreg");
        reg.set("mserviceapp", appId);
        reg.set("mserviceclass", "IHRHiesVersionService");
        reg.set("sucinvokeflag", sucInvoked);
        reg.set("oldversionflag", oldVersion);
        SaveServiceHelper.save(new DynamicObject[] {reg});
        return reg.getLong("id");
    }

    private static long switchRow(String appId, String entity, String oriStatus) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hies_switchregistry");
        row.set("bizapp", appId);
        row.set("entity", entity);
        row.set("oldop", "importdata_old");
        row.set("newop", "importdata_new");
        row.set("enablestatus", "0");
        row.set("oristatus", oriStatus);
        row.set("apistatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    private static String status(long rowId) {
        DynamicObject row = REGISTRY.queryOriginalOne("apistatus,enablestatus", rowId);
        return row.getString("apistatus") + row.getString("enablestatus");
    }

    @Test
    void oldVersionAppsGetTheirSwitchesTurnedToOld() {
        long regId = app("app_v_old", "hrpi", false, false);
        long open = switchRow("app_v_old", "hrpi_person", "0");
        long original = switchRow("app_v_old", "hrpi_pernontsprop", "1");
        System.setProperty(HRHiesVersionService.OLD_VERSION_SETTING, "true");

        new HiesVersionServiceTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("11", status(open));
        assertEquals("00", status(original));
        DynamicObject reg = SER_REG.queryOriginalOne("sucinvokeflag,oldversionflag", regId);
        assertTrue(reg.getBoolean("sucinvokeflag"));
        assertTrue(reg.getBoolean("oldversionflag"));
    }

    @Test
    void newVersionAppOnlyOpensTheApi() {
        long regId = app("app_v_new", "hrpi", false, true);
        long open = switchRow("app_v_new", "hrpi_person", "0");

        HiesVersionServiceTask.deal();

        assertEquals("10", status(open));
        DynamicObject reg = SER_REG.queryOriginalOne("sucinvokeflag,oldversionflag", regId);
        assertTrue(reg.getBoolean("sucinvokeflag"));
        assertFalse(reg.getBoolean("oldversionflag"));
        // a handled row drops out of later runs
        System.setProperty(HRHiesVersionService.OLD_VERSION_SETTING, "true");
        HiesVersionServiceTask.deal();
        assertEquals("10", status(open));
    }

    @Test
    void storedOldVersionAnswerIsUsedWithoutAsking() {
        app("app_v_stored", "hrpi", true, true);
        long open = switchRow("app_v_stored", "hrpi_person", "0");
        // the service itself would now answer "new"
        HiesVersionServiceTask.deal();
        assertEquals("11", status(open));
    }

    @Test
    void appsWithoutAnAnswerKeepTheirSwitches() {
        // no registration of a version service
        long unregistered = switchRow("app_v_none", "hrpi_person", "0");
        // registered, but its application serves no version service (no stand-in for app "hrxx")
        long unreachableReg = app("app_v_gone", "hrxx", false, false);
        long unreachable = switchRow("app_v_gone", "hrpi_person", "0");

        HiesVersionServiceTask.deal();

        assertEquals("00", status(unregistered));
        assertEquals("00", status(unreachable));
        assertFalse(SER_REG.queryOriginalOne("sucinvokeflag", unreachableReg).getBoolean("sucinvokeflag"));
        assertEquals(0, REGISTRY.query("id", new QFilter[] {new QFilter("bizapp", "=", "app_v_none"),
            new QFilter("apistatus", "=", "1")}).length);
    }
}
