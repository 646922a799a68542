/*
 * Answers standard-position queries by loading rows through StandardPositionRepository or
 * StandardPositionApplicationImpl and wrapping the outcome with PositionUtils.buildSuccessResult.
 * The status codes are 200 on success, 201 for empty input, oversized input or no rows, 202 for an
 * oversized version-id list, and 500 when the two try/catch methods catch an exception. Most query
 * methods turn each DynamicObject into a flat String-keyed map. The two richer ID queries share
 * one pipeline: getJobGradeAndLevelRange sends every row's grade and level bounds to
 * MserviceQueryRepository in one batch, handleJobGradeAndLevelRange indexes the answer by a
 * "low_high" key, and getJobGradeAndLevelMap with fillResultMap attach a scheme id and range list
 * to each row. Organisation and position numbers are translated to ids through HaosMServiceHelper
 * or the repository, then translated back when the output is built.
 */
package kd.hr.hbpm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbpm.mservice.api.IStandardPositionQueryService;
import kd.hrmp.hbpm.business.application.impl.position.StandardPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;
import kd.hrmp.hbpm.business.domain.mservice.HaosMServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.StdPosAndOrg;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

/**
 * @Description 对外提供基础标准岗位查询服务
 *
 */
public class StandardPositionQueryServiceImpl implements IStandardPositionQueryService {

    /**
     * Static logger written by queryHisByOrg, validStandardPositionAndOrgAndDate and the date and
     * org check helpers. The class has no other fields, so every method works only on its
     * arguments and on fresh collaborators it creates itself.
     */
    private static Log LOGGER = LogFactory.getLog(StandardPositionQueryServiceImpl.class);

    /**
     * Loads history rows by id without an effective date and returns one map per row. Each map
     * holds basic attributes, the job id, the four grade and level bound ids and an
     * organisation-scope map. Unlike the dated overload there is no cap on the number of ids.
     */
    @Override
    public Map<String, Object> queryStandardPosition(List<Long> ids){
        // A null or empty list returns 201 with null data before the repository is touched; the
        // same guard opens most methods below.
        if(CollectionUtils.isEmpty(ids)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().querySPHis(ids);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        
        // 05.返回数据
        List<Map<String, Object>> results = new ArrayList<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> {
			// 05.1.1设置基础属性
            Map<String, Object> map = new HashMap<>(16);
            map.put("id",dy.getLong("id"));
            map.put("boid",dy.getLong("boid"));
            map.put("number",dy.getString("number"));
            map.put("name",dy.getString("name"));
            map.put("positiontype.name",dy.getString("positiontype.name"));
            map.put("positiontype.number",dy.getString("positiontype.number"));
            // Here the job id is stored under "job", while the dated overloads use "job.id", so a
            // caller must use the key that matches the method it called.
            map.put("job",dy.getLong("job.id"));
            map.put("job.name",dy.getString("job.name"));

            // 05.2设置任职条件属性
            map.put("highjoblevel.id",dy.getLong("highjoblevel.id"));
            map.put("lowjoblevel.id",dy.getLong("lowjoblevel.id"));
            map.put("highjobgrade.id",dy.getLong("highjobgrade.id"));
            map.put("lowjobgrade.id",dy.getLong("lowjobgrade.id"));
            
            // 05.3设置适用范围及适用性属性
            if (!CollectionUtils.isEmpty(dy.getDynamicObjectCollection("entryentity"))) {
                // Collapses scope entries into admin-org id to iscontainsu. The merge function
                // keeps the later value on a duplicate org, so rows for org 10 with true then
                // false leave false; without it Collectors.toMap would throw IllegalStateException
                // on the duplicate.
                Map<Long, Boolean> entryentitymap =
                    dy.getDynamicObjectCollection("entryentity").stream()
                    .collect(Collectors.toMap(entry -> entry.getLong("adminorg.id"),
                        entry -> entry.getBoolean("iscontainsu"), (v1, v2) -> v2));
                map.put("entryentity", entryentitymap);
            }
            
            // 05.4汇总返回数据
            results.add(map);
        });
		return PositionUtils.buildSuccessResult(200, "", results);
    }

