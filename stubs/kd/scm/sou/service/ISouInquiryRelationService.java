// Stand-in for the sourcing app's ISouInquiryRelationService: links between inquiry rows and the quote rows made from them.
package kd.scm.sou.service;

import java.util.Map;
import java.util.Set;

public interface ISouInquiryRelationService {
    Map<Long, Long> getInquiryQuoteRelationByInquiryEntryIds(Set<Long> inquiryIds, Set<Long> inquiryEntryIds);
}
