/*
 * Exercises WorkRoleServiceImpl on work roles, reporting relations and duty roles, with the
 * workrole resource reloaded before each test. Results are maps with success, message, data and
 * errorCode, and the data helper asserts success before unwrapping. Changes are made effective on
 * a given bsed and then read at OLD, NEW and late on the last day of 2023. This checks that dated
 * and back-dated changes split versions without spilling into neighbouring ones.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

class WorkRoleServiceImplTest {

    private final WorkRoleServiceImpl service = new WorkRoleServiceImpl();

    private static final Date OLD = date("2023-06-01");

    /**
     * OLD falls before and NEW after the 2024-01-01 effective date that several tests use for
     * changes.
     */
    private static final Date NEW = date("2024-06-01");

    /**
     * 36,000,000 ms is ten hours, so this is 10:00 on 2023-12-31; a version ending that day must
     * still cover times within the day.
     */
    private static final Date LAST_DAY_AT_TEN = new Date(date("2023-12-31").getTime() + 36_000_000L);

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/workrole.json");
    }

    /**
     * Builds one unsaved object and returns it in an immutable single-element list, the shape the
     * service's list parameters take.
     */
    private static List<DynamicObject> dyn(String entity, Object... keyValues) {
        DynamicObject dyn = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            dyn.set((String) keyValues[i], keyValues[i + 1]);
        }
        return Collections.singletonList(dyn);
    }

    /**
     * The assertion message is the service's message, so a refused call shows its reason.
     */
    @SuppressWarnings("unchecked")
    private static <T> T data(Map<String, Object> result) {
        assertEquals(true, result.get("success"), String.valueOf(result.get("message")));
        return (T) result.get("data");
    }

    /**
     * Reads a single field of the work role version in force at the given date, and fails the test
     * if the query is not successful.
     */
    private Object role(Date date, long id, String field) {
        Map<String, Object> role = data(service.queryWorkRole(date, id));
        return role.get(field);
    }

    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Loads the one row that PositionQueryRepository.versionAt selects for the boid at the date;
     * this class's tests and StandardPositionServiceImplTest both use it.
     */
    static DynamicObject versionAt(String entity, long boid, Date date) {
        return new HRBaseServiceHelper(entity).loadDynamicObject(
            PositionQueryRepository.versionAt("boid", Collections.singletonList(boid), date));
    }

    @Test
    void addAndQueryWorkRoles() {
        List<Long> ids = data(service.addWorkRoles(dyn("hbpm_workroleshr", "number", "WR-D", "name", "New", "bsed", OLD)));
        // A role added with bsed OLD is found at NEW and comes back enabled without enable being
        // set.
        assertEquals("New", role(NEW, ids.get(0), "name"));
        assertEquals("1", role(NEW, ids.get(0), "enable"));
        assertEquals("Lead", role(NEW, 12L, "name"));
        assertEquals("201", service.addWorkRoles(Collections.emptyList()).get("errorCode"));
        // An empty list gives "201"; an unknown role id gives "203".
        assertEquals("203", service.queryWorkRole(NEW, 99L).get("errorCode"));
    }

    @Test
    void changeWorkRoleStatusAndProps() {
        // Disabling role 13 from 2024-01-01 leaves it enabled at OLD and disabled at NEW.
        data(service.changeWorkRolesStatus("0", dyn("hbpm_workroleshr", "id", 13L, "bsed", date("2024-01-01"))));
        assertEquals("0", role(NEW, 13L, "enable"));
        assertEquals("1", role(OLD, 13L, "enable"));
        // Status "9" is refused with "202".
        assertEquals("202", service.changeWorkRolesStatus("9", dyn("hbpm_workroleshr", "id", 13L)).get("errorCode"));

        data(service.changeWorkRolesProp("1", dyn("hbpm_workroleshr", "id", 12L, "name", "Chief", "bsed", date("2024-01-01"))));
        assertEquals("Chief", role(NEW, 12L, "name"));
        assertEquals("Lead", role(OLD, 12L, "name"));
        // Back-dating a disable to OLD, after the rename from 2024-01-01, changes only the earlier
        // version: OLD reads Lead and "0", while NEW still reads Chief and "1".
        data(service.changeWorkRolesStatus("0", dyn("hbpm_workroleshr", "id", 12L, "bsed", OLD)));
        assertEquals(Arrays.asList("Lead", "0"), Arrays.asList(role(OLD, 12L, "name"), role(OLD, 12L, "enable")));
        assertEquals(Arrays.asList("Chief", "1"), Arrays.asList(role(NEW, 12L, "name"), role(NEW, 12L, "enable")));
        // The disabled earlier version still covers 10:00 on 2023-12-31, so version ends count as
        // whole days.
        assertEquals("0", role(LAST_DAY_AT_TEN, 12L, "enable"));
        // Mode "2" with no bsed renames role 11 as seen at OLD.
        data(service.changeWorkRolesProp("2", dyn("hbpm_workroleshr", "id", 11L, "name", "Boss")));
        assertEquals("Boss", role(OLD, 11L, "name"));
        assertEquals("203", service.changeWorkRolesProp("1", dyn("hbpm_workroleshr", "id", 99L)).get("errorCode"));
    }

    @Test
    void deleteWorkRoles() {
        // The deleted ids are returned; the role can no longer be queried, and deleting it again
        // gives "203".
        assertEquals(Arrays.asList(13L), data(service.deleteWorkRoles(Collections.singletonList(13L))));
        assertEquals("203", service.queryWorkRole(NEW, 13L).get("errorCode"));
        assertEquals("203", service.deleteWorkRoles(Collections.singletonList(13L)).get("errorCode"));
    }

    @Test
    void addChangeAndQueryReportRelations() {
        // Relation 13→11 of type 1020 is added from OLD. At NEW, filtering by type 1020 gives
        // parent 11, while a null type gives both of role 13's relations.
        data(service.addReportRelations(dyn("hbpm_reportingrelation", "role", 13L, "parent", 11L, "reportingtype", 1020L, "bsed", OLD)));
        List<Map<String, Object>> rows = data(service.queryEnabledReportRelations(NEW, 13L, 1020L));
        assertEquals(Arrays.asList(11L), values(rows, "parent"));
        rows = data(service.queryEnabledReportRelations(NEW, 13L, null));
        assertEquals(2, rows.size());

        // Disabling relation 21 from 2024-01-01 hides it at NEW but keeps it at OLD and at 10:00
        // on the last day before.
        data(service.changeReportRelationsStatus("0", dyn("hbpm_reportingrelation", "id", 21L, "bsed", date("2024-01-01"))));
        assertEquals(0, ((List<?>) data(service.queryEnabledReportRelations(NEW, 12L, 1010L))).size());
        assertEquals(1, ((List<?>) data(service.queryEnabledReportRelations(OLD, 12L, 1010L))).size());
        assertEquals(1, ((List<?>) data(service.queryEnabledReportRelations(LAST_DAY_AT_TEN, 12L, 1010L))).size());

        // Re-pointing relation 22 to parent 11 from 2024-01-01 leaves 11 as the only parent of 13
        // at NEW. A later back-dated disable at OLD keeps parent 12 in the old version and does
        // not undo the NEW parent.
        data(service.changeReportRelationsProp("1", dyn("hbpm_reportingrelation", "id", 22L, "parent", 11L, "bsed", date("2024-01-01"))));
        rows = data(service.queryAllParentRelations(NEW, 13L, 1010L));
        assertEquals(Arrays.asList(11L), values(rows, "parent"));
        data(service.changeReportRelationsStatus("0", dyn("hbpm_reportingrelation", "id", 22L, "bsed", OLD)));
        assertEquals(12L, versionAt("hbpm_reportingrelation", 22L, OLD).getLong("parent"));
        assertEquals(Arrays.asList(11L), values(data(service.queryAllParentRelations(NEW, 13L, 1010L)), "parent"));
    }

    @Test
    void queryAllParentAndChildRelations() {
        // A date given as a string is accepted. The parent chain of 13 lists 12 before 11, and the
        // children of 11 include 13 through 12.
        assertEquals(Arrays.asList(12L, 11L), values(data(service.queryAllParentRelations("2024-06-01", 13L, 1010L)), "parent"));
        assertEquals(Arrays.asList(12L, 13L), values(data(service.queryAllChildRelations(NEW, 11L, 1010L)), "role"));
        data(service.deleteReportRelations(Collections.singletonList(22L)));
        // Deleting relation 22 drops 13 from the children of 11.
        assertEquals(Arrays.asList(12L), values(data(service.queryAllChildRelations(NEW, 11L, 1010L)), "role"));
        assertEquals("201", service.deleteReportRelations(Collections.emptyList()).get("errorCode"));
    }

    @Test
    void checkRelationCycle() {
        // 13→11 is accepted under type 1010, while 11→13 closes a loop and gives "204", with data
        // [11].
        data(service.checkRelationCycle(dyn("hbpm_reportingrelation", "role", 13L, "parent", 11L), 1010L));
        Map<String, Object> cycle = service.checkRelationCycle(dyn("hbpm_reportingrelation", "role", 11L, "parent", 13L), 1010L);
        assertEquals("204", cycle.get("errorCode"));
        assertEquals(Arrays.asList(11L), cycle.get("data"));
        // A relation given by id 21 instead of role is checked the same way; under type 1020 the
        // same pair is accepted, so loops are checked per reporting type.
        assertEquals("204", service.checkRelationCycle(dyn("hbpm_reportingrelation", "id", 21L, "parent", 13L), 1010L).get("errorCode"));
        data(service.checkRelationCycle(dyn("hbpm_reportingrelation", "role", 11L, "parent", 13L), 1020L));
    }

    @Test
    void addChangeAndDeleteDutyRoles() {
        HRBaseServiceHelper duty = new HRBaseServiceHelper("hbpm_dutyroles");
        // The returned id loads the new duty role directly.
        List<Long> ids = data(service.addDutyRoles(dyn("hbpm_dutyroles", "number", "DR-2", "adminorg", 102L, "position", 42L)));
        assertEquals("DR-2", duty.loadDynamicObject(ids.get(0)).getString("number"));

        // Clearing mainpeoincharge from 2024-01-01 shows on row 31, while a later name change
        // dated OLD keeps "1" in the version in force at OLD.
        data(service.changeDutyRoles("1", dyn("hbpm_dutyroles", "id", 31L, "mainpeoincharge", "0", "bsed", date("2024-01-01"))));
        assertEquals("0", duty.loadDynamicObject(31L).getString("mainpeoincharge"));
        data(service.changeDutyRoles("1", dyn("hbpm_dutyroles", "id", 31L, "name", "Duty 2", "bsed", OLD)));
        assertEquals("1", versionAt("hbpm_dutyroles", 31L, OLD).getString("mainpeoincharge"));
        // Mode "3" is refused with "202".
        assertEquals("202", service.changeDutyRoles("3", dyn("hbpm_dutyroles", "id", 31L)).get("errorCode"));

        data(service.deleteDutyRoles(Collections.singletonList(31L)));
        // Deletion removes every row whose boid is 31, so no version is left.
        assertEquals(0, duty.count(new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("boid", "=", 31L)}));
    }
}
