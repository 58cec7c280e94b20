// Stand-in for the vendor's CalImpl: recalculates the current entry row (prices, amounts, tax) after a field change.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.enums.TaxTypeEnum;

public class CalImpl implements ICal {
    static final List<String> CAL_FIELDS = Arrays.asList("qty", "price", "taxprice", "taxrate", "taxrateid");
    private static final List<String> RESULT_FIELDS = Arrays.asList("taxrate", "price", "taxprice", "amount", "tax", "taxamount");

    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        if (!CAL_FIELDS.contains(propertyName)) {
            return;
        }
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0 || row >= model.getEntryRowCount(entryKey)) {
            return;
        }
        DynamicObject bill = model.getDataEntity();
        DynamicObject entryRow = model.getEntryRowEntity(entryKey, row);
        if (!has(entryRow, propertyName)) {
            return;
        }
        calRow(bill, entryRow, bill.getString("taxtype"), propertyName);
        model.beginInit();
        try {
            for (String field : RESULT_FIELDS) {
                if (has(entryRow, field)) {
                    model.setValue(field, entryRow.get(field), row);
                }
            }
        } finally {
            model.endInit();
        }
    }

    // Recalculates one row in place. The changed field decides which price is derived from which;
    // without one (or for qty/tax rate) the price entered under the tax type drives.
    static void calRow(DynamicObject bill, DynamicObject row, String taxType, String changed) {
        DynamicObject curr = currency(bill, row);
        int pp = curr == null ? 2 : curr.getInt("priceprecision");
        int ap = curr == null ? 2 : curr.getInt("amtprecision");
        if ("taxrateid".equals(changed) && has(row, "taxrate")) {
            DynamicObject taxRate = row.getDynamicObject("taxrateid");
            row.set("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"));
        }
        BigDecimal rate = row.getBigDecimal("taxrate");
        boolean inPrice = TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
        boolean priceDrives = "price".equals(changed)
                || !"taxprice".equals(changed) && TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType);
        BigDecimal price = row.getBigDecimal("price");
        BigDecimal taxPrice = row.getBigDecimal("taxprice");
        if (priceDrives) {
            taxPrice = inPrice ? CalculateUtils.calTaxPriceIsPriceInTax(price, rate, pp) : CalculateUtils.calTaxPrice(price, rate, pp);
        } else {
            price = inPrice ? CalculateUtils.calPriceIsPriceInTax(taxPrice, rate, pp) : CalculateUtils.calPrice(taxPrice, rate, pp);
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal amount = CalculateUtils.calAmount(qty, price, ap);
        BigDecimal taxAmount = CalculateUtils.calAmount(qty, taxPrice, ap);
        set(row, "price", price);
        set(row, "taxprice", taxPrice);
        set(row, "amount", amount);
        set(row, "taxamount", taxAmount);
        set(row, "tax", taxAmount.subtract(amount));
    }

    // The row's own quote currency when it has one, else the bill's currency.
    static DynamicObject currency(DynamicObject bill, DynamicObject row) {
        if (has(row, "quotecurr") && row.getDynamicObject("quotecurr") != null) {
            return row.getDynamicObject("quotecurr");
        }
        for (String key : new String[] {"curr", "currency"}) {
            if (has(bill, key) && bill.getDynamicObject(key) != null) {
                return bill.getDynamicObject(key);
            }
        }
        return null;
    }

    static boolean has(DynamicObject obj, String field) {
        return obj.getDynamicObjectType().getProperty(field) != null;
    }

    private static void set(DynamicObject row, String field, BigDecimal value) {
        if (has(row, field)) {
            row.set(field, value);
        }
    }
}
