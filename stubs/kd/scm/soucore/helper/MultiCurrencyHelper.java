// Stand-in for the vendor's soucore MultiCurrencyHelper: which currencies may be quoted against a settlement currency.
package kd.scm.soucore.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MultiCurrencyHelper {

    /**
     * The settlement currency and every currency linked to it by a bd_exrate record of the exchange-rate type
     * (exratetable; orgcurrency, currency, effectdate, expirydate as ExchangeHelper reads them) in force on
     * rateDate (any date when null).
     */
    public static QFilter getCurrencyFilter(DynamicObject exchangeType, DynamicObject currency, Date rateDate) {
        Object settle = currency.getPkValue();
        List<Object> ids = new ArrayList<>();
        ids.add(settle);
        QFilter filter = new QFilter("currency", "=", settle).or("orgcurrency", "=", settle);
        filter = new QFilter("exratetable", "=", exchangeType.getPkValue()).and(filter);
        for (DynamicObject rate : QueryServiceHelper.query("bd_exrate", "orgcurrency,currency,effectdate,expirydate", filter.toArray())) {
            Date from = rate.getDate("effectdate");
            Date to = rate.getDate("expirydate");
            if (rateDate == null || (from == null || !from.after(rateDate)) && (to == null || !to.before(rateDate))) {
                ids.add(String.valueOf(settle).equals(String.valueOf(rate.get("currency"))) ? rate.get("orgcurrency") : rate.get("currency"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
