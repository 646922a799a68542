/*
 * Exercises ProjectRoleServiceImpl against an in-memory store that is reset and reloaded from one
 * JSON resource before every test, so each test starts from the same rows whatever earlier tests
 * saved. Each test calls the service directly, then reads stored entities back through
 * HRBaseServiceHelper to check its effects, mostly on versioned project-role rows and change-event
 * rows. Most service methods answer with a map holding keys such as success, data and errorCode.
 * The tests check both the stored results and the error codes returned for empty or wrong-typed
 * input.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

class ProjectRoleServiceImplTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets its
     * own service object.
     */
    private final ProjectRoleServiceImpl service = new ProjectRoleServiceImpl();

    @BeforeEach
    void load() {
        // The reset must come before the load; otherwise rows saved by a previous test would
        // remain beside the reloaded ones.
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/projectrole.json");
    }

    /**
     * Filters are passed together as one array, and rows are sorted by bsed ascending, so index 0
     * is the earliest matching version and later indexes follow in date order.
     */
    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters, "bsed asc");
    }

    /**
     * An empty filter array loads every event row, with no sort order requested.
     */
    private static DynamicObject[] events() {
        return new HRBaseServiceHelper("hbpm_projrolechangeevent").loadDynamicObjectArray(new QFilter[0]);
    }

    /**
     * Picks the version of a role (matched by boid) whose bsed is exactly the given day; if no
     * version starts that day, indexing the empty array throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject versionFrom(long boid, String bsed) {
        return rows("hbpm_projectroles", new QFilter("boid", "=", boid), new QFilter("bsed", "=", date(bsed)))[0];
    }

    /**
     * Builds an empty, unsaved object of the entity type; tests fill in fields and pass it to the
     * service.
     */
    private static DynamicObject newDy(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    @Test
    void queryProjectRoleByProjectTeam() {
        // The data entry is a DynamicObject array, not a list, so it is cast before streaming ids.
        Map<String, Object> result = service.queryProjectRoleByProjectTeam(Collections.singletonList(1L), new Date());
        List<Long> ids = Arrays.stream((DynamicObject[]) result.get("data")).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(102L, 112L), ids);
        // For team 1 the current date gives versions 102 and 112, while 2023-06-01 gives 101 and
        // 111, so the query returns the versions in force at the given date.
        DynamicObject[] early = (DynamicObject[]) service.queryProjectRoleByProjectTeam(Collections.singletonList(1L),
                date("2023-06-01")).get("data");
        assertEquals(Arrays.asList(101L, 111L), Arrays.stream(early).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        // An empty team list is refused with errorCode "201" instead of returning empty data.
        assertEquals("201", service.queryProjectRoleByProjectTeam(Collections.emptyList(), new Date()).get("errorCode"));
    }

    @Test
    void addProjectRoleSavesAndRecordsEvent() {
        DynamicObject role = newDy("hbpm_projectroles");
        role.set("number", "PR4");
        role.set("name", "QA");
        role.set("projteam", 2L);
        role.set("bsed", date("2025-01-01"));
        assertEquals(true, service.addProjectRole(Collections.singletonList(role)).get("success"));
        DynamicObject[] saved = rows("hbpm_projectroles", new QFilter("number", "=", "PR4"));
        // One add leaves two stored rows under number PR4; the rows helper sorts them by bsed.
        assertEquals(2, saved.length);
        DynamicObject event = events()[0];
        // The event points at the role's boid rather than a version id, and beforevid is 0 because
        // the role had no earlier version.
        assertEquals(saved[0].getLong("boid"), event.getLong("projectrole"));
        assertEquals(2010L, event.getLong("changescene"));
        assertEquals(0L, event.getLong("beforevid"));

        // A project-team object passed where a project role is expected is refused with "202".
        Map<String, Object> wrongType = service.addProjectRole(Collections.singletonList(newDy("hbpm_projteam")));
        assertEquals("202", wrongType.get("errorCode"));
    }

    @Test
    void changeProjectRoleStatusDisablesFromDate() {
        // Disabling role 120 from 2025-01-01 splits its history: the earlier version's bsled
        // becomes 2024-12-31, the day before, and a new version with enable "0" starts on
        // 2025-01-01.
        Map<String, Object> result = service.changeProjectRoleStatus("0", Collections.singletonList(120L), date("2025-01-01"));
        assertEquals(true, result.get("success"));
        DynamicObject[] versions = rows("hbpm_projectroles", new QFilter("boid", "=", 120L),
                new QFilter("iscurrentversion", "=", "0"));
        assertEquals(date("2024-12-31"), versions[0].getDate("bsled"));
        assertEquals("0", versions[1].getString("enable"));
        assertEquals(date("2025-01-01"), versions[1].getDate("bsed"));
        DynamicObject event = events()[0];
        // The event links the version that was split (121) to the newly created version.
        assertEquals(121L, event.getLong("beforevid"));
        assertEquals(versions[1].getLong("id"), event.getLong("aftervid"));
        assertEquals(1030L, event.getLong("changetype"));

        // Asking for status "1" on role 120 at the current date is refused with "202".
        assertEquals("202", service.changeProjectRoleStatus("1", Collections.singletonList(120L), new Date()).get("errorCode"));
        assertEquals(true, service.changeProjectRoleStatus("0", Collections.singletonList(110L), date("2023-06-01")).get("success"));
        // A back-dated disable on role 110 still carries isdutypers true into the version starting
        // that day, so fields the status change does not touch are kept.
        assertEquals(true, versionFrom(110L, "2023-06-01").getBoolean("isdutypers"));
    }

    @Test
    void changeProjectRoleOrgFollowsTeamParentOrg() {
        // These team objects are never saved; the service only reads their id, parentorg and, when
        // set, bsed.
        DynamicObject team1 = newDy("hbpm_projteam");
        team1.set("id", 1L);
        team1.set("parentorg", 10L);
        DynamicObject team2 = newDy("hbpm_projteam");
        team2.set("id", 2L);
        team2.set("parentorg", 11L);
        team2.set("bsed", date("2025-01-01"));
        assertEquals(true, service.changeProjectRoleOrg(Arrays.asList(team1, team2)).get("success"));
        DynamicObject role = rows("hbpm_projectroles", new QFilter("id", "=", 120L))[0];
        // Role 120 takes the new parent org 11 of team 2 from that team's bsed; role 100 ends with
        // three version rows.
        assertEquals(11L, role.getLong("adminorg"));
        assertEquals(date("2025-01-01"), role.getDate("bsed"));
        assertEquals(3, rows("hbpm_projectroles", new QFilter("boid", "=", 100L)).length);
        // Both teams together yield a single change event.
        assertEquals(1, events().length);
        team1.set("parentorg", 11L);
        // Back-dating team 1's move to 2023-06-01 gives role 110 a version from that day with
        // adminorg 11, and isdutypers is carried over.
        team1.set("bsed", date("2023-06-01"));
        assertEquals(true, service.changeProjectRoleOrg(Collections.singletonList(team1)).get("success"));
        DynamicObject backDated = versionFrom(110L, "2023-06-01");
        assertEquals(Arrays.asList(11L, true), Arrays.asList(backDated.getLong("adminorg"), backDated.getBoolean("isdutypers")));
    }

    @Test
    void getInfoByIdAndTimeGivesVersionInForce() {
        // Each request map holds projectRoleId and checkTime. Role 120 has no version in force on
        // 2022-06-01, so that request adds no entry and only one result comes back.
        Map<String, Object> early = new HashMap<>();
        early.put("projectRoleId", 110L);
        early.put("checkTime", date("2023-06-01"));
        Map<String, Object> none = new HashMap<>();
        none.put("projectRoleId", 120L);
        none.put("checkTime", date("2022-06-01"));
        List<Map<String, Object>> result = service.getInfoByIdAndTime(Arrays.asList(early, none));
        assertEquals(1, result.size());
        // The start and end dates are the bounds of the version of role 110 in force on
        // 2023-06-01.
        assertEquals(date("2023-01-01"), result.get(0).get("startDate"));
        assertEquals(date("2023-12-31"), result.get(0).get("endDate"));
    }

    @Test
    void getCountByProjectIdCountsRolesAndMainHeads() {
        // There is one result map per requested team. Ids and counts come back as strings, so team
        // 1 is matched by the text "1".
        List<Map<String, String>> result = service.getCountByProjectId(Arrays.asList(1L, 2L), date("2024-06-01"));
        Map<String, String> team1 = result.stream().filter(m -> "1".equals(m.get("projectGroupId"))).findFirst().get();
        assertEquals("2", team1.get("roleCount"));
        assertEquals("Lead", team1.get("mainHeadRole"));
        assertEquals(2, result.size());
    }

    @Test
    void changeParentRoleMovesSuperiorRelationAndSendsMessage() {
        // Each param map maps a project to its new parent; the same map is changed and reused
        // below.
        Map<String, Long> param = new HashMap<>();
        param.put("projectId", 1L);
        param.put("newParentId", 12L);
        // newParentId 12 is refused for project 1, so the call returns false.
        assertFalse(service.changeParentRole(Collections.singletonList(param)));

        param.put("newParentId", 11L);
        Map<String, Long> unknownOrg = Map.of("projectId", 2L, "newParentId", 12L);
        // One refused entry makes the whole batch fail: role 100 keeps superroles 51, so the valid
        // entry for project 1 is not applied either.
        assertFalse(service.changeParentRole(Arrays.asList(param, unknownOrg)));
        assertEquals(51L, rows("hbpm_projectroles", new QFilter("id", "=", 100L))[0].getLong("superroles"));

        // With both entries valid, newParentId 11 makes role 50 the superior of roles 100 and 120,
        // and their reporting relations 200 and 210 take parent 50 too.
        assertTrue(service.changeParentRole(Arrays.asList(param, Map.of("projectId", 2L, "newParentId", 11L))));
        assertEquals(50L, rows("hbpm_projectroles", new QFilter("id", "=", 100L))[0].getLong("superroles"));
        assertEquals(50L, rows("hbpm_reportingrelation", new QFilter("id", "=", 200L))[0].getLong("parent"));
        assertEquals(50L, rows("hbpm_projectroles", new QFilter("id", "=", 120L))[0].getLong("superroles"));
        assertEquals(50L, rows("hbpm_reportingrelation", new QFilter("id", "=", 210L))[0].getLong("parent"));
        DynamicObject[] msgs = new HRBaseServiceHelper("hbpm_projrolemsg").loadDynamicObjectArray(new QFilter[0]);
        // One message is written per moved role, and the first carries changetype 1020.
        assertEquals(2, msgs.length);
        assertEquals(100L, msgs[0].getLong("projectrole"));
        assertEquals(1020L, msgs[0].getLong("changetype"));
        assertEquals(102L, events()[0].getLong("beforevid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void getProRoleVersionInfoGivesVersionsOfMainDutyChange() {
        // Data is keyed by role boid, and each entry holds before and after version maps. Besides
        // role 100 itself, role 110 is reported for this call.
        HrApiResponse<Object> response = service.getProRoleVersionInfo(100L, 111L);
        Map<Long, Map<String, Map<String, Object>>> data = (Map<Long, Map<String, Map<String, Object>>>) response.getData();
        assertEquals(101L, data.get(100L).get("before").get("id"));
        assertEquals(102L, data.get(100L).get("after").get("id"));
        assertEquals(111L, data.get(110L).get("before").get("id"));
        assertEquals(112L, data.get(110L).get("after").get("id"));

        // An unknown role id with a null second argument gives code "500" on the HrApiResponse
        // instead of a map error code.
        assertEquals("500", service.getProRoleVersionInfo(999L, null).getCode());
    }
}
