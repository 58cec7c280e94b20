/*
 * Runs a supplier's live bidding-hall page for one bid bill. It loads the bill named by the
 * "bidBillId" custom parameter, fills labels, fields and the quote-history grid, signs the user's
 * supplier in, and lets the supplier step, check and submit a price. Toolbar operations reach add,
 * reduce, commit and refresh through afterDoOperation, while two countdowns drive a per-second
 * poll and a single reload when the deadline timer first ends. Rule values, precisions and ids are
 * cached as strings in the page cache so later events can compute without reloading, which means
 * bindDataAndSignIn must run first. Amounts are shown in the chosen quote currency but stored and
 * checked in the settlement currency, converted through the exchangerate field.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.helper.IPHelper;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.soucore.entity.BidInfo;
import kd.scm.soucore.entity.BidMatterPriceInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.entity.SupplierQuoteInfo;
import kd.scm.soucore.helper.BidInfoHelper;

/**
 * Form plugin that also listens to countdown controls. It holds no instance fields, so all state
 * between events lives in the page cache and the data model.
 */
public class QuoBidHallPlugin extends AbstractQuoFormPlugin implements CountDownListener {

    private static final Log log = LogFactory.getLog(QuoBidHallPlugin.class);

    /**
     * Entry key of the per-supplier sign-in rows on the bid bill.
     */
    private static final String SUPQUOENTRY = "supquoentry";

    /**
     * Entry key of the quote history rows; saveQuoteInfo appends one row per accepted quote.
     */
    private static final String QUOENTRY = "quoentry";

    /**
     * Operation keys matched in afterDoOperation; ADD and REDUCE also select the step direction in
     * calCommitQuoAmt.
     */
    private final static String ADD = "add";

    private final static String REDUCE = "reduce";

    private final static String COMMIT = "commit";

    private final static String REFRESH = "refresh";

    /**
     * Subscribes to both countdowns, so onCountDownEnd receives the deadline timer "countdownap"
     * and the polling timer "autorefresh_cd". Either control may be missing from the form and is
     * then skipped.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        CountDown countdown = getControl("countdownap");
        if (countdown != null) {
            countdown.addCountDownListener(this);
        }
        CountDown autorefresh_cd = getControl("autorefresh_cd");
        if (autorefresh_cd != null) {
            autorefresh_cd.addCountDownListener(this);
        }
    }

    /**
     * Binds the bill and then starts the polling timer at one second. onCountDownEnd resets it to
     * one second on every end, which produces a steady per-second tick.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bindDataAndSignIn();
        //设置秒级别自动刷新
        setAutoRefreshTime(1);
    }

    /**
     * Order matters: setCurrencyAndExchange must run before setQuoInfo, because setQuoInfo reads
     * the exchangerate field and the "quoamtprecision" cache entry that it writes. setBidRuleInfo
     * fills the cache values that calCommitQuoAmt and commit read later. With no bill id parameter
     * nothing is bound and the cache stays empty.
     */
    private void bindDataAndSignIn() {

        //读取竞价单信息
        DynamicObject quoBidBill = getQuoBidBill();
        if (quoBidBill == null) {
            return;
        }

        //加载标题
        setTitle(quoBidBill);
        //加载币别符号
        setCurrencySign(quoBidBill);
        //加载竞价状态
        setBidStatus(quoBidBill);
        //加载剩余时间
        setRestOfTime(quoBidBill);
        //加载竞价规则信息
        setBidRuleInfo(quoBidBill);
        //初始化供应商报价信息
        setSupQuoInfo(quoBidBill);
        // 设置页面中报价货币和汇率
        setCurrencyAndExchange(quoBidBill);
        // 设置页面中我要报价和最新报价信息
        setQuoInfo(quoBidBill);
        // 设置本轮报价的按钮是否允许可以操作
        setFreeQuote(quoBidBill);

        // These cache entries feed propertyChanged. "settCurrency" is compared with the newly
        // chosen quote currency, "purorg" locates the company for the exchange-rate lookup, and
        // "maxamount" is the starting price for a supplier who has not quoted yet.
        DynamicObject currency = quoBidBill.getDynamicObject("curr");
        getPageCache().put("settCurrency", currency.getPkValue().toString());

        DynamicObject purorg = quoBidBill.getDynamicObject("org");
        getPageCache().put("purorg", purorg.getPkValue().toString());

        getPageCache().put("maxamount", quoBidBill.get("maxamount").toString());

        // 供应商签到
        signIn(quoBidBill);
    }

    /**
     * 供应商签到
     */
    private void signIn(DynamicObject quoBidBill) {
        DynamicObjectCollection supquoentry = quoBidBill.getDynamicObjectCollection(SUPQUOENTRY);

        DynamicObject supplierByCurrentUser = getSupplierByCurrentUser(quoBidBill);

        if (supplierByCurrentUser == null) {
            return;
        }
        boolean needSignFlag = false;
        for (DynamicObject entry : supquoentry) {
            boolean signin = entry.getBoolean("signin");
            // Rows that are already signed keep their original user and time.
            if (signin) continue;
            if (supplierByCurrentUser.getLong("id") != entry.getLong("entrysupplier.id")) {
                continue;
            }
            needSignFlag = true;
            entry.set("signin", "1");
            entry.set("signuser", RequestContext.get().getCurrUserId());
            entry.set("signtime", TimeServiceHelper.now());
        }
        if (needSignFlag) {
            SaveServiceHelper.save(quoBidBill.getDataEntityType(), new Object[]{quoBidBill});
        }

    }

    /**
     * "becommitquo" can be typed into only while bidding and only when the bill allows free
     * quoting. Otherwise the supplier can change it solely through the add and reduce steps.
     */
    private void setFreeQuote(DynamicObject quoBidBill) {
        if (BidStatusEnum.BIDDING.getVal().equals(quoBidBill.getString("bidstatus"))) {
            getView().setEnable(quoBidBill.getBoolean("isfreequote"), "becommitquo");
        } else {
            getView().setEnable(Boolean.FALSE, "becommitquo");
        }
    }

    /**
     * For "autorefresh_cd", each tick redraws status, market prices and timer only when the status
     * is bidding, paused or ended and isRefresh reports a change, then restarts the one-second
     * timer. For the deadline timer, only the first end (no "firstEnd" cache entry) reloads
     * history and quote info, waits two seconds, recomputes the remaining time and sets
     * "firstEnd", so later ends do nothing.
     */
    @Override
    public void onCountDownEnd(CountDownEvent countDownEvt) {
        IPageCache cache = getPageCache();
        String first = cache.get("firstEnd");
        CountDown countDown = (CountDown) countDownEvt.getSource();
        if ("autorefresh_cd".equals(countDown.getKey())) {
            // Holds the raw status that setBidStatus last wrote into the model.
            String bidStatus = (String) getModel().getValue("bidstatusval");
            // isRefresh has cache side effects, and short-circuiting means its tick counter
            // advances only while the status is one of these three.
            if ((bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus
                    .equals(BidStatusEnum.PAUSED.getVal()) || bidStatus.equals(BidStatusEnum.END.getVal()))
                    && isRefresh()) {
                DynamicObject bidBill = getQuoBidBill();
                if (null != bidBill) {
                    setBidStatus(bidBill);
                    dealNewestQuoInfo(bidBill);
                    setRestOfTime(bidBill);
                }
            }
            //重置自动刷新倒计时
            countDown.setDuration(1);
        } else {
            DynamicObject bidBill = getQuoBidBill();
            // 首次倒计时结束时刷新一次页面数据
            if (first == null && bidBill != null) {
                //初始化供应商报价信息
                setSupQuoInfo(bidBill);
                // 设置页面中我要报价和最新报价信息
                setQuoInfo(bidBill);

                // Blocks this event for two seconds before the remaining time is read once more
                // from the already loaded bill.
                try {
                    // 等待两秒后再加载剩余时间
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.error(e);
                }
                //再次加载一次剩余时间
                setRestOfTime(bidBill);
                cache.put("firstEnd", "1");
            }
        }

    }

