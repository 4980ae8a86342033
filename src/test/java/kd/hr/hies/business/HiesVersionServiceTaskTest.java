/*
 * Tests HiesVersionServiceTask, which syncs each app's switch registry rows with that app's
 * version answer. Registrations record whether the app's version service was last called
 * successfully and whether it answered old. The hrpi app's answer follows the OLD_VERSION_SETTING
 * system property, which is cleared after each test along with the registrations. Switch rows are
 * not deleted between tests. Each status is apistatus followed by enablestatus.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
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
 * stand-in; the app hrxx (cloud HR) serves no version service.
 */
class HiesVersionServiceTaskTest {

    private static final HRBaseServiceHelper REGISTRY = new HRBaseServiceHelper("hies_switchregistry");
    private static final HRBaseServiceHelper SER_REG = new HRBaseServiceHelper("hies_schemeswitchserreg");

    @BeforeAll
    static void apps() {
        // For each of hrpi and hrxx, registers runtime app info and saves a bizapp row whose id is
        // the number plus _app.
        for (String number : new String[] {"hrpi", "hrxx"}) {
            AppMetadataCache.register(new AppInfo(number + "_app", number, new LocaleString(number), "HR"));
            DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            app.set("id", number + "_app");
            app.set("number", number);
            app.set("name", number);
            SaveServiceHelper.save(new DynamicObject[] {app});
        }
    }

    @AfterEach
    void clear() {
        // Clearing the property returns hrpi's answer to its default for the next test.
        System.clearProperty(HRHiesVersionService.OLD_VERSION_SETTING);
        SER_REG.deleteByFilter(new QFilter[] {new QFilter("mserviceapp", "in", Arrays.asList("hrpi_app", "hrxx_app"))});
    }

    /** The registration of the app's version service, with what is stored of its last answer. */
    private static long registration(String appId, boolean sucInvoked, boolean oldVersion) {
        // sucinvokeflag says a stored answer exists, and oldversionflag holds that answer.
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hies_schemeswitchserreg");
        reg.set("mserviceapp", appId);
        reg.set("mserviceclass", "IHRHiesVersionService");
        reg.set("sucinvokeflag", sucInvoked);
        reg.set("oldversionflag", oldVersion);
        SaveServiceHelper.save(new DynamicObject[] {reg});
        return reg.getLong("id");
    }

    /**
     * A new switch row starts with both apistatus and enablestatus at 0; oristatus is set by the
     * caller.
     */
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
        // For example "10" means apistatus 1 and enablestatus 0.
        return row.getString("apistatus") + row.getString("enablestatus");
    }

    @Test
    void oldVersionAppsGetTheirSwitchesTurnedToOld() {
        long regId = registration("hrpi_app", false, false);
        long open = switchRow("hrpi_app", "hrpi_person", "0");
        long original = switchRow("hrpi_app", "hrpi_pernontsprop", "1");
        System.setProperty(HRHiesVersionService.OLD_VERSION_SETTING, "true");

        // Runs the task through execute with an empty parameter map, while the other tests call
        // deal() directly.
        new HiesVersionServiceTask().execute(RequestContext.get(), new HashMap<>());

        // The row with oristatus 0 becomes "11", while the row with oristatus 1 stays "00".
        assertEquals("11", status(open));
        assertEquals("00", status(original));
        // The registration now records a successful call and the old answer.
        DynamicObject reg = SER_REG.queryOriginalOne("sucinvokeflag,oldversionflag", regId);
        assertTrue(reg.getBoolean("sucinvokeflag"));
        assertTrue(reg.getBoolean("oldversionflag"));
    }

    @Test
    void newVersionAppOnlyOpensTheApi() {
        // A stored old flag is ignored while sucinvokeflag is false, so the service is asked; with
        // the property unset it answers new.
        long regId = registration("hrpi_app", false, true);
        long open = switchRow("hrpi_app", "hrpi_person", "0");

        HiesVersionServiceTask.deal();

        // A new answer sets apistatus to 1 and leaves enablestatus at 0.
        assertEquals("10", status(open));
        DynamicObject reg = SER_REG.queryOriginalOne("sucinvokeflag,oldversionflag", regId);
        assertTrue(reg.getBoolean("sucinvokeflag"));
        // The stored old flag is overwritten with the new answer.
        assertFalse(reg.getBoolean("oldversionflag"));
        // a handled row drops out of later runs
        System.setProperty(HRHiesVersionService.OLD_VERSION_SETTING, "true");
        // Even with an old answer now available, the second run leaves the already handled row at
        // "10".
        HiesVersionServiceTask.deal();
        assertEquals("10", status(open));
    }

    @Test
    void storedOldVersionAnswerIsUsedWithoutAsking() {
        // sucinvokeflag true with oldversionflag true makes the stored old answer apply without
        // calling the service, so the row becomes "11" although the property is unset.
        registration("hrpi_app", true, true);
        long open = switchRow("hrpi_app", "hrpi_person", "0");
        // the service itself would now answer "new"
        HiesVersionServiceTask.deal();
        assertEquals("11", status(open));
    }

    @Test
    void appsWithoutAnAnswerKeepTheirSwitches() {
        // no registration of a version service
        long unregistered = switchRow("hrzz_app", "hrpi_person", "0");
        // registered, but its application serves no version service (no stand-in for app "hrxx")
        long unreachableReg = registration("hrxx_app", false, false);
        // hrxx_app is registered, but its app answers no version call.
        long unreachable = switchRow("hrxx_app", "hrpi_person", "0");

        HiesVersionServiceTask.deal();

        // Without an answer both rows stay "00", the hrxx registration is not marked invoked, and
        // no hrzz_app row has its API opened.
        assertEquals("00", status(unregistered));
        assertEquals("00", status(unreachable));
        assertFalse(SER_REG.queryOriginalOne("sucinvokeflag", unreachableReg).getBoolean("sucinvokeflag"));
        assertEquals(0, REGISTRY.query("id", new QFilter[] {new QFilter("bizapp", "=", "hrzz_app"),
            new QFilter("apistatus", "=", "1")}).length);
    }
}