    /**
     * Runs the same empty checks and the same repository call as queryStandardPosition(ids), but
     * returns the DynamicObject array itself as the data, without flattening it into maps.
     */
    public Map<String, Object> queryStandardPositionDynamicObject(List<Long> ids) {
        if(CollectionUtils.isEmpty(ids)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().querySPHis(ids);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        // 05.返回数据
        return PositionUtils.buildSuccessResult(200, "", dynamicObjects);
    }

    /**
     * Pairs each requested version with an earlier version of the same business object. It loads
     * the requested rows, collects their boids, loads every history row for those boids, groups
     * them by boid, and then searches each group for a predecessor.
     */
    public Map<String, Object> queryStandardPositionChange(List<Long> ids){
        if(CollectionUtils.isEmpty(ids)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().querySPHis(ids);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        // The boid list is not de-duplicated, so two requested versions of one object pass the
        // same boid twice to queryHisByBoids.
        List<Long> boids = Arrays.stream(dynamicObjects).map(data -> data.getLong("boid")).collect(Collectors.toList());
        DynamicObject[] boDatas = StandardPositionRepository.getInstance().queryHisByBoids(boids);
        if(PositionUtils.isArrayEmpty(boDatas)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        // groupingBy keeps the array order within each group. The loop below takes the first
        // qualifying row in that order, so the "before" it picks is the nearest predecessor only
        // if queryHisByBoids returns each object's rows newest first.
        Map<Long,List<DynamicObject>> datamap = Arrays.stream(boDatas).collect(Collectors.groupingBy(data->data.getLong("boid")));
        // 05.返回数据
        Map<Long, Map<String,DynamicObject>> returndata = new HashMap<>(dynamicObjects.length);
        for (DynamicObject data : dynamicObjects){
            // "after" is always set. "before" is set only when a qualifying row is found, so an
            // object's first version yields a map holding only "after".
            Map<String,DynamicObject> map = new HashMap<>(4);
            map.put("after",data);
            Date bsed = data.getDate("bsed");
            List<DynamicObject> bodatas = datamap.get(data.getLong("boid"));
            if(!ObjectUtils.isEmpty(bodatas)){
                for (DynamicObject bodata : bodatas){
                    Date bsed_bo = bodata.getDate("bsed");
                    // A row with an earlier bsed qualifies at once and a later one is skipped. On
                    // the same bsed, the row qualifies only if its id is smaller. Example:
                    // requested id 50 effective on day D; row 60 on D is skipped, row 50 itself is
                    // skipped because equal ids fail the test, and row 40 on D becomes "before".
                    if(bsed_bo.before(bsed)){
                        map.put("before",bodata);
                        break;
                    }else if(bsed_bo.after(bsed)){
                        continue;
                    }else {
                        if(bodata.getLong("id") < data.getLong("id")) {
                            map.put("before",bodata);
                            break;
                        }else {
                            continue;
                        }
                    }
                }
            }
            // Results are keyed by version id, so a version id requested twice produces one entry.
            returndata.put(data.getLong("id"),map);
        }
        return PositionUtils.buildSuccessResult(200, "", returndata);
    }
    
    /**
     * Dated variant that returns richer attributes plus resolved job-level and job-grade ranges
     * and their scheme ids. It queries versions through querySPHis(ids, date).
     */
    @Override
    public Map<String, Object> queryStandardPosition(List<Long> ids, Date date) {
        // 01.校验参数
        if(CollectionUtils.isEmpty(ids)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        // Example: 501 ids returns 201 at once and no query runs; exactly 500 is accepted.
        if(ids.size() > 500){
        	return PositionUtils.buildSuccessResult(201, "Query of more than 500 pieces of data is not supported.", null);
        }
        // 02.查询岗位数据
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().querySPHis(ids, date);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        // 03.筛选出任职条件范围非空的数据
        List<Map<String, Object>> jobGradeAndLevelRange = getJobGradeAndLevelRange(dynamicObjects);
        // Two lookup tables keyed "low_high" (for example "11_15") that
        // handleJobGradeAndLevelRange fills from the batch answer. The per-row loop below reads
        // them.
        Map<String, Map<String, Object>> jobGradeRange = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        Map<String, Map<String, Object>> jobLevelRange = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        // 04.将职等,职级范围转为map<String, Object>,方便后面填充
        if (!CollectionUtils.isEmpty(jobGradeAndLevelRange)) {
            handleJobGradeAndLevelRange(jobGradeAndLevelRange, jobGradeRange, jobLevelRange);
        }
        // 05.返回数据
        List<Map<String, Object>> results = new ArrayList<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> {
			// 05.1.1设置基础属性
			Map<String, Object> map = new HashMap<>(32);
            map.put("id", dy.getLong("id"));
            map.put("boid", dy.getLong("boid"));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("orgdesignbu.id", dy.getLong("orgdesignbu.id"));
            map.put("orgdesignbu.name", dy.getString("orgdesignbu.name"));
            map.put("positiontype.id", dy.getLong("positiontype.id"));
            map.put("positiontype.name", dy.getString("positiontype.name"));
            map.put("positionclassify.id", dy.getLong("positionclassify.id"));
            map.put("positionclassify.name", dy.getString("positionclassify.name"));
            map.put("jobscm.id", dy.getLong("jobscm.id"));
            map.put("jobscm.name", dy.getString("jobscm.name"));
            map.put("job.id", dy.getLong("job.id"));
            map.put("job.name", dy.getString("job.name"));
            map.put("job.number", dy.getString("job.number"));
            map.put("description", dy.getString("description"));
            // 05.2设置任职条件属性
            long highJobLevel = dy.getLong("highjoblevel.id");
            long lowJobLevel = dy.getLong("lowjoblevel.id");
            long highJobGrade = dy.getLong("highjobgrade.id");
            long lowJobGrade = dy.getLong("lowjobgrade.id");
            map.put("highjoblevel.id", highJobLevel);
            map.put("highjoblevel.name", dy.getString("highjoblevel.name"));
            map.put("lowjoblevel.id", lowJobLevel);
            map.put("lowjoblevel.name", dy.getString("lowjoblevel.name"));
            map.put("highjobgrade.id", highJobGrade);
            map.put("highjobgrade.name", dy.getString("highjobgrade.name"));
            map.put("lowjobgrade.id", lowJobGrade);
            map.put("lowjobgrade.name", dy.getString("lowjobgrade.name"));
            // 05.3.1职级适用范围及上下级信息
            Map<String, Object> jobLevelMap = getJobGradeAndLevelMap(lowJobLevel, highJobLevel, jobLevelRange);
            // 05.3.2填充结果Map
            fillResultMap(jobLevelMap, map, "joblevelscm.id", "joblevelrange");
            // 05.4.1职等适用范围及上下级信息
            Map<String, Object> jobGradeMap = getJobGradeAndLevelMap(lowJobGrade, highJobGrade, jobGradeRange);
            // 05.4.2填充结果Map
            fillResultMap(jobGradeMap, map, "jobgradescm.id", "jobgraderange");
            // 05.5汇总返回数据
            results.add(map);
        });
        
        return PositionUtils.buildSuccessResult(200, "", results);
    }
    
    /**
     * Looks positions up by number as of a day and reports each one's first effective date. It
     * accepts up to 5000 numbers, ten times the cap of the id-based queries.
     */
    @Override
    public Map<String, Object> queryStdPositionByNumber(List<String> numbers, Date date) {
        // 01.校验参数
        if(CollectionUtils.isEmpty(numbers)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        if(numbers.size() > 5000){
            return PositionUtils.buildSuccessResult(201, "Query of more than 5000 pieces of data is not supported.", null);
        }
        // 02.查询数据
        Date searchDate=HRDateTimeUtils.truncateDate((date==null)?new Date():date);//查询日期截取到日
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().queryStdPositionByNumber(numbers, searchDate);
        
        // 查询各标准岗位的首次生效日期
        DynamicObject[] dyFirstBsedArray = StandardPositionRepository.getInstance().queryStdPositionFirstBsedByNumbers(numbers);
        Map<Long,Date> idToFirstBsedMap =new HashMap<>(16);
        if (dyFirstBsedArray !=null){
            // Collectors.toMap has no merge function here, so it needs exactly one row per boid
            // and a non-null firstbsed. A duplicate boid throws IllegalStateException, and a null
            // date throws NullPointerException.
            idToFirstBsedMap = Arrays.asList(dyFirstBsedArray).stream()
                           .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));
        }
        
        if(PositionUtils.isArrayEmpty(dynamicObjects)) {
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        
        // 03.返回数据
        List<Map<String, Object>> results=new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects){
            Map<String, Object> map = new HashMap<>(8);
            map.put("id",dy.getLong("id"));
            map.put("boid",dy.getLong("boid"));
            map.put("number",dy.getString("number"));
            map.put("name",dy.getString("name"));
            map.put("enable",dy.getString("enable"));
            map.put("datastatus",dy.getString("datastatus"));
            // A boid missing from the first-date map yields a null firstbsed rather than an error.
            map.put("firstbsed",idToFirstBsedMap.get(dy.getLong("boid")));
            //汇总返回数据
            results.add(map);
        }
        return PositionUtils.buildSuccessResult(200, "", results);
    }

    /**
     * Returns every row the repository's queryAllUnDarkStandardPositionByJobIds yields for the
     * given jobs. There is no size cap, and each row carries job.id so it can be matched back to a
     * requested job.
     */
    @Override
    public Map<String, Object> queryAllUnDarkStandardPositionByJobIds(List<Long> jobIds) {
        if(CollectionUtils.isEmpty(jobIds)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().queryAllUnDarkStandardPositionByJobIds(jobIds);
        if(PositionUtils.isArrayEmpty(dynamicObjects)) {
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }
        // 03.返回数据
        List<Map<String, Object>> results=new ArrayList<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> {
			Map<String, Object> map = new HashMap<>(8);
            map.put("id",dy.getLong("id"));
            map.put("boid",dy.getLong("boid"));
            map.put("number",dy.getString("number"));
            map.put("name",dy.getString("name"));
            map.put("enable",dy.getString("enable"));
            map.put("datastatus",dy.getString("datastatus"));
            map.put("job.id",dy.getLong("job.id"));
            //汇总返回数据
            results.add(map);
        });
        return PositionUtils.buildSuccessResult(200, "", results);
    }
    
    /**
     * Version-id lookup whose data holds two keys: "notexistIds" for requested ids with no row,
     * and "hisdata" for rows enriched with job history. An oversized list returns 202 here instead
     * of the 201 the other methods use.
     */
    @Override
    public Map<String, Object> queryStandardPositionHisByVid(List<Long> idList) {
        if(CollectionUtils.isEmpty(idList)){
            return PositionUtils.buildSuccessResult(201, "id is empty", null);
        }
        if(idList.size() > 500){
            return PositionUtils.buildSuccessResult(202, "id cannot exceed 500", null);
        }

        //1.查询id取得standardPositionHisDy
        DynamicObject[] positionDyns = StandardPositionRepository.getInstance().queryStdPositionById(idList);
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(2);
        // This runs before the empty check, so the 200 response for zero matches still lists every
        // requested id as missing, with hisdata null.
        putNotExistIds(data,positionDyns,idList);
        if(positionDyns == null||positionDyns.length == 0){
            return PositionUtils.buildSuccessResult(200, "", data);
        }
        //2.有数据，调用接口加入其他属性
        List <DynamicObject> hisdata = getPositionHisProp(positionDyns);
        data.put("hisdata",hisdata);
        return PositionUtils.buildSuccessResult(200, "", data);
    }

    /**
     * Delegates to a new StandardPositionApplicationImpl built per call, after the usual empty
     * check and a 5000-id cap.
     */
    @Override
    public Map<String, Object> queryStandardPositionByOrg(List<Long> orgIdList) {
        // 01.校验参数
        if(CollectionUtils.isEmpty(orgIdList)){
            return PositionUtils.buildSuccessResult(201, "Input parameter orgIdList is empty.", null);
        }
        if(orgIdList.size() > 5000){
            return PositionUtils.buildSuccessResult(201, "Query of more than 5000 pieces of data is not supported.", null);
        }
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        List<Map<String, Object>> results  = standardPositionService.queryStandardPositionByOrg(orgIdList);
        return PositionUtils.buildSuccessResult(200, "", results);
    }

    /**
     * Same shape as queryStandardPositionByOrg. Each input map is handed through untouched and the
     * application layer does the validation.
     */
    @Override
    public Map<String, Object> valideStandardPositionAndOrg(List<Map<String, Long>> list) {
        // 01.校验参数
        if (CollectionUtils.isEmpty(list)) {
            return PositionUtils.buildSuccessResult(201, "Input parameter list is empty.", null);
        }
        if (list.size() > 5000) {
            return PositionUtils.buildSuccessResult(201, "Query of more than 5000 pieces of data is not supported.", null);
        }
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        List<Map<String , Object>> results = standardPositionService.valideStandardPositionAndOrg(list);
        return PositionUtils.buildSuccessResult(200, "", results);
    }

	/**
	 * Computes which requested ids have no row. removeAll drops every occurrence of a found id and
	 * keeps the rest in input order. Example: idList [1,2,2,3] with found [2] gives [1,3].
	 */
	private void putNotExistIds(Map<String, Object> data, DynamicObject[] positionDyns, List<Long> idList) {
		if(positionDyns == null||positionDyns.length == 0){
		    data.put("notexistIds", idList);
		    data.put("hisdata", null);
        }else {
            List<Long> existIds =
                Arrays.stream(positionDyns).map(pos -> pos.getLong("id")).collect(Collectors.toList());
            // Works on a copy, so the caller's idList is never modified.
            List<Long> idListTemp = new ArrayList<Long>(idList);
            idListTemp.removeAll(existIds);
            data.put("notexistIds", idListTemp);
        }
	}
	
	/**
     * @Description 调用hbjm的方法为岗位设置职位历史信息
     * @param positionDyns
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     *
     */
    private List<DynamicObject> getPositionHisProp(DynamicObject[] positionDyns) {
        // Calls setPositionJobHisInfo of IHBJMForPosHisService in the hrmp/hbjm service by name,
        // passing the rows as a single List argument. The result is an unchecked cast to a list of
        // DynamicObject.
        List<DynamicObject> posList = (List<DynamicObject>)
            HRMServiceHelper.invokeBizService("hrmp", "hbjm",
                "IHBJMForPosHisService",
                "setPositionJobHisInfo", new Object[] {Arrays.asList(positionDyns)});
        return posList;
    }
    
    /**
     * @Description 获取职等职级范围
     * @param dynamicObjects
     * @return List<Map<String, Object>>
     *
     */
    private List<Map<String, Object>> getJobGradeAndLevelRange(DynamicObject[] dynamicObjects) {
        List<Map<String, Object>> result=Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return result;
        }
        List<Map<String, Long>> jobGradeAndLevelRangeBo = Lists.newArrayListWithCapacity(dynamicObjects.length);
        for(DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Long> jobGradeAndLevelMap = Maps.newHashMapWithExpectedSize(8);
            jobGradeAndLevelMap.put("lowjobgrade", dynamicObject.getLong("lowjobgrade.id"));
            jobGradeAndLevelMap.put("highjobgrade", dynamicObject.getLong("highjobgrade.id"));
            jobGradeAndLevelMap.put("lowjoblevel", dynamicObject.getLong("lowjoblevel.id"));
            jobGradeAndLevelMap.put("highjoblevel", dynamicObject.getLong("highjoblevel.id"));
            jobGradeAndLevelRangeBo.add(jobGradeAndLevelMap);
        }
        // 04.计算任职条件职等职级范围
        Map<String, Object> jobGradeAndLevelRange = MserviceQueryRepository.getInstance().getJobGradeAndLevelRange(jobGradeAndLevelRangeBo);
        if(CollectionUtils.isEmpty(jobGradeAndLevelRange)) {
            return result;
        }
        // If the answer is non-empty but has no "data" key, null is returned. The callers check
        // the result with CollectionUtils.isEmpty before using it.
        return (List)jobGradeAndLevelRange.get("data");
    }

    /**
     * @Description 将职等、职级的范围转为map<String, Object>,方便后面填充
     * @return void
     *
     */
    private void handleJobGradeAndLevelRange(List<Map<String, Object>> jobGradeAndLevelRange,
                                             Map<String, Map<String, Object>> jobGradeRange,
                                             Map<String, Map<String, Object>> jobLevelRange) {
        // For each answer entry, the grade range is indexed only when both grade bounds are
        // positive, and the level range likewise. Entries with identical bounds produce the same
        // key, so a later entry overwrites an earlier one and each distinct pair is stored once.
        if (!CollectionUtils.isEmpty(jobGradeAndLevelRange)) {
            for (Map<String, Object> jobGradeAndLevelMap : jobGradeAndLevelRange) {
                // 跳过空数据
                if (!checkCommonEnable(jobGradeAndLevelMap)) {
                    continue;
                }
                // The bounds are cast straight to Long, so the answer must carry them as Long
                // values, as they were sent.
                Long lowJobGrade = (Long) jobGradeAndLevelMap.get("lowjobgrade");
                Long highJobGrade = (Long) jobGradeAndLevelMap.get("highjobgrade");
                Long lowJobLevel = (Long) jobGradeAndLevelMap.get("lowjoblevel");
                Long highJobLevel = (Long) jobGradeAndLevelMap.get("highjoblevel");

                // Example: lowjobgrade 11 and highjobgrade 15 store this entry's jobGradeRang
                // under "11_15".
                if (checkRangeIsNotEmpty(lowJobGrade, highJobGrade)) {
                    jobGradeRange.put(getKey(lowJobGrade, highJobGrade), (Map<String, Object>) jobGradeAndLevelMap.get("jobGradeRang"));
                }
                if (checkRangeIsNotEmpty(lowJobLevel, highJobLevel)) {
                    jobLevelRange.put(getKey(lowJobLevel, highJobLevel), (Map<String, Object>) jobGradeAndLevelMap.get("jobLevelRang"));
                }
            }
        }
    }
    
    /**
     * @Description 根据上下限取出职等或职级的范围信息
     * @param low 职等或职级的下限
     * @param high 职等或职级的上限
     * @param jobGradeAndLevelRange map<String, Object>格式的职等或职级的范围
     * @return Map<String,Object>
     *
     */
    private Map<String, Object> getJobGradeAndLevelMap(Long low, Long high, Map<String, Map<String, Object>> jobGradeAndLevelRange) {
        // The initial empty map is what the caller receives when either bound is absent. When both
        // are present, the lookup replaces it and yields null if that key was never indexed.
        Map<String, Object> jobGradeAndLevelMap = Maps.newHashMapWithExpectedSize(8);
        if (checkRangeIsNotEmpty(low, high)) {
            jobGradeAndLevelMap = jobGradeAndLevelRange.get(getKey(low, high));
        }
        return jobGradeAndLevelMap;
    }

    /**
     * @Description 校验职等职级范围数据非空
     * @return boolean
     *
     */
    private boolean checkCommonEnable(Map<String, Object> jobGradeAndLevelMap) {
        // CollectionUtils.isEmpty is true for both null and empty maps, so either kind of entry is
        // skipped.
        if (CollectionUtils.isEmpty(jobGradeAndLevelMap)) {
            return false;
        }
        return true;
    }
    
    /**
     * @Description 校验职等、职级的上下限均有值
     * @param low
     * @param high
     * @return boolean
     *
     */
    private boolean checkRangeIsNotEmpty(Long low, Long high){
        // Both bounds must be non-null and strictly positive. Example: (0, 15) returns false, so a
        // half-filled range is treated as no range.
        boolean result = false;
        if (low != null && low > 0 && high != null && high > 0) {
            result = true;
        }
        return result;
    }
    
    /**
     * @Description 职等、职级下限和上限的 key值
     * @param low
     * @param high
     * @return String
     *
     */
    private String getKey(Long low, Long high) {
        // Builds the "low_high" key. The fill step and the lookup step both use it, so any change
        // must keep them in step; both only call it after checkRangeIsNotEmpty.
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(low));
        stringBuilder.append("_");
        stringBuilder.append(String.valueOf(high));
        return stringBuilder.toString();
    }

    
    /**
     * @Description 填充职等和职级的结果Map
     * @param jobLevelAndGradeMap
     * @param map
     * @param fieldOne
     * @param fieldTwo
     * @return void
     *
     */
    private void fillResultMap(Map<String, Object> jobLevelAndGradeMap, Map<String, Object> map, String fieldOne, String fieldTwo) {
        // Copies the range's "id" into fieldOne and its "ranges" list into fieldTwo. Both keys are
        // always written, and each is null when the range map is null, empty or lacks that entry.
        Long scmId = null;
        List<DynamicObject> rangeList = null;
        if (!CollectionUtils.isEmpty(jobLevelAndGradeMap)) {
            if (jobLevelAndGradeMap.get("id") != null) {
                scmId = (Long) jobLevelAndGradeMap.get("id");
            }
            if (jobLevelAndGradeMap.get("ranges") != null) {
                rangeList = (List)jobLevelAndGradeMap.get("ranges");
            }
        }
        map.put(fieldOne, scmId);
        map.put(fieldTwo, rangeList);
    }

