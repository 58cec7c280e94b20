// Stand-in for the vendor's soucore SupplierQuoteInfo: one supplier's latest quote per subject.
package kd.scm.soucore.entity;

import java.util.HashMap;
import java.util.Map;

public class SupplierQuoteInfo {
    private final Map<Long, SubjectMatterPriceInfo> bidMatterPriceInfoHashMap = new HashMap<>();

    public Map<Long, SubjectMatterPriceInfo> getBidMatterPriceInfoHashMap() {
        return bidMatterPriceInfoHashMap;
    }
}