    /**
     * Decides whether a polling tick should redraw. It returns true when the stored status differs
     * from the cached "bidstatus" (so the first call with an empty cache is true), on every fourth
     * tick of the "curSecond" counter, or when a new delay has started. Each true branch updates
     * its cache value, so one change is reported once.
     */
    public boolean isRefresh() {
        DynamicObject bidBill = getQuoBidBill();
        String curBidStatus = getPageCache().get("bidstatus");
        if (null == bidBill) {
            return false;
        }
        String newBidStatus = bidBill.getString("bidstatus");

        if (!StringUtils.equals(curBidStatus, newBidStatus)) {
            getPageCache().put("bidstatus", newBidStatus);
            return true;
        }

        // Counter trace: absent → stores "1"; later ticks store 2, 3 and 4; the tick that reads 4
        // returns true and stores 1 again. So after the first cycle it fires every fourth tick.
        String curSecond = getPageCache().get("curSecond");
        if (null != curSecond) {
            int curSecondInt = Integer.parseInt(curSecond);
            if (curSecondInt % 4 == 0) {
                curSecondInt = 1;
                getPageCache().put("curSecond", String.valueOf(curSecondInt));
                return true;
            } else {
                getPageCache().put("curSecond", String.valueOf(++curSecondInt));
            }
        } else {
            getPageCache().put("curSecond", "1");
        }

        String delaytimeStr = getPageCache().get("delaytime");
        long delaytime = delaytimeStr == null ? 0l : Long.parseLong(delaytimeStr);

        // delay() stamps pausetime and pausestarttime with the same instant, which this equality
        // matches. The cached "delaytime" holds that instant in milliseconds, not a duration, so
        // each new extension triggers exactly one redraw.
        Date pausetime = bidBill.getDate("pausetime");
        Date pausestarttime = bidBill.getDate("pausestarttime");
        if (null != pausetime && null != pausestarttime && pausetime.getTime() == pausestarttime.getTime()) {
            if (delaytime != pausetime.getTime()) {
                getPageCache().put("delaytime", String.valueOf(pausetime.getTime()));
                return true;
            }
        }
        return false;

    }

    /**
     * 加载设置标题
     */
    private void setTitle(DynamicObject quoBidBill) {
        IFormView view = getView();
        DynamicObject org = quoBidBill.getDynamicObject("org");
        String name = quoBidBill.getString("name");
        Label titleLabel = view.getControl("title");
        StringBuilder titleSb = new StringBuilder();
        titleSb.append(MessageFormat.format(ResManager.loadKDString("{0}(发起方：{1}--供应商：", "QuoBidHallPlugin_0", "scm-quo-formplugin", new Object[0]), name, org.getString("name")));
        DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
        if (supplier != null) {
            titleSb.append(supplier.getString("name"));
        }
        titleSb.append(')');
        titleLabel.setText(titleSb.toString());
    }

    /**
     * 加载币别符号
     */
    private void setCurrencySign(DynamicObject quoBidBill) {
        DynamicObject currency = quoBidBill.getDynamicObject("curr");
        Label newQuoteCurrSignLabel = getView().getControl("newquotecurrsign");
        String currSign = currency.getString("sign");
        if (null != newQuoteCurrSignLabel) {
            newQuoteCurrSignLabel.setText(currSign);
        }
        Label myNewQuoteCurrSignLabel = getView().getControl("mynewquotecurrsign");
        if (null != myNewQuoteCurrSignLabel) {
            myNewQuoteCurrSignLabel.setText(currSign);
        }
        // 设置结算币别精度到缓存中
        getPageCache().put("settamtprecision", currency.getInt("amtprecision") + "");
    }

    /**
     * Loads a fresh copy of the bill on every call, by the id in the "bidBillId" custom parameter,
     * with header fields, both entries, the currency sign and precision, and bidrestoftime. It
     * returns null when the parameter is missing or no row matches. Because every call reloads,
     * callers see quotes that other suppliers saved in the meantime.
     */
    private DynamicObject getQuoBidBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if (bidBillIdObj == null) {
            return null;
        }
        // Filter shape is field → (operator → value), here "id" equal to the parsed bill id.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", QUOENTRY, false);
        // 同时查询币别符号、币别精度和剩余时间
        selectFields += ",curr.sign,curr.amtprecision,bidrestoftime";
        DynamicObject[] objs = ORMUtil.load("quo_bidbill", selectFields, params);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * 根据当前用户获取用户分录中的供应商主键(当前用户有多家供应商则取第一个匹配的)
     */
    private String getSupplierPkByCurrentUser(DynamicObject quoBidBill) {
        IPageCache cache = getPageCache();
        String supplierPk = cache.get("supplierPk");
        if (supplierPk != null) {
            return supplierPk;
        }
        DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
        if (supplier != null) {
            supplierPk = supplier.getPkValue().toString();
            cache.put("supplierPk", supplierPk);
        }
        return supplierPk;
    }

