/*
 * Exercises DarkPostionServiceImpl against an in-memory store that is reloaded from a fixture
 * before every test. The leader tests switch positions on or off as leaders from an effective date
 * and check that a new position version and a matching duty role version appear. The upgrade tests
 * move a dark position's first version back to a hire date, together with its work role and duty
 * role. The helpers read results back through HRBaseServiceHelper, so the assertions see what the
 * service actually stored.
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class DarkPostionServiceImplTest {

    private final DarkPostionServiceImpl service = new DarkPostionServiceImpl();

    /**
     * A shared effective date, earlier than today, used for changes that split existing history.
     */
    private static final Date EFF = date("2024-01-01");

    @BeforeEach
    void load() {
        // The reset comes before the load so that writes from an earlier test never leak into the
        // next.
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/darkposition.json");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> data(Map<String, Object> result) {
        assertEquals(200, result.get("code"), String.valueOf(result.get("ErrMsg")));
        return (Map<String, List<Long>>) result.get("data");
    }

    /** "bsed:field" of each live version of boid, earliest first. */
    private static List<String> versions(String entity, long boid, String field) {
        // iscurrentversion "0" keeps only version rows, not the current row, and datastatus other
        // than "-2" drops removed versions. Sorting by bsed ascending puts the oldest first.
        DynamicObject[] rows = new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{
            new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "!=", "-2")}, "bsed asc");
        return Arrays.stream(rows).map(row -> HRDateTimeUtils.formatDate(row.getDate("bsed")) + ":" + row.getString(field))
            .collect(Collectors.toList());
    }

    /**
     * The current row of the duty role for one position in one admin org.
     */
    private static DynamicObject dutyRole(long position, long org) {
        return new HRBaseServiceHelper("hbpm_dutyroles").loadDynamicObject(new QFilter[]{new QFilter("position", "=", position),
            new QFilter("adminorg", "=", org), new QFilter("iscurrentversion", "=", "1")});
    }

    @Test
    void cancelLeader() {
        // Passing true cancels leadership: 41 is a leader and succeeds, while 42 is not and is
        // reported failed.
        Map<String, List<Long>> result = data(service.handlePositionIsLeader(Map.of(41L, EFF, 42L, EFF), true));
        assertEquals(Arrays.asList(41L), result.get("success"));
        assertEquals(Arrays.asList(42L), result.get("failed"));
        // The old version keeps isleader "1", and a new one from EFF carries "2".
        assertEquals(Arrays.asList("2022-01-01:1", "2024-01-01:2"), versions("hbpm_positionhr", 41L, "isleader"));
        // Cancelling also disables duty role 61 from the same day, as a new version.
        assertEquals(Arrays.asList("2022-01-01:1", "2024-01-01:0"), versions("hbpm_dutyroles", 61L, "enable"));

        Date future = HRDateTimeUtils.addDay(new Date(), 2L);
        // A date two days ahead yields code 201, and so does an empty map.
        assertEquals(201, service.handlePositionIsLeader(Map.of(41L, future), true).get("code"));
        assertEquals(201, service.handlePositionIsLeader(Collections.emptyMap(), false).get("code"));
    }

    @Test
    void makeLeader() {
        // 99 lands in failed while 42 succeeds.
        Map<String, List<Long>> result = data(service.handlePositionIsLeader(Map.of(42L, EFF, 99L, EFF), false));
        assertEquals(Arrays.asList(42L), result.get("success"));
        assertEquals(Arrays.asList(99L), result.get("failed"));
        assertEquals(Arrays.asList("2022-01-01:2", "2024-01-01:1"), versions("hbpm_positionhr", 42L, "isleader"));
        assertEquals("1", dutyRole(42L, 101L).getString("mainpeoincharge"));
        // 43 already has a later version with another name. Inserting a change between them splits
        // the first version, and the later version keeps its own name.
        data(service.handlePositionIsLeader(Map.of(43L, date("2025-06-01")), false));
        assertEquals(Arrays.asList("2024-01-01:Dark Tester", "2025-06-01:Dark Tester", "2026-01-01:Dark Senior Tester"),
            versions("hbpm_positionhr", 43L, "name"));
    }

    @Test
    void leaderOfManagingOrgV2() {
        // V2 takes the managing org, so the duty role checked is the one under org 102, not 101.
        assertEquals(Arrays.asList(42L), data(service.handlePositionIsLeaderV2(Map.of(42L, EFF), false, 102L)).get("success"));
        assertEquals("1", dutyRole(42L, 102L).getString("enable"));
        assertEquals(Arrays.asList(41L), data(service.handlePositionIsLeaderV2(Map.of(41L, EFF), true, 101L)).get("success"));
        assertEquals("0", dutyRole(41L, 101L).getString("enable"));
        data(service.handlePositionIsLeaderV2(Map.of(43L, date("2025-06-01")), false, 102L));
        assertEquals("2025-06-01:Dark Tester", versions("hbpm_positionhr", 43L, "name").get(1));
        // singletonMap is used because Map.of rejects null values; a null date gives 201.
        assertEquals(201, service.handlePositionIsLeaderV2(Collections.singletonMap(41L, null), true, 101L).get("code"));
    }

    @Test
    void upgradeFromEmployedData() {
        Date hired = date("2021-03-01");
        // 42 is given a date after its existing start.
        List<Map<String, Object>> params = Arrays.asList(Map.of("darkposid", 41L, "bsed", hired),
            Map.of("darkposid", 42L, "bsed", date("2023-01-01")));
        assertEquals(200, service.darkPosFromEmployedDataUpgrade(params).get("code"));

        assertEquals(Arrays.asList("2021-03-01:Dark A"), versions("hbpm_positionhr", 41L, "name"));
        assertEquals(hired, new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObject(41L).getDate("bsed"));
        DynamicObject[] all = new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObjectArray(
            new QFilter[]{new QFilter("boid", "=", 41L)});
        // Every row of 41, the current row and the versions alike, gets the hire date as
        // firstbsed.
        assertEquals(Collections.singleton(hired), Arrays.stream(all).map(row -> row.getDate("firstbsed")).collect(Collectors.toSet()));
        // A date after the existing start leaves 42's first version and its firstbsed unchanged.
        assertEquals(Arrays.asList("2022-01-01:2022-01-01"), versions("hbpm_positionhr", 42L, "firstbsed"));
        // The upgrade carries the earlier start to work role 51 and duty role 61.
        assertEquals(Arrays.asList("2021-03-01:2021-03-01"), versions("hbpm_workroleshr", 51L, "firstbsed"));
        assertEquals(Arrays.asList("2021-03-01:1"), versions("hbpm_dutyroles", 61L, "enable"));
        // an open-ended first version (no bsled) moves the current row back as well
        assertEquals(200, service.darkPosFromEmployedDataUpgrade(List.of(Map.of("darkposid", 44L, "bsed", hired))).get("code"));
        assertEquals(hired, new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObject(44L).getDate("bsed"));
    }
}
