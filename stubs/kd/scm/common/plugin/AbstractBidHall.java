// Stand-in for the vendor's AbstractBidHall: drives a bid hall page (first load, countdowns, refresh on new quotes).
package kd.scm.common.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;

/**
 * On creating the page the bill is loaded and bound (refresh(null, true)). Countdown "countdownap" shows the
 * remaining bid time; when it ends the page is rebound from a fresh load. Countdown "autorefresh_cd" ticks
 * every getRefreshTime() seconds and rebinds only when the app cache holds a quote time for the bill other
 * than the one last bound (a quote was saved since); during such a timed refresh the page cache holds
 * "hasCache", so the page updates its rows instead of rebuilding them.
 */
public abstract class AbstractBidHall extends AbstractFormPlugin implements CountDownListener {
    private static final String REST_COUNTDOWN = "countdownap";
    private static final String REFRESH_COUNTDOWN = "autorefresh_cd";
    private static final String BILL_ID = "bidhall_billid";
    private static final String SEEN_QUOTE_TIME = "bidhall_quotetime";

    @Override
    public void initialize() {
        super.initialize();
        for (String key : new String[]{REST_COUNTDOWN, REFRESH_COUNTDOWN}) {
            CountDown countDown = getControl(key);
            if (countDown != null) {
                countDown.addCountDownListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refresh(null, true);
        CountDown autoRefresh = getControl(REFRESH_COUNTDOWN);
        if (autoRefresh != null) {
            autoRefresh.setDuration(getRefreshTime());
        }
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDown countDown = (CountDown) evt.getSource();
        if (REFRESH_COUNTDOWN.equals(countDown.getKey())) {
            getPageCache().put("hasCache", "1");
            try {
                refresh(null, false);
            } finally {
                getPageCache().remove("hasCache");
            }
            countDown.setDuration(getRefreshTime());
        } else {
            refresh(null, true);
        }
    }

    protected abstract DynamicObject getSouBidBill();

    /** Binds the given bill, or the one needFresh(force) gives. */
    protected abstract void refresh(DynamicObject bidBill, boolean force);

    /** The bill freshly loaded when forced or when a quote was saved since the last bind; else null. */
    protected DynamicObject needFresh(boolean force) {
        if (!force) {
            String billId = getPageCache().get(BILL_ID);
            String quoteTime = billId == null ? null : getAppCache().get(billId);
            if (quoteTime == null || quoteTime.equals(getPageCache().get(SEEN_QUOTE_TIME))) {
                return null;
            }
        }
        return getSouBidBill();
    }

    /** Seconds between two checks for new quotes. */
    protected abstract int getRefreshTime();

    /** Shared by all pages: bill id -> time of its latest saved quote. */
    protected IPageCache getAppCache() {
        return PageCache.app();
    }

    /** The quote trend label (display text of the combo value). */
    protected void setBidRuleInfo(DynamicObject bidBill) {
        Label trend = getControl("quotationtrend");
        DynamicProperty prop = bidBill.getDynamicObjectType().getProperty("quotationtrend");
        if (trend != null && prop instanceof ComboProp) {
            trend.setText(((ComboProp) prop).getItemByName(bidBill.getString("quotationtrend")));
        }
    }

    /**
     * Remaining time into the countdown (paused at zero and while the bid is paused) and the labels days,
     * hours, minutes, seconds; then the buttons through changeBtnEnable. Notes the bill and its quote time as bound.
     */
    protected void setRestOfTime(DynamicObject bidBill) {
        String billId = String.valueOf(bidBill.getPkValue());
        getPageCache().put(BILL_ID, billId);
        getPageCache().put(SEEN_QUOTE_TIME, getAppCache().get(billId));
        long seconds = Math.max(0L, SouBidHallUtil.getRestOfTime(bidBill)) / 1000L;
        setLabel("days", seconds / 86400L);
        setLabel("hours", seconds % 86400L / 3600L);
        setLabel("minutes", seconds % 3600L / 60L);
        setLabel("seconds", seconds % 60L);
        CountDown countDown = getControl(REST_COUNTDOWN);
        if (countDown != null) {
            countDown.setDuration((int) seconds);
            if (seconds == 0L || BidStatusEnum.PAUSED.getVal().equals(bidBill.getString("bidstatus"))) {
                countDown.pause();
            }
        }
        changeBtnEnable(bidBill, this);
    }

    /** The page's buttons for the bill's status and remaining time. */
    protected abstract void changeBtnEnable(DynamicObject bidBill, AbstractBidHall plugin);

    private void setLabel(String key, long value) {
        Label label = getControl(key);
        if (label != null) {
            label.setText(String.valueOf(value));
        }
    }
}
