// Stand-in for the vendor's TaxTypeEnum: tax type codes (taxtype) and which price is entered.
package kd.scm.common.enums;

public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1", "价外税（录入含税单价）"),
    TAXSEXPRICE_EXTAX("2", "价外税（录入不含税单价）"),
    TAXSINPRICE_INTAX("3", "价内税");

    private final String val;
    private final String name;

    TaxTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
