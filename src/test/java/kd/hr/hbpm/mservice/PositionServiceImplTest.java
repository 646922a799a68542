/*
 * Covers the query methods of PositionServiceImpl on the position fixture: current and historical
 * positions, the leader positions of orgs, job level and grade data, child positions and version
 * ranges. Historical queries take a day and return version ids alongside business ids. Unknown ids
 * are listed in notexistIds, and empty input or no match gives 201. Results are read as raw maps
 * or DynamicObject lists through the generic data helper.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;

@SuppressWarnings("unchecked")
class PositionServiceImplTest {

    private final PositionServiceImpl service = new PositionServiceImpl();

    /**
     * A past day on which the fixture has older versions, such as the name Head.
     */
    private static final Date DAY = date("2021-06-01");

    @BeforeEach
    void load() {
        MemoryStore.reset();
        // Reloaded per test so that every test sees the same fixture.
        MemoryStore.loadResource("fixture/position.json");
    }

    /**
     * Fails with ErrMsg unless code is 200, then casts data to whatever type the caller's variable
     * asks for.
     */
    private static <T> T data(Map<String, Object> result) {
        assertEquals(200, result.get("code"), String.valueOf(result.get("ErrMsg")));
        return (T) result.get("data");
    }

    /**
     * Sorts the extracted values so the assertions do not depend on result order. The values must
     * be mutually comparable and not null.
     */
    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).sorted().collect(Collectors.toList());
    }

    @Test
    void queryPositionWithReportRelationsAndById() {
        List<Map<String, Object>> rows = data(service.queryPosition(Arrays.asList(1000L, 2000L)));
        Map<String, Object> clerk = rows.stream().filter(row -> row.get("id").equals(2000L)).findFirst().get();
        assertEquals("Clerk", clerk.get("name"));
        // Each position carries its reporting relations as id, reportingtype and parent.
        assertEquals(Collections.singletonList(Map.of("id", 40L, "reportingtype", 1010L, "parent", 10L)),
                clerk.get("reportRelation"));
        assertEquals(201, service.queryPosition(Collections.emptyList()).get("code"));

        List<Map<String, Object>> byId = data(service.queryPositionById(Collections.singletonList(2001L)));
        // Version id 2001 maps back to its business id 2000.
        assertEquals(Arrays.asList(2000L), values(byId, "boid"));
    }

    @Test
    void queryJobLevelAndJobGradeByPositionIds() {
        Map<Long, Map<String, Map<String, Object>>> levels =
                data(service.queryJobLevelAndJobGradeByPositionIds(Collections.singletonList(1000L)));
        // Keyed by position, then by a field name such as lowjoblevel, each giving the referenced
        // object's data.
        assertEquals("L1", levels.get(1000L).get("lowjoblevel").get("number"));
        assertEquals("G2", levels.get(1000L).get("highjobgrade").get("number"));
    }

    @Test
    void queryOrgLeaderPositionNowAndAtDate() {
        assertEquals(Arrays.asList(1000L), values(data(service.queryOrgLeaderPosition(Arrays.asList(100L))), "id"));
        List<Map<String, Object>> his = data(service.queryOrgLeaderPositionHis(Arrays.asList(100L), DAY));
        assertEquals(Arrays.asList("Head"), values(his, "name"));
        // A day two days ahead has no versions and gives 201.
        assertEquals(201, service.queryOrgLeaderPositionHis(Arrays.asList(100L),
                HRDateTimeUtils.addDay(new Date(), 2L)).get("code"));
    }

    @Test
    void queryPositionHisWithVersionIds() {
        Map<String, Object> result = data(service.queryPositionHis(Arrays.asList(1000L, 2000L, 9L), DAY));
        // Unknown id 9 is listed apart, while the known ids are resolved.
        assertEquals(Arrays.asList(9L), result.get("notexistIds"));
        List<Map<String, Object>> his = (List<Map<String, Object>>) result.get("hisdata");
        Map<String, Object> clerk = his.stream().filter(row -> row.get("boid").equals(2000L)).findFirst().get();
        // The Vid keys give the version ids of referenced data in force on the day, for example
        // parent 1000 at version 1001 and the org at 101.
        assertEquals(1001L, clerk.get("parentVid"));
        assertEquals(101L, clerk.get("adminorgVid"));
        Map<String, Object> relation = ((List<Map<String, Object>>) clerk.get("reportRelation")).get(0);
        // The reporting relation's parent is given as work role version 11.
        assertEquals(11L, relation.get("parentVid"));
        Map<String, Object> manager = his.stream().filter(row -> row.get("boid").equals(1000L)).findFirst().get();
        assertEquals(301L, manager.get("jobVid"));
        assertEquals("SEQ", manager.get("job.jobseqVnumber"));
    }

    @Test
    void queryPositionByOrgIdsSkipsDarkPositions() {
        // Both methods leave out dark positions, and the history variant returns version ids 1001
        // and 2001 for the day.
        assertEquals(Arrays.asList(1000L, 2000L), values(data(service.queryPositionByOrgIds(Arrays.asList(100L))), "id"));
        List<Map<String, Object>> his = data(service.queryPositionHisByOrgIds(Arrays.asList(100L), DAY));
        assertEquals(Arrays.asList(1001L, 2001L), values(his, "id"));
    }

    @Test
    void queryPositionHisByNumber() {
        List<Map<String, Object>> rows = data(service.queryPositionHisByNumber(Arrays.asList("P001"), DAY));
        assertEquals(1001L, rows.get(0).get("id"));
        // firstbsed is the earliest start of the position, not the start of the version found.
        assertEquals(date("2020-01-01"), rows.get(0).get("firstbsed"));
    }

    @Test
    void queryPositionHisVersionInSpan() {
        Map<Long, List<Map<String, Object>>> versions = data(service.queryPositionHisVersion(
                Arrays.asList(1000L), date("2022-06-01"), date("2023-06-01")));
        // Both versions overlapping the span are returned, while a span ending before it starts
        // gives 201.
        assertEquals(Arrays.asList(1001L, 1002L), values(versions.get(1000L), "id"));
        assertEquals(201, service.queryPositionHisVersion(Arrays.asList(1000L), DAY, date("2020-06-01")).get("code"));
    }

    @Test
    void queryPositionHisByVidSetsParentAndOrgVersions() {
        Map<String, Object> result = data(service.queryPositionHisByVid(Arrays.asList(2001L, 3001L, 5L)));
        // Unknown version 5 is listed apart.
        assertEquals(Arrays.asList(5L), result.get("notexistIds"));
        DynamicObject clerk = ((List<DynamicObject>) result.get("hisdata")).get(0);
        // Version 2001's parent and org are set to the parent and org versions in force at its
        // start.
        assertEquals(1001L, clerk.getLong("parent.id"));
        assertEquals(101L, clerk.getLong("adminorg.id"));
        // a parent version starting on the version's own bsed covers it
        assertEquals(2001L, ((List<DynamicObject>) result.get("hisdata")).get(1).getLong("parent.id"));
    }

    @Test
    void queryPositionHisVersionInfo() {
        List<Map<String, Object>> rows = data(service.queryPositionHisVersionInfo(Arrays.asList(1000L, 2000L, 9L), DAY));
        // The test expects rows in input order: 1000 with its old name, 2000 with parent 1000 and
        // parent work role 10, and 9 with flag false.
        assertEquals("Head", rows.get(0).get("name"));
        assertEquals(1000L, rows.get(1).get("parent"));
        assertEquals(10L, rows.get(1).get("parentWorkRoleId"));
        assertEquals(false, rows.get(2).get("flag"));
    }

    @Test
    void queryChildPositionAndWorkRole() {
        Map<Long, List<Map<String, Object>>> children =
                data(service.queryChildPositionAndWorkRole(Arrays.asList(1000L), DAY, null));
        // The keys are spelled positonBoId and positonFId, as the service returns them.
        assertEquals(Map.of("positonBoId", 2000L, "positonFId", 2001L, "workroleBoId", 20L, "workroleFId", 21L),
                children.get(1000L).get(0));
        // the child role 20 has no position yet on 2020-06-01
        children = data(service.queryChildPositionAndWorkRole(Arrays.asList(1000L), date("2020-06-01"), null));
        assertEquals(Collections.emptyList(), children.get(1000L));
    }

    @Test
    void queryAllChildPositionHisWithAndWithoutDarkPositions() {
        // The flag decides whether dark positions are included, so P003 appears only with true.
        Map<Long, List<Map<String, Object>>> children =
                data(service.queryAllChildPositionHis(Arrays.asList(1000L), DAY, false));
        assertEquals(Arrays.asList("P002"), values(children.get(1000L), "number"));
        children = data(service.queryAllChildPositionHis(Arrays.asList(1000L), DAY, true));
        assertEquals(Arrays.asList("P002", "P003"), values(children.get(1000L), "number"));
    }

    /**
     * The numbers of the DynamicObjects in a range's ranges list, in their given order.
     */
    private static List<String> numbers(Object range) {
        List<DynamicObject> items = (List<DynamicObject>) ((Map<String, Object>) range).get("ranges");
        return items.stream().map(item -> item.getString("number")).collect(Collectors.toList());
    }

    @Test
    void queryJobLevelGradeRangeAndScmByVersion() {
        Map<Long, Map<String, Object>> ranges = data(service.queryJobLevelGradeRangeAndScmByPositionVersion(
                Arrays.asList(1000L, 4000L, 9L), null));
        // Id 9 has no version on the day and gets this info message instead of ranges.
        assertEquals("生效日期当天没有版本信息。", ranges.get(9L).get("info"));
        assertEquals(Arrays.asList("L1", "L2"), numbers(ranges.get(1000L).get("jobLevelData")));
        // 4000's only version is unsubmitted: its current row (lowest level L2) is used
        assertEquals(Arrays.asList("L2"), numbers(ranges.get(4000L).get("jobLevelData")));
        // The entity-named variant is expected to return exactly the same result for positions,
        // compared by toString.
        Map<Long, Map<String, Object>> same = data(service.queryJobLevelGradeRangeAndScm("hbpm_positionhr",
                Arrays.asList(1000L, 4000L, 9L), null));
        assertEquals(ranges.toString(), same.toString());
    }
}
