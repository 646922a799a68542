/*
 * Works out which job levels and job grades may be chosen for a row. initData must be called first
 * with a batch of job and job scheme ids. It loads those jobs and schemes into instance caches and
 * preloads, for each level and grade scheme they reference, all items sorted by sequence.
 * getLevelAndGradeRange then picks a scheme for levels and one for grades, narrows each to the
 * job's low–high sequence range when the job sets one, and loads any scheme not yet cached on
 * demand. This lets one instance serve a whole batch.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 岗位职级职等范围辅助类：按职位（及其职级/职等范围）、职级/职等方案或职位体系方案给出可选的职级与职等
 */
public class PositionJobRangeServiceHelper {

    private static final String LEVEL_SCM = "joblevelscm";

    private static final String GRADE_SCM = "jobgradescm";

    /**
     * Jobs loaded by initData, keyed by id; these full objects take the place of the possibly
     * partial objects passed to getLevelAndGradeRange.
     */
    private final Map<Long, DynamicObject> jobMap = new HashMap<>();

    private final Map<Long, DynamicObject> jobScmMap = new HashMap<>();

    /**
     * Maps a level scheme id to its levels in ascending joblevelseq order; a scheme with no levels
     * maps to an empty list, so containsKey still marks it as loaded.
     */
    private final Map<Long, List<DynamicObject>> levelsByScm = new HashMap<>();

    private final Map<Long, List<DynamicObject>> gradesByScm = new HashMap<>();

    /**
     * 批量加载职位、职位体系方案及其职级、职等（职位族不带职级职等范围，不需加载）
     *
     * @param jobScmIds    职位体系方案IDs
     * @param jobIds       职位IDs
     * @param jobFamilyIds 职位族IDs
     */
    public void initData(Set<Long> jobScmIds, Set<Long> jobIds, Set<Long> jobFamilyIds) {
        List<DynamicObject> owners = new ArrayList<>();
        if (!CollectionUtils.isEmpty(jobIds)) {
            DynamicObject[] jobs = new HRBaseServiceHelper("hbjm_jobhr")
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", jobIds)});
            Arrays.stream(jobs).forEach(job -> jobMap.put(job.getLong("id"), job));
            owners.addAll(Arrays.asList(jobs));
        }
        if (!CollectionUtils.isEmpty(jobScmIds)) {
            DynamicObject[] jobScms = new HRBaseServiceHelper("hbjm_jobscmhr")
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", jobScmIds)});
            Arrays.stream(jobScms).forEach(jobScm -> jobScmMap.put(jobScm.getLong("id"), jobScm));
            owners.addAll(Arrays.asList(jobScms));
        }
        // Scheme ids come from both jobs and job schemes and are deduplicated, so each scheme's
        // items load once.
        loadScmItems("hbjm_joblevelhr", LEVEL_SCM, "joblevelseq", scmIds(owners, LEVEL_SCM), levelsByScm);
        loadScmItems("hbjm_jobgradehr", GRADE_SCM, "jobgradeseq", scmIds(owners, GRADE_SCM), gradesByScm);
    }

    /**
     * 有任一职级/职等文本时才需填充范围
     */
    public boolean isFillLevelGradeRange(String lowLevelText, String highLevelText, String lowGradeText, String highGradeText) {
        return HRStringUtils.isNotEmpty(lowLevelText) || HRStringUtils.isNotEmpty(highLevelText)
                || HRStringUtils.isNotEmpty(lowGradeText) || HRStringUtils.isNotEmpty(highGradeText);
    }

    /**
     * 可选职级与职等：有职位时取职位的方案及其最低~最高范围，否则取给定的方案，再否则取职位体系方案的方案
     *
     * @return key "joblevelscm" 为职级列表，"jobgradescm" 为职等列表（按序号排列）
     */
    public Map<String, List<DynamicObject>> getLevelAndGradeRange(DynamicObject joblevelscm, DynamicObject jobgradescm,
                                                                  DynamicObject job, DynamicObject jobscm) {
        // Falls back to the passed object when its id was not among those given to initData.
        DynamicObject jobData = job == null ? null : jobMap.getOrDefault(job.getLong("id"), job);
        DynamicObject jobScmData = jobscm == null ? null : jobScmMap.getOrDefault(jobscm.getLong("id"), jobscm);
        Map<String, List<DynamicObject>> result = new HashMap<>(2);
        result.put(LEVEL_SCM, getRange(jobData, jobScmData, joblevelscm, LEVEL_SCM, "lowjoblevel", "highjoblevel",
                "hbjm_joblevelhr", "joblevelseq", levelsByScm));
        result.put(GRADE_SCM, getRange(jobData, jobScmData, jobgradescm, GRADE_SCM, "lowjobgrade", "highjobgrade",
                "hbjm_jobgradehr", "jobgradeseq", gradesByScm));
        return result;
    }

    private List<DynamicObject> getRange(DynamicObject job, DynamicObject jobScm, DynamicObject scm, String scmField,
                                         String lowField, String highField, String entity, String seqField,
                                         Map<Long, List<DynamicObject>> cache) {
        // The job's own scheme wins; the passed scheme is used only when there is no job or the
        // job has no scheme, and the job scheme's scheme is used last. If either range end is
        // missing, the job's scheme is used unfiltered.
        long scmId = job == null ? 0L : job.getLong(scmField);
        int lowSeq = Integer.MIN_VALUE;
        int highSeq = Integer.MAX_VALUE;
        if (scmId != 0L) {
            DynamicObject low = job.getDynamicObject(lowField);
            DynamicObject high = job.getDynamicObject(highField);
            if (low != null && high != null) {
                // min and max keep the range valid even when the ends are stored reversed, e.g.
                // low seq 5 and high seq 3 keep items with seq 3 to 5 inclusive.
                lowSeq = Math.min(low.getInt(seqField), high.getInt(seqField));
                highSeq = Math.max(low.getInt(seqField), high.getInt(seqField));
            }
        } else if (scm != null) {
            scmId = scm.getLong("id");
        } else if (jobScm != null) {
            scmId = jobScm.getLong(scmField);
        }
        // When no path yields a scheme, the result is an empty, mutable list.
        if (scmId == 0L) {
            return new ArrayList<>();
        }
        if (!cache.containsKey(scmId)) {
            loadScmItems(entity, scmField, seqField, Arrays.asList(scmId), cache);
        }
        int from = lowSeq;
        int to = highSeq;
        return cache.get(scmId).stream()
                .filter(dy -> dy.getInt(seqField) >= from && dy.getInt(seqField) <= to)
                .collect(Collectors.toList());
    }

    private List<Long> scmIds(List<DynamicObject> owners, String scmField) {
        return owners.stream().map(dy -> dy.getLong(scmField)).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }

    private void loadScmItems(String entity, String scmField, String seqField, List<Long> scmIds,
                              Map<Long, List<DynamicObject>> cache) {
        // Every requested id gets a list before the query, so cache.get below finds a list for
        // each returned item, and schemes without items stay cached as empty.
        scmIds.forEach(id -> cache.putIfAbsent(id, new ArrayList<>()));
        DynamicObject[] items = new HRBaseServiceHelper(entity)
                .loadDynamicObjectArray(new QFilter[]{new QFilter(scmField, "in", scmIds)}, seqField + " asc");
        for (DynamicObject item : items) {
            cache.get(item.getLong(scmField)).add(item);
        }
    }
}
