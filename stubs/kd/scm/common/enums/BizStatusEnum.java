// Stand-in for the vendor's BizStatusEnum: inquiry business status codes (bizstatus).
package kd.scm.common.enums;

public enum BizStatusEnum {
    ENROLMENT("A"),
    END("C");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