    /**
     * Delegates to PositionServiceImpl with the entity name "hbpm_stposition" and a new instance
     * per call.
     */
    @Override
    public Map<String, Object> queryJobLevelGradeRangeAndScmByStdPositionVersion(List<Long> boidList, Date bsed) {
        PositionServiceImpl positionService = new PositionServiceImpl();
        return positionService.queryJobLevelGradeRangeAndScm("hbpm_stposition", boidList, bsed);
    }

    /**
     * Looks up standard positions per organisation as of a past or present date. The caller may
     * give "orgIds" or "orgNumbers" and an optional "date", and inParam is modified in place. Any
     * exception, including the KDBizException thrown by the checks, becomes a 500 response
     * carrying the exception message.
     */
    @Override
    public Map<String, Object> queryHisByOrg(Map<String, Object> inParam) {

        LOGGER.info("queryHisByOrg start with param:{}",inParam);
        try{
            // 1. 检查参数
            checkAndSetDate(inParam);
            // Returns true only when orgIds is absent. When both keys are given, the ids win and
            // the numbers are ignored.
            boolean isOrgNumber = checkOrg(inParam);

            // 2. 根据编码查询ID
            Map<String, String> orgIdVsNumber = new HashMap<>();
            if(isOrgNumber) {
                // Numbers are de-duplicated and nulls are dropped before the lookup. They are
                // resolved as of today, not as of the requested date.
                List<String> orgNumberList = ((Collection<Object>) inParam.get("orgNumbers")).stream().filter(Objects::nonNull).map(Object::toString).distinct().collect(Collectors.toList());
                Map<String, Map<String, Object>> maps = HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(orgNumberList, HRDateTimeUtils.getNowDate());
                if(maps!= null) {
                    // Each resolved entry's "id" becomes an org id, or 0 when missing, and the
                    // list is written back to "orgIds". The query step therefore reads the same
                    // key on both paths.
                    List<Long> collect = maps.entrySet().stream().filter(Objects::nonNull).filter(entry -> Objects.nonNull(entry.getKey())).filter(entry -> Objects.nonNull(entry.getValue())).map(map -> Long.parseLong(map.getValue().getOrDefault("id",0L).toString())).collect(Collectors.toList());
                    inParam.put("orgIds",collect);
                    // Reverse index from the id string to the org number, used to re-key the
                    // output. Two numbers resolving to the same id make toMap throw, which the
                    // catch turns into 500.
                    orgIdVsNumber = maps.entrySet().stream().filter(Objects::nonNull).filter(entry -> Objects.nonNull(entry.getKey())).filter(entry -> Objects.nonNull(entry.getValue())).collect(Collectors.toMap(entry -> entry.getValue().getOrDefault("id",0L).toString(), Map.Entry::getKey));
                }
                LOGGER.info("queryHisByOrg after reset param:{}",inParam);
            }


            // 3.封装为入参
            QueryHisByOrgParam queryHisByOrgParam = new QueryHisByOrgParam();
            queryHisByOrgParam.setDate((Date) inParam.get("date"));
            // If the number lookup returned null, "orgIds" is still null here, and the stream call
            // fails into the 500 branch.
            Collection<Object> orgIds = (Collection<Object>) inParam.get("orgIds");
            // Null ids become 0 and ids are parsed via toString, so Integer, Long or String values
            // all work. The Set collapses duplicates.
            Set<Long> orgIdList = orgIds.stream().map(id -> id==null? 0L: Long.parseLong(id.toString())).collect(Collectors.toSet());
            queryHisByOrgParam.setOrgIds(orgIdList);

            // 4. 执行查询
            IStandardPositionApplication standardPositionApplication = new StandardPositionApplicationImpl();
            QueryHisByOrgResult queryHisByOrgResult = standardPositionApplication.queryHisByOrg(queryHisByOrgParam);

            // 5. 封装数据并输出
            Map<Long, List<DynamicObject>> orgIdVsStdPos = queryHisByOrgResult.getOrgIdVsStdPosList();
            Map<String, Object> data = new HashMap<>();
            if(orgIdVsStdPos!=null){
                for (Map.Entry<Long, List<DynamicObject>> entry : orgIdVsStdPos.entrySet()) {
                    Long orgId = entry.getKey();
                    List<DynamicObject> stdPosDyList = entry.getValue();
                    // Each position is reduced to five fields, all rendered as strings;
                    // positiontype.id and createorg.id are renamed typeId and createorgId.
                    List<Map<String,Object>> stdPosMapList = stdPosDyList.stream().map(stdPosDy -> {
                        Map<String,Object> stdPosMap = new HashMap<>();
                        stdPosMap.put("id",stdPosDy.getString("id"));
                        stdPosMap.put("name",stdPosDy.getString("name"));
                        stdPosMap.put("number",stdPosDy.getString("number"));
                        stdPosMap.put("typeId",stdPosDy.getString("positiontype.id"));
                        stdPosMap.put("createorgId",stdPosDy.getString("createorg.id"));
                        return stdPosMap;
                    }).collect(Collectors.toList());
                    // Keyed by org id string, the same form that orgIdVsNumber uses as its key.
                    data.put(orgId.toString(),stdPosMapList);
                }
            }
            if(isOrgNumber){
                Map<String, String> finalOrgIdVsNumber = orgIdVsNumber;
                // Re-keys the output by org number. An id with no known number maps to "", and the
                // merge function keeps the first list, so of several unmatched ids only one
                // survives, chosen by HashMap iteration order.
                data = data.entrySet().stream().collect(Collectors.toMap(entry -> finalOrgIdVsNumber.getOrDefault(entry.getKey(),""), Map.Entry::getValue,(val,val2) -> val));
            }
            LOGGER.info("queryHisByOrg end with param:{}",data);
            return PositionUtils.buildSuccessResult(200, "", data);
        }catch (Exception ex){
            LOGGER.error("queryHisByOrg end with param",ex);
            return PositionUtils.buildSuccessResult(500, ex.getMessage(), null);
        }

    }

