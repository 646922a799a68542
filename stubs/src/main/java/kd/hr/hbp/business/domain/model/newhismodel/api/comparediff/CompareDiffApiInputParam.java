// Stand-in for the Kingdee HR base platform (kd.hr.hbp): the input of a compare with the stored current rows.
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CompareDiffApiInputParam {

    private String entityNumber;
    private DynamicObject[] dynamicObjects = new DynamicObject[0];
    private Set<String> ignoreFields = new HashSet<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Set<String> getIgnoreFields() {
        return ignoreFields;
    }

    public void setIgnoreFields(Set<String> ignoreFields) {
        this.ignoreFields = ignoreFields;
    }
}
