package kd.scm.quo.service;

import java.util.Map;

/**
 * Supplier-side inquiry actions.
 */
public interface IQuoInquiryService {

    /** May the current user decline quoting: "succed" "true"/"false", "message". */
    Map<String, Object> verifyUnQuote(Object inquiryPk);

    /** Records the decline; false when nothing was recorded. */
    boolean confirmUnquote(Object inquiryPk);
}
