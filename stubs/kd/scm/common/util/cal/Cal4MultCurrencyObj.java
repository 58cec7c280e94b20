// Stand-in for the vendor's Cal4MultCurrencyObj: recalculates a whole multi-currency bill in memory.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class Cal4MultCurrencyObj {
    public Cal4MultCurrencyObj() {
    }

    // Every row: prices and amounts from the price entered under the bill's tax type.
    public void reCalBill(DynamicObject bill, String entryKey) {
        String taxType = bill.getString("taxtype");
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            CalImpl.calRow(bill, row, taxType, null);
        }
    }

    // Head totals in the bill currency (sumamount, sumtax, sumtaxamount, where the bill has them):
    // each row's amounts times its exchange rate (exrate, 1 when absent).
    public static void calCost(DynamicObject bill, String entryKey) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal rate = CalImpl.has(row, "exrate") ? row.getBigDecimal("exrate") : BigDecimal.ONE;
            rate = rate.signum() == 0 ? BigDecimal.ONE : rate;
            amount = amount.add(value(row, "amount").multiply(rate));
            tax = tax.add(value(row, "tax").multiply(rate));
            taxAmount = taxAmount.add(value(row, "taxamount").multiply(rate));
        }
        DynamicObject curr = CalImpl.has(bill, "curr") ? bill.getDynamicObject("curr") : null;
        int ap = curr == null ? 2 : curr.getInt("amtprecision");
        setHead(bill, "sumamount", amount, ap);
        setHead(bill, "sumtax", tax, ap);
        setHead(bill, "sumtaxamount", taxAmount, ap);
    }

    private static BigDecimal value(DynamicObject row, String field) {
        return CalImpl.has(row, field) ? row.getBigDecimal(field) : BigDecimal.ZERO;
    }

    private static void setHead(DynamicObject bill, String field, BigDecimal value, int scale) {
        if (CalImpl.has(bill, field)) {
            bill.set(field, value.setScale(scale, RoundingMode.HALF_UP));
        }
    }
}
