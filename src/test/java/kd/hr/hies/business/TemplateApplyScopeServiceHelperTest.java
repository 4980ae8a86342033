/*
 * Tests TemplateApplyScopeServiceHelper, which builds a QFilter over hies_diaetplconf selecting
 * the templates a user may use, and finds sub-orgs from the long numbers of haos_adminorgstruct.
 * Setup resets the database, then builds an org tree, two roles and one template per kind of
 * scope: given to all, to a user, to a role, to an org and to an org-role pair. The templates are
 * collected in PENDING and saved in one call. In these tests allocationpolicy "0" templates reach
 * every user, while "1" templates reach a user only through one of their scope lists.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The templates a user may use, by the template's apply scope. */
class TemplateApplyScopeServiceHelperTest {

    private static final long ME = 500L;

    /**
     * Collects templates while their scope rows are still being added, so each one is saved once
     * with all its entries.
     */
    private static final List<DynamicObject> PENDING = new ArrayList<>();

    @BeforeAll
    static void data() {
        // Starting from an empty store means numbers sees only the templates saved here.
        DB.reset();
        // org 10 has the sub-orgs 100 and 101 (disabled); 200 stands apart
        org(10L, "10", "1");
        // Long numbers are paths joined by "!", so 100 and 101 sit under 10; 101 has enable "0"
        // and is disabled.
        org(100L, "10!100", "1");
        org(101L, "10!101", "0");
        org(200L, "200", "1");
        // 30's number is a plain prefix of 300's, which has the sub-org 3000
        org(30L, "30", "1");
        // 300 is not under 30 even though "30" is a prefix of "300"; only 3000 is under 300.
        org(300L, "300", "1");
        org(3000L, "300!3000", "1");
        role("r1");
        role("r9");
        tpl("g_normal", "0", "normal");
        tpl("g_full", "0", "full");
        // Each scope row is added to the template's own list before the single save at the end.
        tpl("u_me", "1", "normal").getDynamicObjectCollection("userlist").addNew().set("user", ME);
        tpl("u_other", "1", "normal").getDynamicObjectCollection("userlist").addNew().set("user", ME + 1);
        tpl("r_mine", "1", "normal").getDynamicObjectCollection("rolelist").addNew().set("role", "r1");
        tpl("r_other", "1", "normal").getDynamicObjectCollection("rolelist").addNew().set("role", "r9");
        // The same org appears with and without sub-orgs, so the flag decides whether a user in
        // org 100 gets the template.
        orgScope(tpl("o_mine", "1", "normal"), 100L, false);
        orgScope(tpl("o_parent_sub", "1", "normal"), 10L, true);
        orgScope(tpl("o_parent", "1", "normal"), 10L, false);
        orgRoleScope(tpl("or_mine", "1", "normal"), "r1", 10L, true);
        orgRoleScope(tpl("or_otherrole", "1", "normal"), "r9", 10L, true);
        orgRoleScope(tpl("or_otherorg", "1", "normal"), "r1", 200L, true);
        SaveServiceHelper.save(PENDING.toArray(new DynamicObject[0]));
    }

    private static void org(long id, String longNumber, String enable) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", "org" + id);
        org.set("enable", enable);
        // One current, active structure row per org carries the long number that the sub-org
        // lookup reads.
        DynamicObject struct = BusinessDataServiceHelper.newDynamicObject("haos_adminorgstruct");
        struct.set("adminorg", id);
        struct.set("structlongnumber", longNumber);
        struct.set("iscurrentversion", true);
        struct.set("datastatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {org, struct});
    }

