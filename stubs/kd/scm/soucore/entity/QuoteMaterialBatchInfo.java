// Stand-in for the vendor's soucore QuoteMaterialBatchInfo: a reference row and the rows to fill from it.
package kd.scm.soucore.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteMaterialBatchInfo {
    private DynamicObject referenceRow;
    private final Map<String, DynamicObject> quoteMaterialBatchInfoMap = new LinkedHashMap<>();

    public DynamicObject getReferenceRow() {
        return referenceRow;
    }

    public void setReferenceRow(DynamicObject referenceRow) {
        this.referenceRow = referenceRow;
    }

    /** entryid -> row to fill. */
    public Map<String, DynamicObject> getQuoteMaterialBatchInfoMap() {
        return quoteMaterialBatchInfoMap;
    }
}