    /**
     * Throws KDBizException when neither key is present. Otherwise it returns whether the number
     * path must be used.
     */
    private boolean checkOrg(Map<String, Object> inParam) {
        Object orgIds = inParam.get("orgIds");
        Object orgNumbers = inParam.get("orgNumbers");
        if(orgIds == null && orgNumbers == null){
            LOGGER.error("queryChargeTag, orgIds and orgNumbers are null");
            throw new KDBizException("queryChargeTag, orgIds and orgNumbers are null");
        }

        return orgIds == null;
    }

    /**
     * A String date is parsed with HRDateTimeUtils.parseDate, and a parse failure becomes a
     * KDBizException. A missing date becomes today. Any other value is left as is and must already
     * be a Date, or the cast below fails. A date after today is rejected.
     */
    private void checkAndSetDate(Map<String, Object> inParam) {
        Object date = inParam.get("date");
        if(date instanceof String){
            try {
                inParam.put("date",HRDateTimeUtils.parseDate(date.toString()));
            } catch (ParseException e) {
                LOGGER.error("queryChargeTag, parse date error", e);
                throw new KDBizException(e.getMessage());
            }
        }
        // This tests the original value read before parsing, so a parsed String is not overwritten
        // here.
        if(date == null){
            inParam.put("date",HRDateTimeUtils.getNowDate());
        }

        if(HRDateTimeUtils.dayAfter((Date)inParam.get("date"),HRDateTimeUtils.getNowDate())){
            throw new KDBizException("date can't be future");
        }

    }