    private static void role(String id) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_role");
        role.set("id", id);
        role.set("number", id);
        SaveServiceHelper.save(new DynamicObject[] {role});
    }

    private static DynamicObject tpl(String number, String allocationPolicy, String source) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", number);
        tpl.set("allocationpolicy", allocationPolicy);
        tpl.set("source", source);
        PENDING.add(tpl);
        return tpl;
    }

    private static void orgScope(DynamicObject tpl, long orgId, boolean withSubOrgs) {
        DynamicObject row = tpl.getDynamicObjectCollection("orglist").addNew();
        row.set("org", orgId);
        row.set("isincludesuborg", withSubOrgs);
    }

    private static void orgRoleScope(DynamicObject tpl, String roleId, long orgId, boolean withSubOrgs) {
        DynamicObject row = tpl.getDynamicObjectCollection("orgrolelist").addNew();
        row.set("orgrole", roleId);
        // The org id goes into orgrolenumber, paired in the same row with the role.
        row.set("orgrolenumber", orgId);
        row.set("isincludesuborgrole", withSubOrgs);
    }

    /** The numbers of the templates the filter lets through. */
    private static Set<String> numbers(QFilter filter) {
        Set<String> numbers = new HashSet<>();
        // Queries only the number, applying the filter under test.
        for (DynamicObject tpl : new HRBaseServiceHelper("hies_diaetplconf").query("number", new QFilter[] {filter})) {
            numbers.add(tpl.getString("number"));
        }
        return numbers;
    }

    private static Set<String> set(String... numbers) {
        return new HashSet<>(Arrays.asList(numbers));
    }

    @Test
    void currentUserGetsTemplatesGivenToAllToHimToHisRoleAndToHisOrg() {
        // User 500 in org 100 with role r1 gets o_mine (exact org), o_parent_sub (100 is under 10)
        // and or_mine (r1 at 10 with sub-orgs), but not o_parent (10 without sub-orgs),
        // or_otherrole (role r9) or or_otherorg (org 200).
        RequestContext.get().setCurrUserId(ME);
        RequestContext.get().setOrgId(100L);
        PermissionServiceHelper.setRolesByUser(ME, Collections.singleton("r1"));
        assertEquals(set("g_normal", "g_full", "u_me", "r_mine", "o_mine", "o_parent_sub", "or_mine"),
                numbers(TemplateApplyScopeServiceHelper.getCurrentUserTemplate()));
    }

    @Test
    void fullTemplatesCanBeLeftOutOfTheGlobalOnes() throws Exception {
        // The last argument false leaves g_full out; with role r9 in org 200, r_other is added,
        // but or_otherrole is not, because its org 10 does not contain 200, and or_otherorg is
        // not, because its role r1 is not held.
        assertEquals(set("g_normal"),
                numbers(TemplateApplyScopeServiceHelper.getTemplateQFilter(999L, new HashSet<String>(), 200L, false)));
        // the org of the org-role scope must hold for the same entry's role
        assertEquals(set("g_normal", "r_other"),
                numbers(TemplateApplyScopeServiceHelper.getTemplateQFilter(999L, set("r9"), 200L, false)));
    }

    @Test
    void subOrgsAreFoundByTheStructureLongNumber() {
        // TRUE leaves the disabled 101 out and FALSE keeps it; the result includes the given org
        // itself, an unknown org yields an empty set, and with 30 and 300 both given the result
        // holds each of them and 3000 once.
        assertEquals(new HashSet<>(Arrays.asList(10L, 100L)),
                TemplateApplyScopeServiceHelper.getSubAdminOrgList(Collections.singleton(10L), Boolean.TRUE));
        assertEquals(new HashSet<>(Arrays.asList(10L, 100L, 101L)),
                TemplateApplyScopeServiceHelper.getSubAdminOrgList(Collections.singleton(10L), Boolean.FALSE));
        assertEquals(new HashSet<Long>(),
                TemplateApplyScopeServiceHelper.getSubAdminOrgList(Collections.singleton(999L), Boolean.TRUE));
        assertEquals(new HashSet<>(Arrays.asList(30L, 300L, 3000L)),
                TemplateApplyScopeServiceHelper.getSubAdminOrgList(new HashSet<>(Arrays.asList(30L, 300L)), Boolean.TRUE));
    }
}
