/*
 * Carries the request body for updating a position through the open API. Each field holds a code
 * of a related record, a date, or multi-language text, and its @ApiParam annotation gives a label,
 * an example and whether it is required. Only plain getters and setters follow, so the class
 * itself validates nothing and resolves no codes. Only number and bsed are flagged required; every
 * other field may stay null, except isleader and issensitive, which start with preset strings.
 * When ModelToListMapUtil flattens an instance, each declared field becomes a map key under its
 * own name, and the MultiLangModel fields become nested per-language maps.
 */
package kd.hr.hbpm.mservice.openapi.model.position;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PositionUpdateParamModel implements Serializable {
    /**
     * ModelToListMapUtil skips this field by name, so it never appears in a flattened map.
     */
    private static final long serialVersionUID = -5970010887591506567L;



    /**
     * The label marks this as the position code; together with bsed it is one of only two
     * parameters flagged required.
     */
    @ApiParam(value = "岗位编码", required = true, example = "岗位编码")
    private String number;

    /**
     * Multi-language name. When flattened it becomes a map with zh_CN, zh_TW and en_US keys; if it
     * is left null, the key is left out of the map instead of being written as null.
     */
    @ApiParam(value = "岗位名称", example = "岗位名称")
    private MultiLangModel name;

    @ApiParam(value = "行政组织", example = "行政组织编码")
    private String adminorg;

    @ApiParam(value = "岗位类型", example = "岗位类型编码")
    private String positiontype;

    /**
     * Effective date, the second required parameter and the only Date field; the flattening
     * utility passes the Date object through unchanged.
     */
    @ApiParam(value = "生效日期", required = true, example = "生效日期")
    private Date bsed;

    @ApiParam(value = "上级岗位", example = "上级岗位编码")
    private String parent;

    @ApiParam(value = "岗位群", example = "岗位群编码")
    private String group;

    @ApiParam(value = "关键岗位类型", example = "关键岗位类型编码")
    private String keyposition;

    @ApiParam(value = "岗位分类", example = "岗位分类编码")
    private String positionclassify;

    @ApiParam(value = "国家地区", example = "国家地区编码")
    private String countryregion;

    @ApiParam(value = "所在城市", example = "所在城市编码")
    private String city;

    @ApiParam(value = "工作地", example = "工作地编码")
    private String workplace;

    /**
     * Starts as "2", the same value as its example, so a flattened instance carries "2" unless a
     * caller overrides it; passing null to the setter does clear it.
     */
    @ApiParam(value = "是否主负责岗", example = "2")
    private String isleader = "2";

    @ApiParam(value = "副职类型", example = "副职类型编码")
    private String deputytype;

    /**
     * Starts as "0", matching its example, so it is never null unless the setter is called with
     * null.
     */
    @ApiParam(value = "是否保密岗位", example = "0")
    private String issensitive = "0";

    @ApiParam(value = "备注", example = "备注")
    private MultiLangModel description;

    @ApiParam(value = "职位体系管理组织", example = "职位体系管理组织编码")
    private String orgdesignbu;

    @ApiParam(value = "职位体系方案", example = "职位体系方案编")
    private String jobscm;

    @ApiParam(value = "职位", example = "职位编码")
    private String job;

    @ApiParam(value = "职级方案", example = "职级方案编码")
    private String joblevelscm;

    /**
     * The two ends of the job level range are separate code strings; this class enforces neither
     * their order nor their consistency with joblevelscm.
     */
    @ApiParam(value = "最低职级", example = "最低职级编码")
    private String lowjobleveltext;

    @ApiParam(value = "最高职级", example = "最高职级编码")
    private String highjobleveltext;

    @ApiParam(value = "职等方案", example = "职等方案编码")
    private String jobgradescm;

    @ApiParam(value = "最低职等", example = "最低职等编码")
    private String lowjobgradetext;

    @ApiParam(value = "最高职等", example = "最高职等编码")
    private String highjobgradetext;

    /**
     * From here on, the descriptive texts are MultiLangModel: orientation, duty, measure, and the
     * requirement fields other than diplomareq. Each one flattens to a per-language map.
     */
    @ApiParam(value = "岗位定位", example = "岗位定位")
    private MultiLangModel posorientation;

    @ApiParam(value = "岗位职责", example = "岗位职责")
    private MultiLangModel posduty;

    @ApiParam(value = "岗位衡量标注", example = "岗位衡量标注")
    private MultiLangModel posstandard;

    /**
     * Unlike the other requirement fields, minimum education is a single code string rather than
     * multi-language text, so it flattens to a plain value.
     */
    @ApiParam(value = "最低学历要求", example = "最低学历要求编码")
    private String diplomareq;

    @ApiParam(value = "年龄要求", example = "年龄要求")
    private MultiLangModel agereq;

    @ApiParam(value = "知识要求", example = "知识要求")
    private MultiLangModel knowledgereq;

    @ApiParam(value = "技能要求", example = "技能要求")
    private MultiLangModel skillreq;

    @ApiParam(value = "能力要求", example = "能力要求")
    private MultiLangModel abilityreq;

    @ApiParam(value = "经验要求", example = "经验要求")
    private MultiLangModel experiencereq;

    /**
     * Accessors only store and return the field, with no checks or conversion.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(String adminorg) {
        this.adminorg = adminorg;
    }

    public String getPositiontype() {
        return positiontype;
    }

    public void setPositiontype(String positiontype) {
        this.positiontype = positiontype;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getKeyposition() {
        return keyposition;
    }

    public void setKeyposition(String keyposition) {
        this.keyposition = keyposition;
    }

    public String getPositionclassify() {
        return positionclassify;
    }

    public void setPositionclassify(String positionclassify) {
        this.positionclassify = positionclassify;
    }

    public String getCountryregion() {
        return countryregion;
    }

    public void setCountryregion(String countryregion) {
        this.countryregion = countryregion;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWorkplace() {
        return workplace;
    }

    public void setWorkplace(String workplace) {
        this.workplace = workplace;
    }

    public String getDeputytype() {
        return deputytype;
    }

    public void setDeputytype(String deputytype) {
        this.deputytype = deputytype;
    }

    public String getIsleader() {
        return isleader;
    }

    public void setIsleader(String isleader) {
        this.isleader = isleader;
    }

    public String getIssensitive() {
        return issensitive;
    }

    public void setIssensitive(String issensitive) {
        this.issensitive = issensitive;
    }

    public String getOrgdesignbu() {
        return orgdesignbu;
    }

    public void setOrgdesignbu(String orgdesignbu) {
        this.orgdesignbu = orgdesignbu;
    }

    public String getJobscm() {
        return jobscm;
    }

    public void setJobscm(String jobscm) {
        this.jobscm = jobscm;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getJoblevelscm() {
        return joblevelscm;
    }

    public void setJoblevelscm(String joblevelscm) {
        this.joblevelscm = joblevelscm;
    }

    public String getJobgradescm() {
        return jobgradescm;
    }

    public void setJobgradescm(String jobgradescm) {
        this.jobgradescm = jobgradescm;
    }

    public String getLowjobleveltext() {
        return lowjobleveltext;
    }

    public void setLowjobleveltext(String lowjobleveltext) {
        this.lowjobleveltext = lowjobleveltext;
    }

    public String getHighjobleveltext() {
        return highjobleveltext;
    }

    public void setHighjobleveltext(String highjobleveltext) {
        this.highjobleveltext = highjobleveltext;
    }

    public String getLowjobgradetext() {
        return lowjobgradetext;
    }

    public void setLowjobgradetext(String lowjobgradetext) {
        this.lowjobgradetext = lowjobgradetext;
    }

    public String getHighjobgradetext() {
        return highjobgradetext;
    }

    public void setHighjobgradetext(String highjobgradetext) {
        this.highjobgradetext = highjobgradetext;
    }

    public String getDiplomareq() {
        return diplomareq;
    }

    public void setDiplomareq(String diplomareq) {
        this.diplomareq = diplomareq;
    }

    /**
     * The setter stores the reference it is given, so a MultiLangModel changed by the caller
     * afterwards changes this model too.
     */
    public MultiLangModel getName() {
        return name;
    }

    public void setName(MultiLangModel name) {
        this.name = name;
    }

    public MultiLangModel getDescription() {
        return description;
    }

    public void setDescription(MultiLangModel description) {
        this.description = description;
    }

    public MultiLangModel getPosorientation() {
        return posorientation;
    }

    public void setPosorientation(MultiLangModel posorientation) {
        this.posorientation = posorientation;
    }

    public MultiLangModel getPosduty() {
        return posduty;
    }

    public void setPosduty(MultiLangModel posduty) {
        this.posduty = posduty;
    }

    public MultiLangModel getPosstandard() {
        return posstandard;
    }

    public void setPosstandard(MultiLangModel posstandard) {
        this.posstandard = posstandard;
    }

    public MultiLangModel getAgereq() {
        return agereq;
    }

    public void setAgereq(MultiLangModel agereq) {
        this.agereq = agereq;
    }

    public MultiLangModel getKnowledgereq() {
        return knowledgereq;
    }

    public void setKnowledgereq(MultiLangModel knowledgereq) {
        this.knowledgereq = knowledgereq;
    }

    public MultiLangModel getSkillreq() {
        return skillreq;
    }

    public void setSkillreq(MultiLangModel skillreq) {
        this.skillreq = skillreq;
    }

    public MultiLangModel getAbilityreq() {
        return abilityreq;
    }

    public void setAbilityreq(MultiLangModel abilityreq) {
        this.abilityreq = abilityreq;
    }

    public MultiLangModel getExperiencereq() {
        return experiencereq;
    }

    public void setExperiencereq(MultiLangModel experiencereq) {
        this.experiencereq = experiencereq;
    }

    /**
     * Update and Insert declare no methods, and this class does not implement either of them.
     */
    public interface Update {
    }

    public interface Insert {
    }
}
