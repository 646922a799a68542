/*
 * Exercises StandardPositionServiceImpl's dark-position operations, namely adding (by standard
 * position or by job), validating, disabling and enabling, against the stposition resource
 * reloaded before each test. Requests are built as key/value maps with item and results are
 * unwrapped with the data helper of StandardPositionQueryServiceImplTest. Effects are checked by
 * loading rows flagged as current versions.
 */
package kd.hr.hbpm.mservice;

import static kd.hr.hbpm.mservice.StandardPositionQueryServiceImplTest.data;
import static kd.hr.hbpm.mservice.openapi.controller.position.PositionControllerTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StandardPositionServiceImplTest {

    private final StandardPositionServiceImpl service = new StandardPositionServiceImpl();

    @BeforeEach
    void load() {
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/stposition.json");
    }

    /**
     * Arguments alternate key and value, and keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    static Map<String, Object> item(Object... keyValues) {
        Map<String, Object> item = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            item.put((String) keyValues[i], keyValues[i + 1]);
        }
        return item;
    }

    /**
     * Both filters apply together, so only rows of the entity flagged iscurrentversion "1" that
     * match the filter are loaded.
     */
    static DynamicObject[] current(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                new QFilter[]{filter, new QFilter("iscurrentversion", "=", "1")});
    }

    @Test
    void queryJobLevelAndJobGradeByStdPositionIds() {
        Map<Long, Map<String, Object>> data = data(service.queryJobLevelAndJobGradeByStdPositionIds(Collections.singletonList(200L)));
        // joblevelscm is a plain id, while highjoblevel comes back as a nested map with its own
        // number.
        assertEquals(20L, data.get(200L).get("joblevelscm"));
        assertEquals("L2", ((Map<String, Object>) data.get(200L).get("highjoblevel")).get("number"));
    }

    @Test
    void addDarkPositionReusesExistingOne() {
        List<Map<String, Object>> rows = data(service.addDarkPosition(Arrays.asList(
                item("adminorg", 101L, "stposition", 300L), item("adminorg", 101L, "stposition", 200L))));
        // For org 101, position 300 reuses the existing dark position 600, while position 200 gets
        // a new one with number SP200_ORG101 and createmode "3". Afterwards org 101 has two
        // current positions.
        assertEquals(600L, rows.get(0).get("darkposid"));
        DynamicObject created = new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObject(rows.get(1).get("darkposid"));
        assertEquals("SP200_ORG101", created.getString("number"));
        assertEquals("3", created.getString("createmode"));
        assertEquals(2, current("hbpm_positionhr", new QFilter("adminorg", "=", 101L)).length);
    }

    @Test
    void validateAddDarkPositionChecksOrgRange() {
        assertEquals(200, service.validateAddDarkPosition(Collections.singletonList(item("adminorg", 101L, "stposition", 200L))).get("code"));
        // Org 102 is outside the range of position 200, so validation returns 201 with the reason
        // in ErrMsg.
        Map<String, Object> refused = service.validateAddDarkPosition(Collections.singletonList(item("adminorg", 102L, "stposition", 200L)));
        assertEquals(201, refused.get("code"));
        assertTrue(refused.get("ErrMsg").toString().contains("does not apply to admin org 102"));
        // Validation saves nothing, so org 101 still has its single current position.
        assertEquals(1, current("hbpm_positionhr", new QFilter("adminorg", "=", 101L)).length);
    }

    @Test
    void addDarkPositionByJobMakesOneDarkStandardPosition() {
        List<Map<String, Object>> rows = data(service.addDarkPositionByJob(Arrays.asList(
                item("adminorg", 100L, "job", 510L), item("adminorg", 101L, "job", 510L))));
        // Two requests for job 510 share one standard position created with createmode "3", and
        // the second row reports its id; each org gets its own dark position on it.
        DynamicObject[] stdPos = current("hbpm_stposition", new QFilter("job", "=", 510L));
        assertEquals(1, stdPos.length);
        assertEquals("3", stdPos[0].getString("createmode"));
        assertEquals(stdPos[0].getLong("id"), rows.get(1).get("stposition"));
        assertEquals(2, current("hbpm_positionhr", new QFilter("stposition", "=", stdPos[0].getLong("id"))).length);
    }

    @Test
    void validateAddDarkPositionByJobRefusesUnknownJob() {
        // A job id with no row gives 201 and names the missing job in ErrMsg.
        Map<String, Object> refused = service.validateAddDarkPositionByJob(Collections.singletonList(item("adminorg", 100L, "job", 999L)));
        assertEquals(201, refused.get("code"));
        assertTrue(refused.get("ErrMsg").toString().contains("job 999 does not exist"));
    }

    @Test
    void disableDarkPosition() {
        data(service.disableDarkPosition(Collections.singletonList(item("darkposid", 600L, "bsed", date("2024-01-01")))));
        // The disable from 2024-01-01 shows in the version in force on 2024-06-01, with the name
        // kept, while the row flagged current still reads enable "1".
        DynamicObject version = WorkRoleServiceImplTest.versionAt("hbpm_positionhr", 600L, date("2024-06-01"));
        assertEquals(Arrays.asList("Driver", "0"), Arrays.asList(version.getString("name"), version.getString("enable")));
        assertEquals("1", current("hbpm_positionhr", new QFilter("id", "=", 600L))[0].getString("enable"));
        // Id 200 is used as a standard position elsewhere in this class, and disabling it as a
        // dark position gives 201.
        assertEquals(201, service.disableDarkPosition(Collections.singletonList(item("darkposid", 200L))).get("code"));
    }

    @Test
    void enableDarkPosition() {
        data(service.enableDarkPosition(Collections.singletonList(item("darkposid", 700L))));
        // After enabling, the current version of 700 reads enable "1".
        assertEquals("1", current("hbpm_positionhr", new QFilter("id", "=", 700L))[0].getString("enable"));
    }
}
