// Stand-in for the Kingdee HR base platform's history model (kd.hr.hbp): current rows and their dated versions in the in-memory store.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelController {

    private static final Date END_DATE = DynamicProperty.toDate("2999-12-31");
    private static final List<String> VERSION_FIELDS = Arrays.asList("id", "boid", "iscurrentversion");
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /** New data becomes a current row plus its first version; known data (boid of a current row) gets a new version at its bsed. */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(param.getEntityNumber());
        List<DynamicObject> written = new ArrayList<>();
        for (DynamicObject dyn : param.getHisDyns()) {
            long boid = dyn.getLong("boid");
            DynamicObject current = boid == 0L ? null
                    : helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", boid), new QFilter("iscurrentversion", "=", "1")});
            Date bsed = dyn.getDate("bsed") == null ? HRDateTimeUtils.getNowDate() : HRDateTimeUtils.truncateDate(dyn.getDate("bsed"));
            if (current == null) {
                written.addAll(saveNew(helper, dyn, bsed));
            } else {
                written.addAll(saveVersion(helper, current, dyn, bsed));
            }
        }
        VersionChangeRespData data = new VersionChangeRespData();
        data.setNewDynamicObjects(written.toArray(new DynamicObject[0]));
        return HisResponse.success(data);
    }

    private List<DynamicObject> saveNew(HRBaseServiceHelper helper, DynamicObject dyn, Date bsed) {
        long id = dyn.getLong("id") == 0L ? ORM.create().genLongId(helper.getEntityName()) : dyn.getLong("id");
        DynamicObject current = copy(helper, dyn, null);
        current.set("id", id);
        current.set("iscurrentversion", true);
        DynamicObject version = copy(helper, dyn, null);
        version.set("id", ORM.create().genLongId(helper.getEntityName()));
        version.set("iscurrentversion", false);
        for (DynamicObject row : new DynamicObject[]{current, version}) {
            row.set("boid", id);
            row.set("bsed", bsed);
            row.set("bsled", END_DATE);
            row.set("firstbsed", bsed);
            row.set("datastatus", status(bsed, END_DATE));
            if (row.containsProperty("enable") && row.get("enable") == null) {
                row.set("enable", "1");
            }
            helper.saveOne(row);
        }
        return Arrays.asList(current, version);
    }

    private List<DynamicObject> saveVersion(HRBaseServiceHelper helper, DynamicObject current, DynamicObject dyn, Date bsed) {
        long boid = current.getLong("id");
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")}, "bsed asc");
        DynamicObject version = copy(helper, dyn, current);
        version.set("id", ORM.create().genLongId(helper.getEntityName()));
        version.set("boid", boid);
        version.set("iscurrentversion", false);
        version.set("bsed", bsed);
        Date next = null;
        Date first = bsed;
        for (DynamicObject old : versions) {
            Date oldBsed = old.getDate("bsed");
            if (oldBsed.equals(bsed)) {
                old.set("datastatus", "-2");
                helper.saveOne(old);
                continue;
            }
            if (oldBsed.before(bsed) && !old.getDate("bsled").before(bsed)) {
                old.set("bsled", HRDateTimeUtils.addDay(bsed, -1L));
                old.set("datastatus", status(oldBsed, old.getDate("bsled")));
                helper.saveOne(old);
            } else if (oldBsed.after(bsed) && (next == null || oldBsed.before(next))) {
                next = oldBsed;
            }
            first = oldBsed.before(first) ? oldBsed : first;
        }
        version.set("bsled", next == null ? END_DATE : HRDateTimeUtils.addDay(next, -1L));
        version.set("datastatus", status(bsed, version.getDate("bsled")));
        DynamicObject latest = version;
        for (DynamicObject old : versions) {
            if (!"-2".equals(old.getString("datastatus")) && old.getDate("bsed").after(latest.getDate("bsed"))) {
                latest = old;
            }
        }
        version.set("firstbsed", first);
        helper.saveOne(version);
        DynamicObject refreshed = copy(helper, latest, current);
        refreshed.set("id", boid);
        refreshed.set("boid", boid);
        refreshed.set("iscurrentversion", true);
        refreshed.set("firstbsed", first);
        helper.saveOne(refreshed);
        return Arrays.asList(refreshed, version);
    }

    /** A new object of the entity: the base's values (if any), then the source's held values; entries are copied as new rows. */
    private static DynamicObject copy(HRBaseServiceHelper helper, DynamicObject source, DynamicObject base) {
        DynamicObject target = helper.generateEmptyDynamicObject();
        for (DynamicObject from : base == null ? new DynamicObject[]{source} : new DynamicObject[]{base, source}) {
            for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (VERSION_FIELDS.contains(name) || !from.hasValue(name)) {
                    continue;
                }
                Object value = from.getValue(name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject newRow = rows.addNew();
                        for (IDataEntityProperty field : row.getDataEntityType().getProperties()) {
                            if (!"id".equals(field.getName()) && row.hasValue(field.getName())) {
                                newRow.set(field.getName(), row.getValue(field.getName()));
                            }
                        }
                    }
                } else {
                    target.set(name, value);
                }
            }
        }
        return target;
    }

    private static String status(Date bsed, Date bsled) {
        Date today = HRDateTimeUtils.getNowDate();
        if (bsed.after(today)) {
            return "-1";
        }
        return bsled != null && bsled.before(today) ? "2" : "1";
    }
}
