// Stand-in for the vendor's ExchangeHelper: exchange rates from bd_exrate records (1 orgcurrency = excval currency, valid effectdate..expirydate).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class ExchangeHelper {
    /**
     * Units of the source currency worth one unit of the target currency today (what the hall
     * divides a source amount by): a record target -> source gives excval, a record source ->
     * target gives 1 / excval. null when neither exists.
     */
    public static BigDecimal getExChangeRateByOrg(Long srcCurrencyId, Long targetCurrencyId, Long companyId) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(targetCurrencyId, srcCurrencyId);
        if (rate != null) {
            return rate;
        }
        rate = rate(srcCurrencyId, targetCurrencyId);
        return rate == null || rate.signum() == 0 ? null : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    // The newest valid rate from one currency to another.
    private static BigDecimal rate(Long from, Long to) {
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("orgcurrency", "=", from).and("currency", "=", to).and("effectdate", "<=", now);
        DynamicObject best = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,effectdate,expirydate", new QFilter[] {filter})) {
            Date exp = row.getDate("expirydate");
            if ((exp == null || !DateUtil.getFormatEndDate(exp).before(now)) && (best == null || row.getDate("effectdate").after(best.getDate("effectdate")))) {
                best = row;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