    /**
     * Checks pairs of standard position and organisation as of a date, supplied as parallel
     * arrays. Each side may be given as ids or as numbers, with ids taking precedence. The
     * response lists one entry per checked pair, echoing whichever form the caller used, with
     * "valide" set to "1" or "0".
     */
    @Override
    public Map<String, Object> validStandardPositionAndOrgAndDate(Long[] orgIds, Long[] stdPosIds, String[] orgNumbers,
                                                                  String[] stdPosNumbers, Date date) {
        LOGGER.info("validStandardPositionAndOrgAndDate start with orgIds: {}, stdPosIds: {}, orgNumbers: {}, stdPosNumbers: {}, date: {}",
                orgIds, stdPosIds, orgNumbers, stdPosNumbers, date);
        try{
            // A null date means today, and a date after today fails into the 500 branch just like
            // the checks below.
            if(date == null){
                date = HRDateTimeUtils.getNowDate();
            }
            if(HRDateTimeUtils.dayAfter(date,HRDateTimeUtils.getNowDate())){
                throw new KDBizException("date can't be future");
            }

            if(orgIds == null && orgNumbers == null){
                LOGGER.error("validStandardPositionAndOrgAndDate, orgIds and orgNumbers are null");
                throw new KDBizException("validStandardPositionAndOrgAndDate, orgIds and orgNumbers are null");
            }
            if(stdPosIds == null && stdPosNumbers == null){
                LOGGER.error("validStandardPositionAndOrgAndDate, stdPosIds and stdPosNumbers are null");
                throw new KDBizException("validStandardPositionAndOrgAndDate, stdPosIds and stdPosNumbers are null");
            }

            // The length comes from whichever array is used for each side. Example: 3 org numbers
            // against 2 position ids throws, and the catch returns 500.
            if((orgIds != null ? orgIds.length : orgNumbers.length) != (stdPosIds != null ? stdPosIds.length : stdPosNumbers.length)){
                LOGGER.error("validStandardPositionAndOrgAndDate, stdPos' size not equals and org's size");
                throw new KDBizException("validStandardPositionAndOrgAndDate, stdPos' size not equals and org's size");
            }


            ValidStdPosAndOrgAndDateParam param = new ValidStdPosAndOrgAndDateParam();
            // Number inputs are resolved to ids here. Numbers that cannot be resolved become id 0
            // and are still sent for checking.
            ValidStandardPositionAndOrgAndDateTempData data =  getStdPosAndOrgList(orgIds, stdPosIds, orgNumbers, stdPosNumbers);
            param.setStdPosAndOrgList(data.stdPosAndOrgList);
            param.setDate(date);
            IStandardPositionApplication standardPositionApplication = new StandardPositionApplicationImpl();
            ValidStdPosAndOrgAndDateResult result = standardPositionApplication.validStandardPositionAndOrgAndDate(param);

            // One output entry is built per key of this result map, so the order follows the map
            // rather than the input arrays.
            Map<StdPosAndOrg, Boolean> stdAndPosVsCheckResult = result.getStdAndPosVsCheckResult();
            List<Map<String, Object>> checkResult = stdAndPosVsCheckResult.entrySet().stream().map(entry -> {
                Map<String, Object> map = new HashMap<>();
                StdPosAndOrg stdPosAndOrg = entry.getKey();
                if (data.stdPosIsID) {
                    map.put("standardPositionId", stdPosAndOrg.getStdPos());
                }else {
                    // The number is echoed back through the id-to-number map, so a pair whose
                    // number did not resolve (id 0) reports "" instead of the number the caller
                    // sent.
                    map.put("standardPositionNumber", data.stdPosIdVsNumber.getOrDefault(stdPosAndOrg.getStdPos(), ""));
                }
                if(data.orgIsID){
                    map.put("orgId", stdPosAndOrg.getOrg());
                }else {
                    map.put("orgNumber", data.orgIdVsNumber.getOrDefault(stdPosAndOrg.getOrg(), ""));
                }
                // The Boolean check result is rendered as the string "1" or "0".
                map.put("valide", entry.getValue() ? "1" : "0");
                return map;
            }).collect(Collectors.toList());

            Map<String, Object> resultData = new HashMap<>();
            resultData.put("date",result.getDate());
            resultData.put("checkResult", checkResult);
            Map<String, Object> response = PositionUtils.buildSuccessResult(200, "", resultData);
            LOGGER.info("validStandardPositionAndOrgAndDate end with param:{}",response);

            return response;

        }catch (Exception ex){
            LOGGER.error("validStandardPositionAndOrgAndDate error", ex);
            return PositionUtils.buildSuccessResult(500, ex.getMessage(), null);
        }
    }


