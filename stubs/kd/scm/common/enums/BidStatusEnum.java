// Stand-in for the vendor's BidStatusEnum: bid bill status codes (bidstatus) with their names.
package kd.scm.common.enums;

public enum BidStatusEnum {
    ENROLMENT("A", "报名中"),
    DEADLINE("B", "报名截止"),
    BIDDING("C", "竞价中"),
    PAUSED("D", "已暂停"),
    CONFIRMED("E", "已定标"),
    END("F", "已结束"),
    TERMINATED("G", "已终止"),
    EVALUATING("H", "评标中");

    private final String val;
    private final String name;

    BidStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static BidStatusEnum fromVal(String val) {
        for (BidStatusEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
