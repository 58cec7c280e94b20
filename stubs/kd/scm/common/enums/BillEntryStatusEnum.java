// Stand-in for the vendor's BillEntryStatusEnum: entry row status codes (entrystatus).
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    COMMON("A");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