    /**
     * Scratch holder for getStdPosAndOrgList: the id pairs to check, a flag per side saying the
     * caller gave ids, and id-to-number maps. Each map is filled only when that side came in as
     * numbers, and it is read only when the matching flag is false.
     */
    static class ValidStandardPositionAndOrgAndDateTempData{
        List<StdPosAndOrg> stdPosAndOrgList;
        boolean orgIsID = false;
        boolean stdPosIsID = false;
        Map<Long,String> orgIdVsNumber;
        Map<Long, String> stdPosIdVsNumber;
    }

    /**
     * Resolves whichever side came in as numbers to ids, records how to render it back, and zips
     * both sides into StdPosAndOrg pairs by array index.
     */
    private ValidStandardPositionAndOrgAndDateTempData getStdPosAndOrgList(Long[] orgIds, Long[] stdPosIds, String[] orgNumbers, String[] stdPosNumbers){

        ValidStandardPositionAndOrgAndDateTempData tempData = new ValidStandardPositionAndOrgAndDateTempData();

        if(orgIds == null){
            tempData.orgIsID = false;
            // Nulls are dropped and duplicates removed only for the lookup. The zip below still
            // walks the original array.
            List<String> orgNumberList = Arrays.stream(orgNumbers).filter(Objects::nonNull).map(Object::toString).distinct().collect(Collectors.toList());
            Map<String, Map<String, Object>> maps = HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(orgNumberList, HRDateTimeUtils.getNowDate());
            if (maps != null) {
                // Keyed by org id, with the number taken from the answer's "number" field. Two
                // entries with the same id make toMap throw IllegalStateException.
                tempData.orgIdVsNumber = maps.entrySet().stream().filter(Objects::nonNull).filter(entry -> Objects.nonNull(entry.getKey())).filter(entry -> Objects.nonNull(entry.getValue()))
                        .collect(Collectors.toMap(map -> Long.parseLong(map.getValue().getOrDefault("id",0L).toString()), map -> map.getValue().getOrDefault("number","").toString()));
            }else {
                tempData.orgIdVsNumber = Collections.emptyMap();
            }
            // Inverting requires distinct numbers, since a repeated number throws
            // IllegalStateException.
            Map<String, Long> orgNumberVsID = tempData.orgIdVsNumber.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            // Keeps one id per input position, duplicates included, and uses 0 for unknown or null
            // numbers. Example: ["A","X"] with only A known gives [idA, 0].
            orgIds = Arrays.stream(orgNumbers).map(number -> orgNumberVsID.getOrDefault(number, 0L)).toArray(Long[]::new);
        }else {
            tempData.orgIsID = true;
        }

        if(stdPosIds == null){
            tempData.stdPosIsID = false;
            // Reads only id and number of the current versions matching the given numbers.
            DynamicObject[] currentStdPoss = StandardPositionRepository.getInstance().queryCurrentStdPositionByNumbers("id, number", Arrays.asList(stdPosNumbers));
            // toMap with no merge function requires each id to appear once in the answer.
            tempData.stdPosIdVsNumber = Arrays.stream(currentStdPoss).collect(Collectors.toMap(dy -> dy.getLong("id") , dy -> dy.getString("number")));
            Map<String,Long> stdPosNumberVsID = tempData.stdPosIdVsNumber.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
            stdPosIds = Arrays.stream(stdPosNumbers).map(number -> stdPosNumberVsID.getOrDefault(number,0L)).toArray(Long[]::new);
        }else {
            tempData.stdPosIsID = true;
        }

        tempData.stdPosAndOrgList = new ArrayList<>(orgIds.length);
        // Pairs by index. The caller has already checked that both sides have the same length.
        for (int i = 0; i < orgIds.length; i++) {
            StdPosAndOrg stdPosAndOrg = new StdPosAndOrg();
            stdPosAndOrg.setOrg(orgIds[i]);
            stdPosAndOrg.setStdPos(stdPosIds[i]);
            tempData.stdPosAndOrgList.add(stdPosAndOrg);
        }
        return tempData;
    }

