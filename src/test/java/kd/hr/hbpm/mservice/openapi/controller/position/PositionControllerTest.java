/*
 * Drives PositionController's save, update, disable and enable endpoints against an in-memory
 * store that is reset and reloaded from a JSON fixture before every test. The static helpers build
 * request models, load the current version of a position by its number from "hbpm_positionhr", and
 * read one item's errors from a batch result. The tests check two kinds of rejection: a
 * whole-batch rejection reported by error code, and per-item messages that come back in request
 * order. They also check the stored fields, the cross-references inside a batch and the version
 * rows that an update writes.
 */
package kd.hr.hbpm.mservice.openapi.controller.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbpm.mservice.openapi.model.position.HRCustomApiBaseResultModel;
import kd.hr.hbpm.mservice.openapi.model.position.HRCustomApiResultModel;
import kd.hr.hbpm.mservice.openapi.model.position.MultiLangModel;
import kd.hr.hbpm.mservice.openapi.model.position.PositionSaveParamModel;
import kd.hr.hbpm.mservice.openapi.model.position.PositionUpdateParamModel;
import kd.hr.hbpm.mservice.openapi.util.ModelToListMapUtil;

public class PositionControllerTest {

    /**
     * One controller serves every test; all data lives in MemoryStore, so each test sees only the
     * fixture and its own writes.
     */
    private final PositionController controller = new PositionController();

    @BeforeEach
    void load() {
        // Reset comes before the load, so rows written by an earlier test (P2, or new versions of
        // P0) cannot change the counts checked later.
        MemoryStore.reset();
        MemoryStore.loadResource("fixture/integration.json");
    }

