/*
 * Exercises StandardPositionQueryServiceImpl against an in-memory store reloaded from one JSON
 * resource before every test. The service answers with maps carrying a numeric code, an ErrMsg and
 * data. The data helper asserts code 200 and unwraps the payload, and
 * StandardPositionServiceImplTest reuses it. The queries covered look standard positions up by id,
 * version id, number, job, org and date, and also validate position-and-org pairs.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.hr.hbp.common.util.HRDateTimeUtils;

class StandardPositionQueryServiceImplTest {

    private final StandardPositionQueryServiceImpl service = new StandardPositionQueryServiceImpl();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/stposition.json");
    }

    /**
     * The cast is unchecked, so a wrong expected type fails only where the caller uses the value.
     * When the code is not 200, the assertion message is the ErrMsg, which shows why the service
     * refused.
     */
    @SuppressWarnings("unchecked")
    static <T> T data(Map<String, Object> result) {
        assertEquals(200, result.get("code"), String.valueOf(result.get("ErrMsg")));
        return (T) result.get("data");
    }

    /**
     * Values are sorted in natural order so assertions do not depend on the row order the service
     * returns; a null or mixed-type value would make the sort throw.
     */
    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).sorted().collect(Collectors.toList());
    }

    /**
     * Each element must be a DynamicObject, or the cast throws ClassCastException.
     */
    private static List<Long> ids(List<?> levels) {
        return levels.stream().map(level -> ((DynamicObject) level).getLong("id")).collect(Collectors.toList());
    }

    @Test
    void queryStandardPositionWithOrgs() {
        List<Map<String, Object>> rows = data(service.queryStandardPosition(Arrays.asList(200L, 300L)));
        assertEquals(Arrays.asList(200L, 300L), values(rows, "id"));
        // entryentity comes back as a map from org id to a flag, and referenced fields come back
        // as dotted keys such as positiontype.number.
        Map<String, Object> clerk = rows.stream().filter(row -> row.get("id").equals(200L)).findFirst().get();
        assertEquals(Collections.singletonMap(100L, true), clerk.get("entryentity"));
        assertEquals("PT", clerk.get("positiontype.number"));
        // An empty id list is refused with code 201.
        assertEquals(201, service.queryStandardPosition(Collections.emptyList()).get("code"));
    }

    @Test
    void queryStandardPositionDynamicObject() {
        DynamicObject[] objects = data(service.queryStandardPositionDynamicObject(Collections.singletonList(2001L)));
        // Id 2001 resolves to the "Clerk old" row.
        assertEquals("Clerk old", objects[0].getString("name"));
    }

    @Test
    void queryStandardPositionChangeGivesVersionBefore() {
        // Position 200 reports 2001 as its version before; id 2001 still gets an entry, but its
        // before value is null.
        Map<Long, Map<String, DynamicObject>> changes = data(service.queryStandardPositionChange(Arrays.asList(200L, 2001L)));
        assertEquals(2001L, changes.get(200L).get("before").getLong("id"));
        assertEquals(null, changes.get(2001L).get("before"));
    }

    @Test
    void queryStandardPositionAtDateWithLevelRange() {
        // On 2022-06-01, position 200 gives the "Clerk old" version with job level scheme 20 and a
        // job level range of DynamicObjects 21 and 22.
        List<Map<String, Object>> rows = data(service.queryStandardPosition(Collections.singletonList(200L), date("2022-06-01")));
        assertEquals("Clerk old", rows.get(0).get("name"));
        assertEquals(20L, rows.get(0).get("joblevelscm.id"));
        assertEquals(Arrays.asList(21L, 22L), ids((List<?>) rows.get(0).get("joblevelrange")));
        // Before any version is in force (2021-01-01), the call returns code 201.
        assertEquals(201, service.queryStandardPosition(Collections.singletonList(200L), date("2021-01-01")).get("code"));
    }

    @Test
    void queryStandardPositionByVersionId() {
        // Version ids 2002 and 3001 give the Clerk and Driver rows.
        List<Map<String, Object>> rows = data(service.queryStandardPositionById(Arrays.asList(2002L, 3001L)));
        assertEquals(Arrays.asList("Clerk", "Driver"), values(rows, "name"));
    }

    @Test
    void queryStdPositionByNumberWithFirstBsed() {
        // Lookup by number with a null second argument returns the version ids 2002 and 3001;
        // firstbsed is checked on the first row as returned.
        List<Map<String, Object>> rows = data(service.queryStdPositionByNumber(Arrays.asList("SP200", "SP300"), null));
        assertEquals(Arrays.asList(2002L, 3001L), values(rows, "id"));
        assertEquals(date("2022-01-01"), rows.get(0).get("firstbsed"));
    }

    @Test
    void queryAllUnDarkStandardPositionByJobIds() {
        // Job 500 is linked to both standard positions 200 and 300.
        List<Map<String, Object>> rows = data(service.queryAllUnDarkStandardPositionByJobIds(Collections.singletonList(500L)));
        assertEquals(Arrays.asList(200L, 300L), values(rows, "id"));
    }

    @Test
    void queryStandardPositionHisByVidSetsJobVersion() {
        Map<String, Object> data = data(service.queryStandardPositionHisByVid(Arrays.asList(2001L, 9L)));
        // Id 9 matches nothing, so it is listed under notexistIds instead of failing the call, and
        // job.id on the history row is expected to be 5001.
        assertEquals(Collections.singletonList(9L), data.get("notexistIds"));
        assertEquals(5001L, ((List<DynamicObject>) data.get("hisdata")).get(0).getLong("job.id"));
    }

    @Test
    void queryStandardPositionByOrgThroughParent() {
        List<Map<String, Object>> rows = data(service.queryStandardPositionByOrg(Arrays.asList(101L, 102L)));
        // Asking for orgs 101 and 102 gives both positions, each reporting adminorg 101.
        assertEquals(Arrays.asList(200L, 300L), values(rows, "id"));
        assertEquals(Arrays.asList(101L, 101L), values(rows, "adminorg"));
    }

    @Test
    void queryStandardPositionContainsVersionsByOrg() {
        List<Map<String, Object>> rows = data(service.queryStandardPositionContainsVersionsByOrg(Collections.singletonList(100L)));
        // Org 100 gives a single position row whose versions list holds versions 2001 and 2002.
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(2001L, 2002L), values((List<Map<String, Object>>) rows.get(0).get("versions"), "id"));
    }

    @Test
    void valideStandardPositionAndOrg() {
        Map<String, Long> applies = new HashMap<>();
        applies.put("stposition", 200L);
        applies.put("adminorg", 101L);
        Map<String, Long> notApplies = new HashMap<>();
        notApplies.put("stposition", 300L);
        notApplies.put("adminorg", 100L);
        List<Map<String, Object>> rows = data(service.valideStandardPositionAndOrg(Arrays.asList(applies, notApplies)));
        // Results follow input order: position 200 applies to org 101 ("1"), while 300 does not
        // apply to org 100 ("0").
        assertEquals(Arrays.asList("1", "0"), rows.stream().map(row -> row.get("valide")).collect(Collectors.toList()));
    }

    @Test
    void validStandardPositionAndOrgAndDateByOrgNumbers() {
        // Org ids are null, so orgs are given by number, each paired with the position id at the
        // same index.
        Map<String, Object> data = data(service.validStandardPositionAndOrgAndDate(null, new Long[]{200L, 200L},
                new String[]{"ORG101", "ORG102"}, null, date("2022-06-01")));
        // toMap throws on a duplicate key, so this also checks that each org number appears once
        // in checkResult.
        Map<Object, Object> valid = ((List<Map<String, Object>>) data.get("checkResult")).stream()
                .collect(Collectors.toMap(row -> row.get("orgNumber"), row -> row.get("valide")));
        assertEquals("0", valid.get("ORG101"));
        assertEquals("1", valid.get("ORG102"));
        // Passing org ids with a date two days ahead of now gives code 500.
        assertEquals(500, service.validStandardPositionAndOrgAndDate(new Long[]{101L}, new Long[]{200L}, null, null,
                HRDateTimeUtils.addDay(new Date(), 2)).get("code"));
    }

    @Test
    void queryHisByOrgNumbers() {
        Map<String, Object> in = new HashMap<>();
        // The request is a map with orgNumbers and a date string in yyyy-MM-dd form; the answer is
        // keyed by org number, with ids as strings.
        in.put("orgNumbers", Collections.singletonList("ORG101"));
        in.put("date", "2024-01-01");
        Map<String, List<Map<String, Object>>> data = data(service.queryHisByOrg(in));
        assertEquals(Arrays.asList("200", "300"), values(data.get("ORG101"), "id"));
        // A request map with neither key gives code 500.
        assertEquals(500, service.queryHisByOrg(new HashMap<>()).get("code"));
    }

    @Test
    void getStdPosIdsByUseorgIdList() {
        // This method returns the id list directly, with no result map: use org 2 gives only 200,
        // use org 1 gives 200 and 300.
        assertEquals(Collections.singletonList(200L), service.getStdPosIdsByUseorgIdList(Collections.singletonList(2L)));
        assertEquals(Arrays.asList(200L, 300L), service.getStdPosIdsByUseorgIdList(Collections.singletonList(1L)));
    }

    @Test
    void queryJobLevelGradeRangeAndScmByStdPositionVersion() {
        Map<Long, Map<String, Object>> data = data(service.queryJobLevelGradeRangeAndScmByStdPositionVersion(
                Arrays.asList(200L, 300L), date("2024-01-01")));
        // Results are keyed by position id; 200 has job level data with id 20, while 300 has a
        // null entry under jobLevelData.
        assertEquals(20L, ((Map<String, Object>) data.get(200L).get("jobLevelData")).get("id"));
        assertEquals(null, data.get(300L).get("jobLevelData"));
    }
}