    /**
     * Returns the ids of standard positions visible to the given use organisations, using the
     * platform's base-data filter for "hbpm_stposition". The result is empty when nothing matches.
     */
    @Override
    public List<Long> getStdPosIdsByUseorgIdList(List<Long> useorgIdList) {
        // 按使用组织获取基础资料过滤条件
        QFilter permFilter  = new BaseDataServiceImpl().getBaseDataFilter("hbpm_stposition", useorgIdList, true);
        if (permFilter == null) {
            // 无过滤条件时使用默认条件
            permFilter = new QFilter("ctrlstrategy", "=", "5");
            permFilter.and(new QFilter("status", "=", "C"));
        }

        DynamicObject[] stdpos = StandardPositionRepository.getInstance().getStdPosIdByPermFilter(permFilter);
        // The repository result is read without a null check, so it must return an array, possibly
        // empty.
        if(stdpos.length==0){
            return new ArrayList<>();
        }
        return Arrays.stream(stdpos).map(dyn->dyn.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Like queryStandardPositionByOrg but asks the application layer to include historical
     * versions (flag true). There is no size cap on this path.
     */
    @Override
    public Map<String, Object> queryStandardPositionContainsVersionsByOrg(List<Long> orgIdList) {

        if(CollectionUtils.isEmpty(orgIdList)){
            return PositionUtils.buildSuccessResult(201, "Input parameter orgIdList is empty.", null);
        }
        IStandardPositionApplication standardPositionService = new StandardPositionApplicationImpl();
        List<Map<String, Object>> results  = standardPositionService.queryStandardPositionContainsHisByOrg(orgIdList,true);
        return PositionUtils.buildSuccessResult(200, "", results);
    }

    /**
     * Mirror of the dated queryStandardPosition pipeline, producing the same map layout with
     * resolved job-level and job-grade ranges. Rows come from querySPHisById with no effective
     * date, and the same 500-id cap applies.
     */
    @Override
    public Map<String, Object> queryStandardPositionById(List<Long> ids){
        // 01.校验参数
        if(CollectionUtils.isEmpty(ids)){
            return PositionUtils.buildSuccessResult(201, "Input parameter information is empty.", null);
        }
        if(ids.size() > 500){
            return PositionUtils.buildSuccessResult(201, "Query of more than 500 pieces of data is not supported.", null);
        }
        // 02.查询多版本岗位
        DynamicObject[] dynamicObjects = StandardPositionRepository.getInstance().querySPHisById(ids);
        if(PositionUtils.isArrayEmpty(dynamicObjects)){
            return PositionUtils.buildSuccessResult(201, "No data found.", null);
        }

        // 03.筛选出任职条件范围非空的数据
        List<Map<String, Object>> jobGradeAndLevelRange = getJobGradeAndLevelRange(dynamicObjects);
        Map<String, Map<String, Object>> jobGradeRange = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        Map<String, Map<String, Object>> jobLevelRange = Maps.newHashMapWithExpectedSize(dynamicObjects.length);

        // 04.将职等,职级范围转为map<String, Object>,方便后面填充
        if (!CollectionUtils.isEmpty(jobGradeAndLevelRange)) {
            handleJobGradeAndLevelRange(jobGradeAndLevelRange, jobGradeRange, jobLevelRange);
        }
        // 05.返回数据
        List<Map<String, Object>> results = new ArrayList<>(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dy -> {
            // 05.1.1设置基础属性
            Map<String, Object> map = new HashMap<>(32);
            map.put("id", dy.getLong("id"));
            map.put("boid", dy.getLong("boid"));
            map.put("number", dy.getString("number"));
            map.put("name", dy.getString("name"));
            map.put("orgdesignbu.id", dy.getLong("orgdesignbu.id"));
            map.put("orgdesignbu.name", dy.getString("orgdesignbu.name"));
            map.put("positiontype.id", dy.getLong("positiontype.id"));
            map.put("positiontype.name", dy.getString("positiontype.name"));
            map.put("positionclassify.id", dy.getLong("positionclassify.id"));
            map.put("positionclassify.name", dy.getString("positionclassify.name"));
            map.put("jobscm.id", dy.getLong("jobscm.id"));
            map.put("jobscm.name", dy.getString("jobscm.name"));
            map.put("job.id", dy.getLong("job.id"));
            map.put("job.name", dy.getString("job.name"));
            map.put("job.number", dy.getString("job.number"));
            map.put("description", dy.getString("description"));
            // 05.2设置任职条件属性
            long highJobLevel = dy.getLong("highjoblevel.id");
            long lowJobLevel = dy.getLong("lowjoblevel.id");
            long highJobGrade = dy.getLong("highjobgrade.id");
            long lowJobGrade = dy.getLong("lowjobgrade.id");
            map.put("highjoblevel.id", highJobLevel);
            map.put("highjoblevel.name", dy.getString("highjoblevel.name"));
            map.put("lowjoblevel.id", lowJobLevel);
            map.put("lowjoblevel.name", dy.getString("lowjoblevel.name"));
            map.put("highjobgrade.id", highJobGrade);
            map.put("highjobgrade.name", dy.getString("highjobgrade.name"));
            map.put("lowjobgrade.id", lowJobGrade);
            map.put("lowjobgrade.name", dy.getString("lowjobgrade.name"));
            // 05.3.1职级适用范围及上下级信息
            Map<String, Object> jobLevelMap = getJobGradeAndLevelMap(lowJobLevel, highJobLevel, jobLevelRange);
            // 05.3.2填充结果Map
            fillResultMap(jobLevelMap, map, "joblevelscm.id", "joblevelrange");
            // 05.4.1职等适用范围及上下级信息
            Map<String, Object> jobGradeMap = getJobGradeAndLevelMap(lowJobGrade, highJobGrade, jobGradeRange);
            // 05.4.2填充结果Map
            fillResultMap(jobGradeMap, map, "jobgradescm.id", "jobgraderange");
            // 05.5汇总返回数据
            results.add(map);
        });
        
        // 06.返回结果
        return PositionUtils.buildSuccessResult(200, "", results);
    }
}
