// Stand-in for the sourcing app's SouInquiryRelationServiceImp: reads the links from the quote rows' srcentryid.
package kd.scm.sou.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SouInquiryRelationServiceImp {

    /** Quote entry id -> inquiry entry id, for the quote rows of those inquiries made from those inquiry rows. */
    public Map<Long, Long> getInquiryQuoteRelationByInquiryEntryIds(Set<Long> inquiryIds, Set<Long> inquiryEntryIds) {
        Map<Long, Long> relation = new HashMap<>();
        if (inquiryIds == null || inquiryIds.isEmpty() || inquiryEntryIds == null || inquiryEntryIds.isEmpty()) {
            return relation;
        }
        List<String> billNos = new ArrayList<>();
        for (DynamicObject inquiry : QueryServiceHelper.query("quo_inquiry", "billno", new QFilter[]{new QFilter("id", "in", inquiryIds)})) {
            billNos.add(inquiry.getString("billno"));
        }
        List<String> srcEntryIds = new ArrayList<>();
        for (Long id : inquiryEntryIds) {
            srcEntryIds.add(String.valueOf(id));
        }
        QFilter filter = new QFilter("inquiryno", "in", billNos).and("materialentry.srcentryid", "in", srcEntryIds);
        for (DynamicObject row : QueryServiceHelper.query("quo_quote", "materialentry.id entryid,materialentry.srcentryid srcentryid",
                new QFilter[]{filter})) {
            relation.put(row.getLong("entryid"), Long.valueOf(row.getString("srcentryid")));
        }
        return relation;
    }
}
