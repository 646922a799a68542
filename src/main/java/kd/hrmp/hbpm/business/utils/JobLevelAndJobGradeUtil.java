/*
 * Builds, for each job or standard position, a map holding its level scheme, its grade scheme and
 * the four ends of its level and grade ranges, and wraps the result in the common success result.
 * It first gathers every level id and every grade id referenced across the input and loads each
 * set with a single query. It then looks up each object's ids in those two maps, so a call runs
 * two queries however many objects are passed.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职位/标准岗位的职级职等查询
 */
public class JobLevelAndJobGradeUtil {

    private static final String[] LEVEL_FIELDS = {"lowjoblevel", "highjoblevel"};

    private static final String[] GRADE_FIELDS = {"lowjobgrade", "highjobgrade"};

    /**
     * 职位或标准岗位的职级职等方案与范围。
     *
     * @param dyns 职位或标准岗位，读取 id、joblevelscm、jobgradescm、lowjoblevel、highjoblevel、lowjobgrade、highjobgrade
     *             （基础资料可为 id 或对象）
     * @return data：key 职位 id，value {joblevelscm, jobgradescm, lowjoblevel, highjoblevel, lowjobgrade, highjobgrade}，
     * 职级/职等为 {id, number, name, joblevelseq/jobgradeseq}，未设置时为 null
     */
    public static Map<String, Object> queryStdPostionOrPositionLevelAndGrade(DynamicObject[] dyns) {
        Map<Long, DynamicObject> levels = load("hbjm_joblevelhr", "id,number,name,joblevelseq", dyns, LEVEL_FIELDS);
        Map<Long, DynamicObject> grades = load("hbjm_jobgradehr", "id,number,name,jobgradeseq", dyns, GRADE_FIELDS);
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>(dyns.length);
        for (DynamicObject dyn : dyns) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("joblevelscm", dyn.getLong("joblevelscm"));
            info.put("jobgradescm", dyn.getLong("jobgradescm"));
            for (String field : LEVEL_FIELDS) {
                // An unset level has id 0, which load filtered out, so the lookup returns null and
                // dynamicObjectToMap turns that range end into null.
                info.put(field, PositionUtils.dynamicObjectToMap(levels.get(dyn.getLong(field))));
            }
            for (String field : GRADE_FIELDS) {
                info.put(field, PositionUtils.dynamicObjectToMap(grades.get(dyn.getLong(field))));
            }
            // Entries are keyed by id in input order; a repeated id keeps its first position but
            // takes the later info.
            data.put(dyn.getLong("id"), info);
        }
        return buildSuccessResult(200, "", data);
    }

    public static Map<String, Object> buildSuccessResult(int code, String errMsg, Object data) {
        return PositionUtils.buildSuccessResult(code, errMsg, data);
    }

    private static Map<Long, DynamicObject> load(String entity, String select, DynamicObject[] dyns, String[] fields) {
        // Ids of 0 (unset fields) are dropped, and the set removes ids shared by several objects
        // before the query.
        Set<Long> ids = Arrays.stream(dyns)
                .flatMap(dyn -> Stream.of(fields).map(dyn::getLong))
                .filter(id -> id != 0L)
                .collect(Collectors.toSet());
        DynamicObject[] rows = new HRBaseServiceHelper(entity)
                .queryOriginalArray(select, new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(rows).collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
    }
}