    /**
     * Parses an ISO day to midnight in the JVM's default zone; for example, "2025-01-01" becomes
     * local midnight of that day, which is how the stored dates are compared.
     */
    public static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Matches on number and on the current-version flag "1"; the tests expect null when no such
     * row exists (P3, P9, P10).
     */
    public static DynamicObject current(String number) {
        return new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObject(new QFilter[]{
                new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", "1")});
    }

    private static MultiLangModel text(String zhCN) {
        MultiLangModel model = new MultiLangModel();
        model.setZh_CN(zhCN);
        model.setEn_US("en " + zhCN);
        return model;
    }

    /**
     * Builds the smallest model that can succeed: the organisation, position type and start date
     * the fixture is assumed to resolve, plus an optional parent number.
     */
    private static PositionSaveParamModel create(String number, String parent) {
        PositionSaveParamModel model = new PositionSaveParamModel();
        model.setNumber(number);
        model.setName(text("Name " + number));
        model.setAdminorg("AO1");
        model.setPositiontype("PT1");
        model.setBsed(date("2025-01-01"));
        model.setParent(parent);
        return model;
    }

    /**
     * The index follows request order. The assertion enforces that an item succeeds exactly when
     * it has no error list, and success maps to an empty list so tests can check isEmpty.
     */
    private static List<String> errors(CustomApiResult<HRCustomApiResultModel> result, int index) {
        HRCustomApiBaseResultModel item = result.getData().getResult().get(index);
        assertEquals(item.getErrors() == null, item.getBillStatus());
        return item.getBillStatus() ? Collections.emptyList() : item.getErrors();
    }

    @Test
    void createSavesParentAndChildOfOneBatchWithJobLevelRange() {
        PositionSaveParamModel child = create("P2", "P1");
        child.setJob("J1");
        child.setLowjobleveltext("L1");
        child.setHighjobleveltext("L2");
        child.setHighjobgradetext("G2");

        CustomApiResult<HRCustomApiResultModel> result = controller.savePosition(Arrays.asList(child, create("P1", null)));

        assertTrue(result.isStatus());
        assertEquals(2, result.getData().getSuccessCount());
        DynamicObject saved = current("P2");
        assertEquals(current("P1").getLong("id"), saved.getLong("parent.id"));
        assertEquals(result.getData().getResult().get(0).getId(), saved.getLong("id"));
        assertEquals("Name P2", saved.getString("name"));
        assertEquals(1L, saved.getLong("org.id"));
        assertEquals("L1", saved.getString("lowjoblevel.number"));
        assertEquals("L2", saved.getString("highjoblevel.number"));
        assertEquals("G2", saved.getString("lowjobgrade.number"));
        assertEquals(date("2025-01-01"), saved.getDate("establishmentdate"));
    }

    @Test
    void createAnswersPerItemAndRejectsBadBatches() {
        PositionSaveParamModel unknownParent = create("P3", "PX");
        PositionSaveParamModel levelOutOfJob = create("P4", null);
        levelOutOfJob.setJob("J1");
        levelOutOfJob.setHighjobleveltext("L3");
        PositionSaveParamModel unknownOrg = create("P5", null);
        unknownOrg.setAdminorg("AOX");
        // Eight items, and only P6 (index 4) may succeed. P9 names P4, which fails in this batch;
        // P11 names P3, which also fails, and P10 names P11, so the failure passes down that
        // chain. Indices 0, 1, 2, 3, 5, 6 and 7 fail, giving the 7 asserted below.
        CustomApiResult<HRCustomApiResultModel> result = controller.savePosition(
                Arrays.asList(unknownParent, levelOutOfJob, unknownOrg, create("P0", null), create("P6", null), create("P9", "P4"),
                        create("P10", "P11"), create("P11", "P3")));

        assertEquals(7, result.getData().getFailCount());
        assertEquals(Arrays.asList("“parent”的值“PX”查询结果不存在，请修改。"), errors(result, 0));
        assertEquals(Arrays.asList("“最低职级”无效，请修改。", "“最高职级”无效，请修改。"), errors(result, 1));
        assertEquals(Arrays.asList("“adminorg”的值“AOX”查询结果不存在，请修改。"), errors(result, 2));
        // P0 is assumed to exist in the fixture, so saving it again must fail with a message
        // naming it.
        assertTrue(errors(result, 3).get(0).contains("P0"));
        assertTrue(errors(result, 4).isEmpty());
        assertEquals(null, current("P3"));
        assertEquals(Arrays.asList("“parent”的值“P4”查询结果不存在，请修改。"), errors(result, 5));
        assertEquals(null, current("P9"));
        assertEquals(Arrays.asList("“parent”的值“P11”查询结果不存在，请修改。"), errors(result, 6));
        assertEquals(null, current("P10"));

        // Two items with one number make the whole batch fail with code 10003 instead of per-item
        // errors.
        CustomApiResult<HRCustomApiResultModel> duplicate = controller.savePosition(Arrays.asList(create("P7", null), create("P7", null)));
        assertEquals("10003", duplicate.getErrorCode());
        // The 501 copies all share one number, yet code 10002 is expected, so the batch-size check
        // must run before the duplicate check.
        List<PositionSaveParamModel> many = new ArrayList<>(Collections.nCopies(501, create("P8", null)));
        assertEquals("10002", controller.savePosition(many).getErrorCode());
    }

    /**
     * Fields typed as Object test that the map conversion keeps each runtime value as it is.
     */
    static class BroadFieldModel {
        private Object ext = "plain";
        private Object remark = 7;
    }

    @Test
    void modelFieldsOfABroadTypeKeepTheirValues() {
        Map<String, Object> map = new ModelToListMapUtil<>(Collections.singletonList(new BroadFieldModel()),
                BroadFieldModel.class).convert().get(0);
        // The Integer 7 must stay an Integer; a String "7" or a Long 7L would not equal the boxed
        // 7.
        assertEquals(7, map.get("remark"));
    }

    @Test
    void updateMakesNewVersionOfPositionFoundByNumber() {
        PositionUpdateParamModel change = new PositionUpdateParamModel();
        change.setNumber("P0");
        change.setName(text("Chief"));
        change.setBsed(date("2025-01-01"));
        // With level scheme LS1, levels L1 to L3 are accepted, whereas in the save test job J1
        // rejects L3.
        change.setJoblevelscm("LS1");
        change.setLowjobleveltext("L1");
        change.setHighjobleveltext("L3");
        PositionUpdateParamModel unknown = new PositionUpdateParamModel();
        unknown.setNumber("PX");
        unknown.setBsed(date("2025-01-01"));

        CustomApiResult<HRCustomApiResultModel> result = controller.updatePosition(Arrays.asList(change, unknown));

        assertTrue(errors(result, 0).isEmpty());
        assertEquals(Arrays.asList("数据不存在，请修改。"), errors(result, 1));
        DynamicObject saved = current("P0");
        // The current row keeps id 100 after the update, and unchanged fields such as the
        // organisation (1) are carried over.
        assertEquals(100L, saved.getLong("id"));
        assertEquals("Chief", saved.getString("name"));
        assertEquals("L3", saved.getString("highjoblevel.number"));
        assertEquals(1L, saved.getLong("adminorg.org.id"));
        // History rows share boid 100 with the flag "0", sorted by start date. The first is the
        // old version, ended on 2024-12-31, one day before the new start 2025-01-01. The second
        // stores the new data.
        DynamicObject[] versions = new HRBaseServiceHelper("hbpm_positionhr").loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", 100L), new QFilter("iscurrentversion", "=", "0")}, "bsed asc");
        assertEquals(2, versions.length);
        assertEquals(date("2024-12-31"), versions[0].getDate("bsled"));
        assertEquals("Chief", versions[1].getString("name"));
    }

    @Test
    void disableAndEnableById() {
        CustomApiResult<HRCustomApiResultModel> disabled = controller.disablePosition(new Long[]{100L, 999L});

        assertTrue(errors(disabled, 0).isEmpty());
        assertEquals(Arrays.asList("数据不存在，请修改。"), errors(disabled, 1));
        assertEquals("0", current("P0").getString("enable"));
        // An array of 501 nulls is rejected as a whole, and the status is false.
        assertFalse(controller.enablePosition(new Long[501]).isStatus());

        assertEquals(1, controller.enablePosition(new Long[]{100L}).getData().getSuccessCount());
        assertEquals("1", current("P0").getString("enable"));
    }
}
