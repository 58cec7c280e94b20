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
     * The settlement currency and every currency linked to it by a bd_exrate record (orgcur, cur, effectdate,
     * expirydate, as ExchangeHelper reads them) in force on rateDate (any date when null). The stand-in keeps
     * one rate table, so the exchange-rate type is not told apart.
     */
    public static QFilter getCurrencyFilter(DynamicObject exchangeType, DynamicObject currency, Date rateDate) {
        Object settle = currency.getPkValue();
        List<Object> ids = new ArrayList<>();
        ids.add(settle);
        QFilter filter = new QFilter("cur", "=", settle).or("orgcur", "=", settle);
        for (DynamicObject rate : QueryServiceHelper.query("bd_exrate", "orgcur,cur,effectdate,expirydate", filter.toArray())) {
            Date from = rate.getDate("effectdate");
            Date to = rate.getDate("expirydate");
            if (rateDate == null || (from == null || !from.after(rateDate)) && (to == null || !to.before(rateDate))) {
                ids.add(String.valueOf(settle).equals(String.valueOf(rate.get("cur"))) ? rate.get("orgcur") : rate.get("cur"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
