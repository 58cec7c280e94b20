package kd.scm.quo.service;

import java.math.BigDecimal;

/**
 * Quote tool limits.
 */
public class QuoteToolServiceImp {

    /** A quote amount at or above this cannot be submitted. */
    public static final BigDecimal MAX_QUOTE_PRICE = new BigDecimal("9999999999999");
}