    /**
     * Walks the sign-in rows in stored order and returns the first entry supplier whose id is
     * among the suppliers linked to the current user through the business-partner lookup. Rows
     * without a supplier or key are skipped. A key that does not parse as a long ends the scan
     * with null.
     */
    private DynamicObject getSupplierByCurrentUser(DynamicObject quoBidBill) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        DynamicObjectCollection cols = quoBidBill.getDynamicObjectCollection(SUPQUOENTRY);
        for (DynamicObject col : cols) {
            DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
            if (suppliers == null || entrysupplier == null) {
                continue;
            }
            Object pkValue = entrysupplier.getPkValue();
            if (pkValue == null) {
                continue;
            }
            Long supplierId;
            try {
                supplierId = Long.parseLong(pkValue.toString());
            } catch (NumberFormatException e) {
                break;
            }

            if (suppliers.contains(supplierId)) {
                return entrysupplier;
            }
        }
        return null;
    }

    /**
     * 加载剩余时间
     */
    private void setRestOfTime(DynamicObject quoBidBill) {
        IFormView view = getView();
        String bidStatus = quoBidBill.getString("bidstatus");
        CountDown countdown = getControl("countdownap");
        long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
        // Each unit subtracts the larger units already taken, and seconds use whole-second
        // division, so leftover milliseconds are dropped: 3,723,999 ms gives 0 days, 1 h, 2 min, 3
        // s.
        long days = restOfTime / (1000 * 60 * 60 * 24), hours = (restOfTime - days * (1000 * 60 * 60 * 24))
                / (1000 * 60 * 60), minutes = (restOfTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60))
                / (1000 * 60), second = (restOfTime / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60);

        Label hoursLabel = view.getControl("hours");
        if (hoursLabel != null) {
            hoursLabel.setText(String.valueOf(hours));
        }
        Label minutesLabel = view.getControl("minutes");
        if (minutesLabel != null) {
            minutesLabel.setText(String.valueOf(minutes));
        }
        Label secondsLabel = view.getControl("seconds");
        if (secondsLabel != null) {
            secondsLabel.setText(String.valueOf(second));
        }
        if (countdown != null) {
            // The duration is the whole seconds left. At zero the timer is paused so it does not
            // keep running.
            countdown.setDuration((int) (restOfTime / 1000));
            if (restOfTime == 0) {
                countdown.pause();
            }
        }

        // While paused, the timer is set to the frozen value and held still, so the displayed
        // clock does not run.
        if (countdown != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
            countdown.setDuration((int) (restOfTime / 1000));
            countdown.pause();
        }

        // This branch only ever disables the quote buttons, outside bidding or paused or when no
        // time remains. setBidStatus is what enables them again.
        if (!(bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal())) ||
                restOfTime <= 0) {
            view.setEnable(Boolean.FALSE, "tbladd", "tblreduce", "tblcommit");
        }

        // Attachments can be used only while bidding or evaluating.
        if (!bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && !bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
            view.setEnable(Boolean.FALSE, "tblattach");
        } else {
            view.setEnable(Boolean.TRUE, "tblattach");
        }

    }

    /**
     * 设置竞价状态
     */
    private void setBidStatus(DynamicObject quoBidBill) {
        String bidStatus = quoBidBill.getString("bidstatus");
        BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
        Label bidStatusLabel = getView().getControl("bidstatus");
        bidStatusLabel.setText(MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "QuoBidHallPlugin_1", "scm-quo-formplugin", new Object[0]), bidStatusEnum.getName()));
        getModel().setValue("bidstatusval", bidStatus);

        IFormView view = getView();
        if (bidStatusEnum.equals(BidStatusEnum.BIDDING)) {
            view.setEnable(Boolean.TRUE, "tbladd", "tblreduce", "tblcommit");
        } else {
            view.setEnable(Boolean.FALSE, "tbladd", "tblreduce", "tblcommit");
        }

    }

    //加载竞价规则信息
    private void setBidRuleInfo(DynamicObject quoBidBill) {
        IPageCache cache = getPageCache();
        IFormView view = getView();
        //开标日期
        Date openDate = quoBidBill.getDate("opendate");
        getModel().setValue("opendate", openDate);
        //竞价时长
        int bidTime = quoBidBill.getInt("bidtime");
        log.info("竞价时长" + bidTime);
        Label bidtimeLabel = view.getControl("bidtime");
        bidtimeLabel.setText(MessageFormat.format(ResManager.loadKDString("{0}分钟", "QuoBidHallPlugin_2", "scm-quo-formplugin", new Object[0]), bidTime));
        // 设置延时竞价信息
        int lasttime = quoBidBill.getInt("lasttime");
        // The delay panel is shown only when a positive trigger window is set. lasttime and
        // delaytime are displayed raw, while delay() treats both as minutes.
        if (lasttime > 0) {
            Label lasttimeLabel = view.getControl("lasttime");
            lasttimeLabel.setText(String.valueOf(lasttime));

            Label delaytimeLabel = view.getControl("delaytime");
            delaytimeLabel.setText(quoBidBill.getString("delaytime"));

            getView().setVisible(Boolean.TRUE, "delayflexpanelap1");
        } else {
            getView().setVisible(Boolean.FALSE, "delayflexpanelap1");
        }
        //================================报价规则信息===================================
        DynamicObject curr = quoBidBill.getDynamicObject("curr");
        BigDecimal bid = BigDecimal.ZERO;
        // This string is used twice: parsed for the displayed base price and cached as
        // "sumTaxamount", which calCommitQuoAmt and commit read.
        String sumTaxamount = String.valueOf(quoBidBill.get("sumtaxamount"));
        String sign = "";
        if (curr != null) {
            sign = curr.getString("sign");
            int precision = (Integer) curr.get("amtprecision");
            // Rounded half up, so 1234.565 at precision 2 becomes 1234.57. The cache below keeps
            // the unrounded string.
            bid = new BigDecimal(sumTaxamount).setScale(precision, BigDecimal.ROUND_HALF_UP);
        } else {
            bid = new BigDecimal(sumTaxamount);
        }
        getModel().setValue("sumtaxamount", bid);

        Label reducetypeLabel = view.getControl("reducetype");
        String reduceType = quoBidBill.getString("reducetype");
        // "A" means the step is a percentage of the base price and "B" a fixed settlement amount.
        // Any other code leaves the label untouched, and neither branch of calCommitQuoAmt
        // applies.
        if (reduceType.equals("A")) {
            reducetypeLabel.setText(ResManager.loadKDString("按比例(%)", "QuoBidHallPlugin_4", "scm-quo-formplugin", new Object[0]));
        } else if (reduceType.equals("B")) {
            reducetypeLabel.setText(MessageFormat.format(ResManager.loadKDString("按金额({0})", "QuoBidHallPlugin_5", "scm-quo-formplugin", new Object[0]), sign));
        }

        String reducePct = String.valueOf(quoBidBill.get("reducepct"));
        getModel().setValue("reducepct", quoBidBill.get("reducepct"));

        Label bidcountLabel = view.getControl("bidcount");
        int bidCount = quoBidBill.getInt("bidcount");
        // A bid count of zero or less means unlimited quotes. setSupQuoInfo and commit skip the
        // limit in that case too.
        if (bidCount > 0) {
            bidcountLabel.setText(MessageFormat.format(ResManager.loadKDString("{0}次", "QuoBidHallPlugin_6", "scm-quo-formplugin", new Object[0]), String.valueOf(quoBidBill.get("bidcount"))));
        } else {
            bidcountLabel.setText(ResManager.loadKDString("不限", "QuoBidHallPlugin_7", "scm-quo-formplugin", new Object[0]));
        }

        String minAmount = String.valueOf(quoBidBill.get("minamount"));

        getModel().setValue("minamount", quoBidBill.get("minamount"));
        log.info("报价最低限额" + minAmount);

        //是否公开排名
        Label open2Label = view.getControl("open2");
        boolean isOpen = quoBidBill.getBoolean("open2");
        if (isOpen) {
            open2Label.setText(ResManager.loadKDString("公开排名", "QuoBidHallPlugin_9", "scm-quo-formplugin", new Object[0]));
        } else {
            open2Label.setText(ResManager.loadKDString("不公开排名", "QuoBidHallPlugin_10", "scm-quo-formplugin", new Object[0]));
        }

        //报价走势
		DynamicProperty trendProperty = quoBidBill.getDynamicObjectType().getProperty("quotationtrend");
		if (trendProperty instanceof ComboProp) {
			String trend = quoBidBill.getString("quotationtrend");
			Label quotationtrend = view.getControl("quotationtrend");
			String itemByName = ((ComboProp)trendProperty).getItemByName(trend);
			if(quotationtrend != null){
				quotationtrend.setText(itemByName);
			}
		}

		//存入缓存
        cache.put("reduceType", reduceType);
        cache.put("reducePct", reducePct);
        cache.put("bidCount", String.valueOf(bidCount));
        cache.put("sumTaxamount", sumTaxamount);
        cache.put("minAmount", minAmount);

        // 设置是否绑定大基准信息
        setIsLargeBaseInfo(quoBidBill);
        setDescInfoValue(quoBidBill);
    }

    /**
     * 设置是否绑定大基准信息
     */
    private void setIsLargeBaseInfo(DynamicObject quoBidBill) {
        Label islargebaseLabel = getView().getControl("islargebase");
        boolean islargebase = quoBidBill.getBoolean("islargebase");
        if (islargebase) {
            islargebaseLabel.setText(ResManager.loadKDString("是", "QuoBidHallPlugin_22", "scm-quo-formplugin", new Object[0]));
        } else {
            islargebaseLabel.setText(ResManager.loadKDString("否", "QuoBidHallPlugin_23", "scm-quo-formplugin", new Object[0]));
        }
    }

    //当前供应商报价信息
    private void setSupQuoInfo(DynamicObject quoBidBill) {
        DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter ts = new TableValueSetter(new String[0]);
        int i = 0;
        model.deleteEntryData("entryentity");
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        int quoSize = quoCols.size();
        // Iterating backwards gives newest-first order because saveQuoteInfo appends entries and
        // renumbers them in submission order.
        for (int j = quoSize - 1; j >= 0; j--) {
            DynamicObject quoCol = quoCols.get(j);
            Object quoSupObj = quoCol.get("quotesupplier");
            // 空指针预防
            Object quoSupplierPk = null;
            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = quoSupObj;
            }

            // When the user maps to no supplier, or a row has no supplier, the row is kept. Such a
            // user therefore sees, and has counted, every quote.
            if (supplierPk == null || quoSupplierPk == null || (quoSupplierPk.toString().equals(supplierPk))) {
                ts.set("amount", quoCol.get("quoteamount"), i);
                ts.set("reduceamt", quoCol.get("reduceamt"), i);
                ts.set("quotetime", quoCol.get("quotedate"), i);
                ts.set("suppamount", quoCol.get("quosuppamount"), i);
                ts.set("suppreduceamt", quoCol.get("suppreduceamt"), i);
                // A loaded currency object is stored by its primary key; any other value is copied
                // as is.
                if (quoCol.get("quocurrency") != null && quoCol.get("quocurrency") instanceof DynamicObject) {
                    ts.set("quocurrency", ((DynamicObject) quoCol.get("quocurrency")).getPkValue(), i);
                } else {
                    ts.set("quocurrency", quoCol.get("quocurrency"), i);
                }

                ts.set("exchange", quoCol.get("exchange"), i);
                i++;
            }
        }

        // The grid was cleared above and is filled in one batch, so repeated calls do not pile up
        // rows.
        model.batchCreateNewEntryRow("entryentity", ts);

        IFormView view = getView();
        int bidCount = quoBidBill.getInt("bidcount");
        StringBuilder bidCountSb = new StringBuilder();
        int restOfBidCount = 0;
        if (bidCount > 0) {
            restOfBidCount = bidCount - i;
            if (restOfBidCount < 0) {
                restOfBidCount = 0;
            }
            bidCountSb.append(MessageFormat.format(ResManager.loadKDString("（报价次数还剩{0}次）", "QuoBidHallPlugin_11", "scm-quo-formplugin", new Object[0]), restOfBidCount));
        } else {
            bidCountSb.append(ResManager.loadKDString("报价次数不限", "QuoBidHallPlugin_12", "scm-quo-formplugin", new Object[0]));
        }

        IPageCache cache = getPageCache();
        cache.put("restOfBidCount", String.valueOf(restOfBidCount));

        Label quotenumLabel = view.getControl("quotenum");
        quotenumLabel.setText(bidCountSb.toString());
    }

    /**
     * Dispatches the toolbar operations only after the operation's own result succeeded, and
     * ignores unknown keys. commit is called with ignoreDuplicate false, so an unchanged price is
     * always refused from here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case ADD:
                    add();
                    break;
                case REDUCE:
                    reduce();
                    break;
                case COMMIT:
                    commit(false);
                    break;
                case REFRESH:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    private void add() {
        calCommitQuoAmt(ADD);
    }

    private void reduce() {
        calCommitQuoAmt(REDUCE);
    }

    /**
     * 计算我要报价（+ 、- 分录行项）
     */
    private void calCommitQuoAmt(String type) {
        IDataModel model = getModel();
        IPageCache cache = getPageCache();
        // 降价方式（reducetype）：A-按比例，B-按金额
        String reduceType = cache.get("reduceType");
        // 降价幅度（reducepct）
        String reducePct = cache.get("reducePct");
        // 基准价（sumTaxamount）
        BigDecimal sumTaxAmount = CommonUtil.getBigDecimalPro(cache.get("sumTaxamount"));
        // 我要报价（becommitquo）
        BigDecimal beCommitQuo = CommonUtil.getBigDecimalPro(model.getValue("becommitquo"));
        // 汇率
        BigDecimal exchangerate = new BigDecimal(getModel().getValue("exchangerate").toString());
        // 报价币别精度
        int quoamtprecision = getQuoamtprecision("quoamtprecision");
        BigDecimal commitQuo = null;
        if (reduceType.equals("A")) {
            BigDecimal reduceAmt = sumTaxAmount.multiply(CommonUtil.getBigDecimalPro(reducePct).divide(CalConstant.BIGDECIMAL_ONEHUNDRED));
            // 降低金额转换成报价币别金额，例如降低10000元，币别为美元，汇率为6.035，则降低一万元时，我要报价减少1657.32
            reduceAmt = reduceAmt.divide(exchangerate, quoamtprecision, BigDecimal.ROUND_HALF_UP);
            if (type.equals(ADD)) {
                commitQuo = beCommitQuo.add(reduceAmt);
            } else if (type.equals(REDUCE)) {
                commitQuo = beCommitQuo.subtract(reduceAmt);
            }
        } else if (reduceType.equals("B")) {
            BigDecimal reduceAmt = CommonUtil.getBigDecimalPro(reducePct);
            // 降低金额转换成报价币别金额，例如降低10000元，币别为美元，汇率为6.035，则降低一万元时，我要报价减少1657.32
            reduceAmt = reduceAmt.divide(exchangerate, quoamtprecision, BigDecimal.ROUND_HALF_UP);
            if (type.equals(ADD)) {
                commitQuo = beCommitQuo.add(reduceAmt);
            } else if (type.equals(REDUCE)) {
                commitQuo = beCommitQuo.subtract(reduceAmt);
            }
        }

        // A step that rounds to zero leaves the price unchanged. For example, 0.004 at precision 2
        // becomes 0.00; a tip is shown and the same value is written back.
        if (commitQuo != null && commitQuo.compareTo(beCommitQuo) == 0) {
            // 因币别精度保留的影响，报价金额未变动。
            this.getView().showTipNotification(ResManager.loadKDString("因精度影响报价未变动，请确认对应币种精度。", "QuoBidHallByEntryPlugin_0", "scm-quo-formplugin", new Object[0]));
        }

        getModel().setValue("becommitquo", commitQuo);
    }

    /**
     * 获取精度
     */
    private int getQuoamtprecision(String precision) {
        int quoamtprecision = 0;
        String quoamtprecisionstr = getPageCache().get(precision);
        if (quoamtprecisionstr != null) {
            quoamtprecision = Integer.parseInt(quoamtprecisionstr);
        }
        return quoamtprecision;
    }

    /**
     * @param ignoreDuplicate 忽略相同价格判定
     */
    private void commit(boolean ignoreDuplicate) {
        IFormView view = getView();
        IPageCache cache = getPageCache();
        IDataModel model = getModel();
        //获取竞价单信息
        DynamicObject bidBill = getQuoBidBill();

        if (bidBill == null) {
            log.info("获取竞价单据信息失败。");
            return;
        }
        // This status read before locking is overwritten inside the lock; only the reloaded values
        // drive the checks.
        String bidStatus = bidBill.getString("bidstatus");
        // 锁住报价提交操作，避免并发报价其中一个覆盖另外一个报价
        try (DLock lock = DLock.create("BidHall" + bidBill.getPkValue())) {
            if (lock.tryLock(3000)) {
                bidBill = getQuoBidBill();
                bidStatus = bidBill.getString("bidstatus");
                long restOfTime = SouBidHallUtil.getRestOfTime(bidBill);
                //若竞价中,且未结束，才可以报价
                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0L) {
                    //如果剩余报价次数小于等于0，弹出提示信息
                    String bidCountStr = cache.get("bidCount");
                    String restOfBidCountStr = cache.get("restOfBidCount");
                    // Both counts come from the cache. The remaining count is refreshed by
                    // setSupQuoInfo after each saved quote.
                    int bidCount = Integer.parseInt(bidCountStr);
                    int restOfBidCount = Integer.parseInt(restOfBidCountStr);
                    if (bidCount > 0 && restOfBidCount <= 0) {
                        view.showMessage(ResManager.loadKDString("您的剩余次数已经用完，无法再次报价了。", "QuoBidHallPlugin_14", "scm-quo-formplugin", new Object[0]));
                        return;
                    }
                    // 结算汇率
                    BigDecimal exchangerate = new BigDecimal(getModel().getValue("exchangerate").toString());
                    // 结算精度
                    int amtprecision = getQuoamtprecision("settamtprecision");
                    // 最低限额（minamount）
                    String minAmountStr = cache.get("minAmount");
                    BigDecimal minAmount = CommonUtil.getBigDecimalPro(minAmountStr);
                    // 获取我要报价（becommitquo）
                    BigDecimal beCommitQuo = CommonUtil.getBigDecimalPro(model.getValue("becommitquo")).setScale(amtprecision, BigDecimal.ROUND_DOWN);
                    // 获取当前供应商的最新报价
                    BigDecimal myamt = CommonUtil.getBigDecimalPro(model.getValue("myamt")).setScale(amtprecision, BigDecimal.ROUND_DOWN);
                    // 折算为结算币别的报价金额
                    BigDecimal quoteamount = beCommitQuo.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_DOWN);
                    // 如果最低限额比我的报价还高，弹出提示信息
                    if ((minAmount.compareTo(BigDecimal.ZERO) > 0) && (minAmount.compareTo(quoteamount.setScale(0, BigDecimal.ROUND_DOWN)) > 0)) {//最低限额为0时，不做限制
                        view.showMessage(ResManager.loadKDString("您的报价低于最低价无法提交。", "QuoBidHallPlugin_19", "scm-quo-formplugin", new Object[0]));
                        return;
                    }
                    //防止我要报价小于等于0
                    if (quoteamount.compareTo(BigDecimal.ZERO) <= 0) {
                        view.showMessage(ResManager.loadKDString("您的报价低于0无法提交。", "QuoBidHallPlugin_15", "scm-quo-formplugin", new Object[0]));
                        return;
                    }
                    BigDecimal sumTaxamount = CommonUtil.getBigDecimalPro(cache.get("sumTaxamount"));
                    boolean islargebase = bidBill.getBoolean("islargebase");
                    // Unless the bill uses a large base, a settlement amount above the cached base
                    // price is refused; an equal amount passes.
                    if (!islargebase) {
                        if (quoteamount.compareTo(sumTaxamount) > 0) {
                            view.showMessage(ResManager.loadKDString("您的报价高于基准报价不能提交。", "QuoBidHallPlugin_16", "scm-quo-formplugin", new Object[0]));
                            return;
                        }
                    }

                    // 判断报价金额是否重复
                    boolean isDuplicatePrice = !ignoreDuplicate && isDuplicatePrice(beCommitQuo, myamt);

                    // 不重复则保存报价
                    if (!isDuplicatePrice) {
                        saveQuoteInfo(bidBill, beCommitQuo, quoteamount, sumTaxamount, exchangerate, restOfTime);
                    }

                    // Locks the quote currency once all checks have passed, whether or not a save
                    // happened.
                    getView().setEnable(Boolean.FALSE, new String[]{"currency"});
                } else {
                    // Outside bidding, or with no time left, the supplier is told, and the timer
                    // and buttons are redrawn from the reloaded bill.
                    view.showMessage(ResManager.loadKDString("项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。", "QuoBidHallPlugin_13", "scm-quo-formplugin", new Object[0]));
                    setRestOfTime(bidBill);
                }
            } else {
                // Shown when the lock is not obtained within 3,000 ms.
                view.showMessage(ResManager.loadKDString("存在其他相同供应商报价,此次报价无效，请等待。", "QuoBidHallPlugin_31", "scm-quo-formplugin", new Object[0]));
            }
        }catch (RuntimeException runtimeException){
            log.warn(runtimeException);
            view.showMessage(ResManager.loadKDString("报价过程存在异常,此次报价无效，请联系管理员。", "QuoBidHallPlugin_32", "scm-quo-formplugin", new Object[0]));
        }
    }

    /**
     * compareTo ignores scale, so 100.0 and 100.00 count as the same price.
     */
    private boolean isDuplicatePrice(BigDecimal beCommitQuo, BigDecimal myamt) {
        if (beCommitQuo.compareTo(myamt) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("报价未调整，无需提交报价。", "QuoBidHallPlugin_30", "scm-quo-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 保存报价信息
     */
    private void saveQuoteInfo(DynamicObject bidBill, BigDecimal beCommitQuo, BigDecimal quoteamount, BigDecimal sumTaxamount, BigDecimal exchangerate, long restOfTime) {
        // 结算精度
        int amtprecision = getQuoamtprecision("settamtprecision");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection quoEntrys = bidBill.getDynamicObjectCollection(QUOENTRY);
        String supplierPk = getSupplierPkByCurrentUser(bidBill);
        Date latestDate = null;
        int currentbidcount = 1;
        // Follows the row with the strictly latest quote date; on a tie the earlier row wins. A
        // row with a null count leaves the count already computed.
        for (DynamicObject entry : quoEntrys) {
            if (supplierPk == null || !supplierPk.equals(entry.getString("quotesupplier_id"))) {
                continue;
            }
            Date entryQuotedate = entry.getDate("quotedate");
            if (latestDate != null && !latestDate.before(entryQuotedate)) {
                continue;
            }
            latestDate = entryQuotedate;
            if (entry.get("currentbidcount") != null) {
                currentbidcount = entry.getInt("currentbidcount") + 1;
            }
        }

        // Captured before delay() so the comparison after it shows whether this quote triggered an
        // extension.
        int delaynumber = bidBill.getInt("delaynumber");
        // 本次报价状态进行保存
        DynamicObject entry = ORMUtil.newDynamicObject(quoEntrys.getDynamicObjectType());
        // An empty supplier key is stored as supplier id 0.
        entry.set("quotesupplier", StringUtils.isEmpty(supplierPk) ? 0L : Long.parseLong(supplierPk));
        entry.set("quosuppamount", beCommitQuo);
        entry.set("quotedate", TimeServiceHelper.now());
        // 供应商报价降价金额
        BigDecimal suppreduceamt = sumTaxamount.divide(exchangerate, 8, BigDecimal.ROUND_HALF_UP).subtract(beCommitQuo).abs().setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        entry.set("suppreduceamt", suppreduceamt);
        entry.set("currentbidcount", currentbidcount);
        entry.set("remaintime", restOfTime / 1000);
        entry.set("quotedelaynumber", delaynumber);
        // 币别转化为采购结算币别
        entry.set("quoteamount", quoteamount);
        // 降价金额
        entry.set("reduceamt", sumTaxamount.subtract(quoteamount).abs());
        entry.set("quocurrency", currency);
        entry.set("exchange", exchangerate);
        entry.set("ipaddress", IPHelper.getLoginIp());
        // Appended at the end and then renumbered, which keeps entries in submission order for
        // setSupQuoInfo.
        quoEntrys.add(entry);
        // 重置报价分录顺号
        DynamicObjectUtil.setBillEntrySeq(bidBill, QUOENTRY);

        // Runs before the end times are computed, since those read the delay count and pause time
        // that delay() may update.
        delay(bidBill);

        int currentDelayNumber = bidBill.getInt("delaynumber");
        if (currentDelayNumber > delaynumber) {
            // 为了统计延时竞价被报价总次数，增加延时触发标记赋值
            entry.set("isdelayedtriggered", "1");
        }

        //计算剩余时间，设置结束时间
        Date openDate = bidBill.getDate("opendate");
        int bidtime = bidBill.getInt("bidtime");
        // Theoretical end is the open date plus bidtime minutes: open at 10:00 with bidtime 30
        // ends at 10:30.
        Date bidendtime = new Date(openDate.getTime() + bidtime * 1000 * 60);
        Date currTime = TimeServiceHelper.now();
        Date bidrestofTime;
        Date pauseTime = bidBill.getDate("pausetime");
        // Without a pause time, the extended end adds the delay count times the bill's delaytime
        // value to the theoretical end. Otherwise it is now plus the remaining time SouBidHallUtil
        // derives from the bill.
        if (null == pauseTime) {
            int delaytime = bidBill.getInt("delaytime");
            bidrestofTime = new Date(bidendtime.getTime() + currentDelayNumber * delaytime);
        } else {
            long delayRestOfTime = SouBidHallUtil.getRestOfTime(bidBill);
            bidrestofTime = new Date(currTime.getTime() + delayRestOfTime);
        }

        entry.set("bidendtime", bidendtime);//未延时理论结束时间
        entry.set("delaybidendtime", bidrestofTime);//报价后计算结束时间
        // A single save stores the new row, the delay fields and the header changes; the redraw
        // that follows shows the new count and prices.
        SaveServiceHelper.save(bidBill.getDynamicObjectType(), new Object[]{bidBill});
        setRestOfTime(bidBill);
        //供应商业务报价信息
        setSupQuoInfo(bidBill);
        //供应商竞价报价信息
        setQuoInfo(bidBill);
    }

    /**
     * 延时判断并刷新相关数据
     *
     * @param bidBill 竞价单
     */
    public void delay(DynamicObject bidBill) {
        //触发延时的剩余时间阈值
        long lastTime = bidBill.getLong("lasttime") * 60L * 1000L;
        //延时时长
        long delayTime = bidBill.getLong("delaytime") * 60L * 1000L;
        Integer maxDelayNumber = bidBill.getInt("maxdelaynumber");
        int currentdelaynumber = bidBill.getInt("delaynumber");
        long restOfTime = SouBidHallUtil.getRestOfTime(bidBill);
        Date currDate = TimeServiceHelper.now();
        // 剩余时间小于触发阈值并且当前延时次数未超上限
        if (restOfTime < lastTime
                && (maxDelayNumber == null || Integer.compare(maxDelayNumber, currentdelaynumber) > 0)) {
            restOfTime = restOfTime + delayTime;

            // Pause time and pause start get the same instant, which isRefresh on every open page
            // detects to trigger one redraw.
            bidBill.set("bidrestoftime", restOfTime);
            bidBill.set("pausetime", currDate);
            bidBill.set("pausestarttime", currDate);
            bidBill.set("delaynumber", currentdelaynumber + 1);
            setRestOfTime(bidBill);
        }
    }

    //设置我要报价和最新报价信息
    private void setQuoInfo(DynamicObject bidBill) {
        BigDecimal beCommitQuo = dealNewestQuoInfo(bidBill);
        if (beCommitQuo.compareTo(BigDecimal.ZERO) == 0) {
            beCommitQuo = CommonUtil.getBigDecimalPro(bidBill.get("maxamount"));
            BigDecimal exchangerate = new BigDecimal(getModel().getValue("exchangerate").toString());
            int quoamtprecision = getQuoamtprecision("quoamtprecision");
            beCommitQuo = beCommitQuo.divide(exchangerate, quoamtprecision, BigDecimal.ROUND_DOWN);
        }
        getModel().setValue("becommitquo", beCommitQuo);
    }

    /**
     * Computes the market figures on the page: the newest quote from any supplier into
     * "currentamt", the own latest quote through BidInfo into "myamt" with a rank label, and the
     * lowest (or, for trend "3", highest) tax-inclusive quote into "currentminitaxamt". Each is
     * divided by the rate and rounded half up to the quote precision. Returns the own latest
     * quote, or zero when there is none.
     */
    protected BigDecimal dealNewestQuoInfo(DynamicObject bidBill) {
        BigDecimal exchangerate = new BigDecimal(getModel().getValue("exchangerate").toString());
        // 报价币别精度
        int quoamtprecision = getQuoamtprecision("quoamtprecision");
        // 获取供应商最后一次的报价 key:supplier  value:amount
        Map<String, BigDecimal> supQuoAmtMap = getSupQuoAmtMap(bidBill);
        String quotationtrend = bidBill.getString("quotationtrend");
        // The helper map mixes supplier keys with the reserved "newestPrice" and "lowestQuoAmt"
        // entries; "newestPrice" is taken out before ranking.
        BigDecimal newestPrice = supQuoAmtMap.remove("newestPrice");

        // 对各供应商最近一次的报价按金额排名
        rankSupQuoAmt(supQuoAmtMap, "3".equals(quotationtrend));

        IDataModel model = getModel();
        String supplierPk = getSupplierPkByCurrentUser(bidBill);
        BigDecimal beCommitQuo = BigDecimal.ZERO;
        // 设置最新报价
        setNewestOrLowestPrice("currentamt", newestPrice, exchangerate, quoamtprecision);

        //计税类型
        String taxtype = bidBill.getString("taxtype");
        //竞价方式
        String quotemode = bidBill.getString("quotemode");
        //封装竞价数据
        List<SubjectMatterPriceInfo> subjectMatterPriceInfos = BidInfoHelper.convertToSubjectMatterPriceInfoByQuoBidBill(bidBill);
        //得到BidInfo对象
        BidInfo bidInfo = BidInfo.build(subjectMatterPriceInfos, quotemode, quotationtrend, taxtype);
        //处理竞价信息
        bidInfo.dealBidInfo();

        // Both this lookup and the per-supplier one below use key 0L to reach the bidding
        // subject's entry in the BidInfo maps.
        BidMatterPriceInfo bidMatterPriceInfo = bidInfo.getBidMatterPriceInfos().get(0L);
        //获取竞价最新信息
        Map<Long, SupplierQuoteInfo> supplierQuoteInfos = bidInfo.getSupplierQuoteInfos();
        Label myorderLabel = getView().getControl("myorder");
        if (supplierQuoteInfos != null && supplierPk != null) {
            SupplierQuoteInfo supplierQuoteInfo = supplierQuoteInfos.get(Long.parseLong(supplierPk));
            if (supplierQuoteInfo != null) {
                Map<Long, SubjectMatterPriceInfo> bidMatterPriceInfoHashMap = supplierQuoteInfo.getBidMatterPriceInfoHashMap();
                if (bidMatterPriceInfoHashMap != null) {
                    SubjectMatterPriceInfo subjectMatterPriceInfo = bidMatterPriceInfoHashMap.get(0L);
                    if (subjectMatterPriceInfo != null && subjectMatterPriceInfo.getAmount() != null) {
                        beCommitQuo = subjectMatterPriceInfo.getAmount().divide(exchangerate, quoamtprecision, BigDecimal.ROUND_HALF_UP);
                        model.setValue("myamt", beCommitQuo);
                        boolean open2 = bidBill.getBoolean("open2");
                        // The numeric rank is shown only when open2 is set; otherwise an asterisk
                        // placeholder hides it.
                        if (open2) {
                            myorderLabel.setText(MessageFormat.format(ResManager.loadKDString("（当前排名第{0}位）", "QuoBidHallPlugin_17", "scm-quo-formplugin", new Object[0]), subjectMatterPriceInfo.getRanking()));
                        } else {
                            myorderLabel.setText(ResManager.loadKDString("（当前排名第*位）", "QuoBidHallPlugin_18", "scm-quo-formplugin", new Object[0]));
                        }
                    }
                }

            }

        }
		// For trend "3" the highest tax-inclusive quote is shown and the caption is relabelled to
		// match.
		if ("3".equals(quotationtrend)) {
			setNewestOrLowestPrice("currentminitaxamt", bidMatterPriceInfo == null ? BigDecimal.ZERO : bidMatterPriceInfo.getHighestQuoteTaxAmount(), exchangerate, quoamtprecision);
			Label control = getView().getControl("labelap82");//此处需要更改标题名称
			control.setText(ResManager.loadKDString("当前最高含税报价", "QuoBidHallPlugin_29", "scm-quo-formplugin", new Object[0]));
		}else {
			setNewestOrLowestPrice("currentminitaxamt", bidMatterPriceInfo == null ? BigDecimal.ZERO : bidMatterPriceInfo.getLowestQuoteTaxAmount(), exchangerate, quoamtprecision);
		}
        return beCommitQuo;
    }

    /**
     * Converts a settlement price to the quote currency, writes it to the field, and caches the
     * raw settlement value under the same key, so propertyChanged can reconvert "currentamt" after
     * a currency switch. A null price leaves both the field and the cache unchanged.
     */
    private void setNewestOrLowestPrice(String propertyName, BigDecimal quotePrice, BigDecimal exchangerate, int quoamtprecision) {
        IDataModel model = getModel();
        if (quotePrice != null) {
            BigDecimal currentamt = quotePrice.divide(exchangerate, quoamtprecision, BigDecimal.ROUND_HALF_UP);
            model.setValue(propertyName, currentamt);
            getPageCache().put(propertyName, quotePrice.toString());
        }
    }

    /**
     * Restores the currency and rate from the supplier's first own quote row in stored order, and
     * locks the currency field in that case. Otherwise it falls back to the bill's settlement
     * currency with rate 1. It also caches the quote precision.
     */
    private void setCurrencyAndExchange(DynamicObject quoBidBill) {
        DynamicObject currency = null;
        BigDecimal exchangerate = BigDecimal.ONE;

        DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        for (DynamicObject quoCol : quoCols) {
            Object quoSupObj = quoCol.get("quotesupplier");
            // 空指针预防
            Object quoSupplierPk = null;
            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = quoSupObj;
            }
            if (supplierPk == null || quoSupplierPk == null || !quoSupplierPk.toString().equals(supplierPk)) {
                continue;
            }
            currency = quoCol.getDynamicObject("quocurrency");
            exchangerate = quoCol.getBigDecimal("exchange");
            getView().setEnable(Boolean.FALSE, new String[]{"currency"});
            break;
        }
        if (currency == null) {
            currency = quoBidBill.getDynamicObject("curr");
        }

        // 设置报价币别精度
        if (currency != null) {
            getPageCache().put("quoamtprecision", currency.getInt("amtprecision") + "");
        }
        // 设置结算汇率
        if (exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            exchangerate = BigDecimal.ONE;
        }
        if (currency != null) {
            getModel().setValue("currency", currency.getPkValue());
        }
        getModel().setValue("exchangerate", exchangerate);
    }

    //获取供应商最后一次的报价,包含本次信息
    private Map<String, BigDecimal> getSupQuoAmtMap(DynamicObject bidBill) {
        DynamicObjectCollection quoCols = bidBill.getDynamicObjectCollection(QUOENTRY);
        Map<String, BigDecimal> supQuoAmtMap = new LinkedHashMap<>();
        Map<String, Date> quoteDateMap = new HashMap<>();
        BigDecimal newQuoAmt = null;
        BigDecimal lowestQuoAmt = null;
        Date newQuoteDate = null;
        Date newestDate = null;
        BigDecimal newestPrice = BigDecimal.ZERO;

        for (DynamicObject quoCol : quoCols) {

            Object quoSupObj = quoCol.get("quotesupplier");
            // 空指针预防
            Long quoSupplierPk = null;

            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = (Long) ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = (Long) quoSupObj;
            }

            newQuoteDate = quoCol.getDate("quotedate");
            newQuoAmt = quoCol.getBigDecimal("quoteamount");
            lowestQuoAmt = (lowestQuoAmt != null ? lowestQuoAmt.min(newQuoAmt) : newQuoAmt);

            if (newestDate == null) {
                newestDate = newQuoteDate;
                newestPrice = newQuoAmt;
            } else if (newestDate.compareTo(newQuoteDate) < 0) {
                newestDate = newQuoteDate;
                newestPrice = newQuoAmt;

            }

            Date supNewQuoDate = quoteDateMap.get(String.valueOf(quoSupplierPk));

            if (supNewQuoDate == null) {
                quoteDateMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
                supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
            } else {
                if (newQuoteDate.after(supNewQuoDate)) {
                    quoteDateMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
                    // Removing before putting moves the supplier to the end of the LinkedHashMap
                    // order, so the order follows each supplier's latest change.
                    supQuoAmtMap.remove(String.valueOf(quoSupplierPk));
                    supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
                }
            }
        }

        supQuoAmtMap.put("newestPrice", newestPrice);
        supQuoAmtMap.put("lowestQuoAmt", lowestQuoAmt);

        return supQuoAmtMap;
    }

    /**
     * Sorts a copy of the map entries by amount, ascending, or descending when isDesc; the map
     * itself is left unchanged.
     */
    private List<Map.Entry<String, BigDecimal>> rankSupQuoAmt(Map<String, BigDecimal> supQuoAmtMap, final boolean isDesc) {
        List<Map.Entry<String, BigDecimal>> supQuoAmtList = new ArrayList<>(supQuoAmtMap.entrySet());
        Collections.sort(supQuoAmtList, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1,
                               Map.Entry<String, BigDecimal> o2) {
                return isDesc ? -o1.getValue().compareTo(o2.getValue()) : o1.getValue().compareTo(o2.getValue());
            }
        });
        return supQuoAmtList;
    }

    /**
     * Manual refresh reloads the bill and redraws the status, timer, history grid and quote field.
     * The polling tick skips the grid and the quote field.
     */
    private void refresh() {
        //获取竞价单信息
        DynamicObject bidBill = getQuoBidBill();
        if (null != bidBill) {
            setBidStatus(bidBill);
            setRestOfTime(bidBill);
            setSupQuoInfo(bidBill);
            setQuoInfo(bidBill);
        }
    }

    /**
     * Reacts only to "currency". It updates the signs and the cached precision. If the new
     * currency is the settlement one, the rate becomes 1 and quote info is recomputed. Otherwise
     * it fetches the rate for the purchasing org's company, resets the start price when the
     * supplier has no quote, and reconverts the cached newest price.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("currency".equals(fieldKey)) {
            Long settCurrency = Long.valueOf(getPageCache().get("settCurrency"));
            IDataModel model = getModel();
            //报价币别
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (currency != null) {
                setCurrency(currency);
            }

            //获取币别精度
            int quoamtprecision = currency != null ? currency.getInt("amtprecision") : 0;
            if (currency != null) {
                getPageCache().put("quoamtprecision", currency.getInt("amtprecision") + "");
            }
            // Ids are compared as strings because the settlement currency id comes from the cache
            // as text.
            if (currency != null && settCurrency.toString().equals(currency.getPkValue().toString())) {
                model.setValue("exchangerate", BigDecimal.ONE);
                DynamicObject quoBidBill = getQuoBidBill();
                if (quoBidBill != null) {
                    setQuoInfo(quoBidBill);
                }
                return;
            }
            Long purorgpk = Long.valueOf(getPageCache().get("purorg"));
            if (currency != null) {
                BigDecimal exchange = BigDecimal.ONE;
                // When the org has no company, the rate field keeps its old value while exchange
                // stays 1 for the conversions below.
                Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(purorgpk);
                if (!result.isEmpty()) {
                    exchange = ExchangeHelper.getExChangeRateByOrg(settCurrency,
                            Long.valueOf(currency.getPkValue().toString()), Long.valueOf(result.get("id").toString()));
                    // A missing or zero rate from the lookup falls back to 1.
                    if (exchange == null || exchange.compareTo(BigDecimal.ZERO) == 0) {
                        exchange = BigDecimal.ONE;
                    }
                    model.setValue("exchangerate", exchange);
                }
                Object obj = model.getValue("myamt");
                if (obj != null) {
                    BigDecimal myamt = new BigDecimal(obj.toString());
                    // With no own quote, the starting price is recomputed from maxamount in the
                    // new currency: 12,000 at rate 7.2 and precision 2 gives 1,666.66, rounded
                    // down.
                    if (myamt.compareTo(BigDecimal.ZERO) == 0) {
                        quoamtprecision = currency.getInt("amtprecision");
                        BigDecimal beCommitQuo = new BigDecimal(getPageCache().get("maxamount"));
                        beCommitQuo = beCommitQuo.divide(exchange, quoamtprecision, BigDecimal.ROUND_DOWN);
                        model.setValue("becommitquo", beCommitQuo);
                    }
                }

                // The cache holds the settlement-currency value written by setNewestOrLowestPrice;
                // a zero value is not reconverted.
                obj = getPageCache().get("currentamt");
                if (obj != null) {
                    BigDecimal currentamt = new BigDecimal(obj.toString());
                    if (currentamt.compareTo(BigDecimal.ZERO) != 0) {
                        currentamt = currentamt.divide(exchange, quoamtprecision, BigDecimal.ROUND_HALF_UP);
                        model.setValue("currentamt", currentamt);
                    }
                }
            }
        }
    }

    /**
     * 设置刷新时间
     */
    protected void setAutoRefreshTime(int second) {
        CountDown autorefresh_cd = this.getControl("autorefresh_cd");
        autorefresh_cd.setDuration(second);
    }

    /**
     * 设置币种信息
     */
    protected void setCurrency(DynamicObject currency) {
        Label newquotecurrsign = this.getControl("newquotecurrsign");
        Label mynewquotecurrsign = this.getControl("mynewquotecurrsign");
        Label latestquotecurrsign = this.getControl("latestquotecurrsign");
        if (currency.getBoolean("isshowsign")) {
            newquotecurrsign.setText(currency.getString("sign"));
            mynewquotecurrsign.setText(currency.getString("sign"));
            latestquotecurrsign.setText(currency.getString("sign"));
        } else {
            DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), EntityMetadataCache.getDataEntityType("bd_currency"));
            newquotecurrsign.setText(bdCurrency.getString("sign"));
            mynewquotecurrsign.setText(bdCurrency.getString("sign"));
            latestquotecurrsign.setText(bdCurrency.getString("sign"));
        }
    }

    /**
     * Clicking an image control looks up a file path cached under that image's key and shows its
     * full URL in "imageap". A missing or empty path does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object image = evt.getSource();

        if (image instanceof Image) {
            String key = ((Image) image).getKey();
            // 获取key对应的缓存文件路径
            String imagePath = this.getView().getPageCache().get(key);
            // Fully qualified because the imported StringUtils is the dataentity class.
            if (kd.bos.util.StringUtils.isNotEmpty(imagePath)) {
                getModel().setValue("imageap", UrlService.getImageFullUrl(imagePath));
            }
        }
    }

    /*
     *设置说明信息
     */
    public void setDescInfoValue(DynamicObject bidBillInfo) {
        Label descInfoLabel = getView().getControl("desinfovalue");
        if (descInfoLabel != null) {
            descInfoLabel.setText(bidBillInfo.getString("addremark"));
        }

    }
}
