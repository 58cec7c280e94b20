/*
 * Runs the supplier side of a bidding hall in which each material row is quoted on its own. On
 * each refresh, setSupQuoInfo fills the history grid with the current supplier's past quotes and
 * returns price maps built from every supplier's entries. setCurrQuoInfo then builds or updates
 * the current-round grid and writes the ranking, the supplier's own latest price and the min/max
 * prices computed by BidInfo. Editing a price recalculates the row amounts, and stepping it with
 * the add/reduce action flags the row in the page cache. Submitting takes a per-bill distributed
 * lock, reloads the bill, checks status, time, quote count and unchanged prices, then appends one
 * quote entry per selected row, saves and refreshes.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.helper.IPHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.NumberUtils;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.quo.service.QuoteToolServiceImp;
import kd.scm.soucore.entity.BidInfo;
import kd.scm.soucore.entity.BidMatterPriceInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.entity.SupplierQuoteInfo;
import kd.scm.soucore.helper.BidInfoHelper;

/**
 * 采购竞价-竞价大厅页面-按分录行报价
 */
public class QuoBidHallByEntryPlugin extends AbstractQuoBidHall {

    /**
     * Page cache keys are this name followed by a row index, for example currquoentity3 for row 3,
     * and hold that row's edit flag: "1" after a stepped edit, "2" after a submit.
     */
    private static final String CURRQUOENTITY = "currquoentity";//本轮报价单据体
    private static final String PASTQUOENTITY = "pastquoentity";//历史报价单据体
    private static final Log log = LogFactory.getLog(QuoBidHallByEntryPlugin.class);

    /**
     * Submits with the unchanged-price check active; a confirmed retry comes back through
     * confirmCallBack with the check bypassed.
     */
    @Override
    protected void commit() {
        confirmCommit(false);
    }

    /**
     * When ignore is true only the unchanged-price check is skipped; status, time and quote-count
     * checks run again on every call.
     */
    private void confirmCommit(boolean ignore) {
        IFormView view = getView();
        EntryGrid grid = view.getControl(CURRQUOENTITY);
        int[] selectRows = grid.getSelectRows();
        // With no selected row a tip is shown and no lock is taken.
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要报价的物料。", "QuoBidHallPlugin_21", "scm-quo-formplugin", new Object[0]));
            return;
        }
        // This first read only supplies the supplier key; status and remaining time are read again
        // under the lock.
        DynamicObject quoBidBill = getSouBidBill();
        String bidStatus = quoBidBill.getString("bidstatus");
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        // One lock per bill, keyed by its primary key, so two submits on the same bill run one at
        // a time; the try-with-resources closes the lock when the block ends, and tryLock waits
        // with a 3000 timeout before falling through to the busy message.
        try (DLock lock = DLock.create("BidHallEntry" + quoBidBill.getPkValue())) {
            if (lock.tryLock(3000)) {
                // The bill is reloaded inside the lock, so the quotes saved meanwhile are kept.
                quoBidBill = getSouBidBill();
                bidStatus = quoBidBill.getString("bidstatus");
                long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
                // Quoting continues only while the bill is in the bidding status and time remains;
                // a paused, ended or stopped bill shows a message and the timer display is reset
                // from the freshly read bill.
                if (!(bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0)) {
                    view.showMessage(ResManager.loadKDString("项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。", "QuoBidHallPlugin_13", "scm-quo-formplugin", new Object[0]));
                    setRestOfTime(quoBidBill);
                    return;
                }
                // Checked under the lock, so a quote saved by a parallel submit is already
                // counted.
                if (isOverQuoteCount(quoBidBill, supplierPk)) {
                    view.showMessage(ResManager.loadKDString("您的剩余次数已经用完，无法再次报价了。", "QuoBidHallPlugin_25", "scm-quo-formplugin",
                            new Object[0]));
                    return;
                }
                // With ignore false, duplicateQuotePrice has already shown its tip or confirmation
                // when it returns true, so nothing more happens on this call.
                boolean unduplicate = ignore || !duplicateQuotePrice(quoBidBill, supplierPk);
                if (unduplicate) {
                    // Collects only keys of the form currquoentity plus digits; for example
                    // currquoentity12 leaves "12" after the replace and passes, while a key with
                    // non-digit characters after the name is skipped.
                    Map<String, String> allCacheMap = getPageCache().getAll();
                    List<String> currKey = new ArrayList<>(allCacheMap.size());
                    allCacheMap.forEach((key, info) -> {
                        if (key.startsWith(CURRQUOENTITY)) {
                            String entry = key.replace(CURRQUOENTITY, "");
                            if (entry.matches("^\\d+$")) {
                                currKey.add(key);
                            }
                        }
                    });
                    // Each row flag becomes "2" before saving, so the next refresh in
                    // setCurrQuoInfo overwrites the quote price with the saved price, and
                    // createCurrQuoteRow does not refill default prices for that row.
                    for (String rowKey : currKey) {
                        getPageCache().put(rowKey, "2");
                    }
                    // The remaining time measured under the lock is stored with each new quote
                    // entry.
                    saveQuoteInfo(quoBidBill, supplierPk, restOfTime);
                }
            } else {
                // Reached when tryLock does not get the lock within its timeout.
                view.showMessage(ResManager.loadKDString("存在其他相同供应商报价,此次报价无效，请等待。", "QuoBidHallPlugin_31", "scm-quo-formplugin", new Object[0]));
            }
        }catch (RuntimeException runtimeException){
            log.warn(runtimeException);
            view.showMessage(ResManager.loadKDString("报价过程存在异常,此次报价无效，请联系管理员。", "QuoBidHallPlugin_32", "scm-quo-formplugin", new Object[0]));
        }
    }

    /**
     * Compares each selected row's quote price with currmyprice, the supplier's own latest price
     * written by setCurrQuoInfo. If all rows are unchanged, a tip is shown and true is returned.
     * If only some are unchanged, a confirmation is shown, true is returned, and the answer
     * arrives in confirmCallBack. If none are unchanged, false is returned. For example, 3
     * selected rows with 1 unchanged asks the user, while 3 unchanged only warns.
     */
    private boolean duplicateQuotePrice(DynamicObject quoBidBill, String supplierPk) {
        IFormView view = getView();
        EntryGrid grid = view.getControl(CURRQUOENTITY);

        IDataModel model = getModel();
        DynamicObjectCollection currQuocols = model.getEntryEntity(CURRQUOENTITY);
        int[] selectRows = grid.getSelectRows();
        int sameCount = 0;
        for (int selectRow : selectRows) {
            DynamicObject currQuoEntry = currQuocols.get(selectRow);
            BigDecimal inputPrice = currQuoEntry.getBigDecimal("quoteprice");
            BigDecimal currmyprice = currQuoEntry.getBigDecimal("currmyprice");
            if (currmyprice.compareTo(inputPrice) == 0) {
                sameCount++;
            }
        }
        // The sameCount > 0 test keeps an empty selection from counting as all unchanged.
        if (sameCount == selectRows.length && sameCount > 0) {
            view.showTipNotification(ResManager.loadKDString("勾选的物料的报价未调整，无需提交报价。", "QuoBidHallPlugin_27", "scm-quo-formplugin",
                    new Object[0]));
            return true;
        } else if (sameCount > 0) {
            view.showConfirm(ResManager.loadKDString("部分物料的报价未调整，继续提交报价吗？", "QuoBidHallPlugin_28", "scm-quo-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDuplicateCallBack"));
            return true;
        }
        return false;
    }

    /**
     * Only a Yes on the unchanged-price confirmation resubmits, with that check bypassed; the base
     * handler sees every callback first.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("confirmDuplicateCallBack".equals(evt.getCallBackId())) {
            if (evt.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                confirmCommit(true);
            }
        }
    }

    /**
     * Builds the new quote entries in memory and saves the bill only at the end. A failed price
     * validation, an amount at or above the limit, or the whole-bill rule returns before the save,
     * so none of that submit's entries are stored. It is called from confirmCommit while the bill
     * lock is held.
     */
    private void saveQuoteInfo(DynamicObject quoBidBill, String supplierPk, long restOfTime) {
        IFormView view = getView();
        EntryGrid grid = view.getControl(CURRQUOENTITY);
        IDataModel model = getModel();
        DynamicObjectCollection quoEntrys = quoBidBill.getDynamicObjectCollection(QUOENTRY);
        DynamicObject currency = (DynamicObject) getModel().getValue("quocurrency");
        // The exchange rate is taken from the string form of the page value and stored on each new
        // entry.
        BigDecimal exchangerate = new BigDecimal(getModel().getValue("exchangerate").toString());
        Date quotedate = TimeServiceHelper.now();
        String taxType = quoBidBill.getString("taxtype");
        DynamicObjectCollection currQuocols = model.getEntryEntity(CURRQUOENTITY);
        // A new, unsaved quo_bidbill object whose material rows serve only as input for calAmount
        // below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("quo_bidbill");
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        // The delay count before delay() runs; it is compared below to detect whether this quote
        // triggered a delay.
        int delaynumber = quoBidBill.getInt("delaynumber");
        Date latestDate = null;
        int currentbidcount = 1;
        // Finds this supplier's most recent quote and continues its counter. For example, if the
        // latest entry has currentbidcount 3, this submit is number 4; with no earlier quote it
        // stays 1. If the latest entry has no count, the value found so far is kept.
        for (DynamicObject entry : quoEntrys) {
            if (supplierPk != null && supplierPk.equals(entry.getString("quotesupplier_id"))) {
                Date entryQuotedate = entry.getDate("quotedate");
                if (latestDate == null || latestDate.before(entryQuotedate)) {
                    latestDate = entryQuotedate;
                    if (entry.get("currentbidcount") != null) {
                        // 获得当前报价次数
                        currentbidcount = entry.getInt("currentbidcount") + 1;
                    }
                }
            }
        }

        // 计算得到是否延时触发
        // 并且获得当前竞价结束时间、延时后结束时间
        delay(quoBidBill);
        // delay(quoBidBill) may raise delaynumber on the bill; a value higher than before marks
        // this quote as delay-triggering.
        int currentDelayNumber = quoBidBill.getInt("delaynumber");
        boolean isDelayedTriggered = currentDelayNumber > delaynumber;

        Date openDate = quoBidBill.getDate("opendate");
        int bidtime = quoBidBill.getInt("bidtime");
        // bidtime counts minutes; for example, bidtime 30 puts the planned end 1,800,000 ms after
        // opendate.
        Date bidendtime = new Date(openDate.getTime() + bidtime * 1000 * 60);// 开标时间开始计算的计划竞价结束时间
        Date currTime = TimeServiceHelper.now();// 获得当前时间
        Date pauseTime = quoBidBill.getDate("pausetime");
        Date delaybidendtime;
        // Without a pause, the expected end is the planned end plus the delay count times
        // delaytime, added to the millisecond time. With a pause, it is now plus the remaining
        // time the bill reports.
        if (null == pauseTime) {
            int delaytime = quoBidBill.getInt("delaytime");// 获得预设的延时时间
            delaybidendtime = new Date(bidendtime.getTime() + currentDelayNumber * delaytime);
        } else {
            long delayRestOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
            delaybidendtime = new Date(currTime.getTime() + delayRestOfTime);
        }

        // Each selected row adds one quote entry, and all of them share quotedate, so they read as
        // a single submit.
        for (int row : selectRows) {
            DynamicObject object = currQuocols.get(row);
            BigDecimal inputPrice = object.getBigDecimal("quoteprice");
            // 不含税金额 = 数量 * 不含税价
            // 含税金额 = 数量* 含税价
            BigDecimal taxamount = object.getBigDecimal("taxamount");
            BigDecimal untaxamount = object.getBigDecimal("untaxamount");
            // QuoQuotePrice derives the untaxed and taxed unit prices from the typed price
            // according to the tax type and validates it; the first invalid row stops the whole
            // submit with its message.
            QuoQuotePrice quotePrice = new QuoQuotePrice(inputPrice, taxType, BigDecimal.ZERO, object,
                    object.getBoolean("currislarge"));
            if (!quotePrice.isLegal()) {
                view.showMessage(quotePrice.getErrorMessage());
                return;
            }

            DynamicObject quoRow;

            quoRow = entryentity.addNew();

            BigDecimal price = quotePrice.getPrice();
            BigDecimal taxPrice = quotePrice.getTaxPrice();
            // The entry is appended to the loaded bill's quote collection, which is the object
            // saved below.
            DynamicObject newEntry = quoEntrys.addNew();
            newEntry.set("currentbidcount", currentbidcount); // 本次竞价次数
            // Integer division by 1000, so for example a restOfTime of 90500 is stored as 90.
            newEntry.set("remaintime", restOfTime / 1000); // 竞价剩余时间
            // Stores the delay count read before delay() ran, while isdelayedtriggered records
            // whether this quote raised it.
            newEntry.set("quotedelaynumber", delaynumber); // 延时次数
            if (isDelayedTriggered) {
                newEntry.set("isdelayedtriggered", 1); // 是否延时触发
            }
            newEntry.set("bidendtime", bidendtime); // 计划竞价结束时间
            // 预设延时后的结束时间 = 计划竞价结束时间 + 延时次数 * 延时时长
            newEntry.set("delaybidendtime", delaybidendtime); // 预计延时后结束时间

            newEntry.set("quotematerial", object.get("currmaterial")); //报价物料-文本字段
            // Long.valueOf throws on a null or non-numeric key, and the catch in confirmCommit
            // reports that as a failed quote.
            newEntry.set("quotesupplier_id", Long.valueOf(supplierPk));
            newEntry.set("quotematerial_id", object.get("currmaterial_id"));// 报价物料-基础资料
            newEntry.set("quotematerialnametext", object.get("currmaterialnametext"));
            newEntry.set("quoteprice", price);// 报价单价
            newEntry.set("quotetaxprice", taxPrice);//含税单价
            newEntry.set("quotedate", quotedate);//报价时间
            // The scratch row carries quantity, prices and tax rate so calAmount can total it by
            // tax type at the quote currency's amount precision.
            quoRow.set("qty", object.getBigDecimal("currqty"));
            quoRow.set("price", price);
            quoRow.set("taxprice", taxPrice);
            quoRow.set("taxrate", object.getBigDecimal("currtaxrateid.taxrate"));
            BigDecimal amount = MultCurrencyCalImpl.calAmount(quoRow, taxType, "", currency.getInt("amtprecision"));
            // A row total at or above MAX_QUOTE_PRICE stops the submit with a message.
            if (amount.compareTo(QuoteToolServiceImp.MAX_QUOTE_PRICE) >= 0) {
                view.showMessage(ResManager.loadKDString("报价合计高于9999999999999无法提交。", "QuoBidHallByEntryPlugin_1", "scm-quo-formplugin", new Object[0]));
                return;
            }
            // The same total goes into both amount fields.
            newEntry.set("quosuppamount", amount);
            newEntry.set("quoteamount", amount);//报价总金额
            newEntry.set("quocurrency", currency);
            newEntry.set("materialrowid", object.getString("currrowid"));
            newEntry.set("exchange", exchangerate);
            newEntry.set("quotaxrateid", object.getDynamicObject("currtaxrateid"));
            newEntry.set("quotaxrate", object.getBigDecimal("currtaxrate"));

            newEntry.set("ipaddress", IPHelper.getLoginIp());
            // The amounts computed earlier by propertyChanged or createCurrQuoteRow are copied as
            // they are; the history grid later shows them.
            newEntry.set("passtaxamount", taxamount);
            newEntry.set("passuntaxamount", untaxamount);
        }
        /** 整单报价时，首次报价需要勾选全部物料行 */
        if (Boolean.TRUE.equals(quoBidBill.get("totalquote"))) {
        int size = model.getEntryRowCount(CURRQUOENTITY);
        int pastcount = model.getEntryRowCount(PASTQUOENTITY);
        if (pastcount == 0 && selectRows.length < size) {
            getView().showMessage(ResManager.loadKDString("请填写完所有物料价格再提交报价。", "QuoBidHallPlugin_26", "scm-quo-formplugin",
                    new Object[0]));
            return;
        }
        }
        // 重新设置单据体序号
        DynamicObjectUtil.setBillEntrySeq(quoBidBill, QUOENTRY);
        SaveServiceHelper.save(quoBidBill.getDataEntityType(), new DynamicObject[]{quoBidBill});
        // 存储报价时间
        getAppCache().put(String.valueOf(quoBidBill.getPkValue()), TimeServiceHelper.now().toString());
        // Redraws both grids from the saved bill.
        refresh(quoBidBill, true);
    }

    /**
     * A bidcount of zero or less means no limit. Otherwise, for example, a bidcount of 3 with 3
     * quotes already counted by hasQuoteCount blocks a fourth.
     */
    private boolean isOverQuoteCount(DynamicObject quoBidBill, String supplierPk) {
        int bidcount = quoBidBill.getInt("bidcount");
        if (bidcount > 0) {
            int count = hasQuoteCount(quoBidBill, supplierPk);
            if (count >= bidcount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caches quotationtrend for sortQuoAmtInfo, then signs the supplier in when the page opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject souBidBill = getSouBidBill();
        getView().getPageCache().put("quotationtrend", souBidBill.getString("quotationtrend"));
        signin(souBidBill);// 使用投标大厅分录参投
    }

    /**
     * Marks every row that is not yet signed in and belongs to the current user's supplier,
     * recording user and time. The bill is saved only if a row changed, so reopening the page does
     * not save again. Nothing happens when the user has no supplier.
     */
    private void signin(DynamicObject quoBidBill) {
        DynamicObjectCollection supquoentry = quoBidBill.getDynamicObjectCollection(SUPQUOENTRY);
        DynamicObject supplierByCurrentUser = getSupplierByCurrentUser(quoBidBill);
        if (supplierByCurrentUser == null)
            return;
        boolean needSignFlag = false;
        for (DynamicObject entry : supquoentry) {
            boolean signin = entry.getBoolean("signin");
            if (!signin && (supplierByCurrentUser.getLong("id") == entry.getLong("entrysupplier.id"))) {
                needSignFlag = true;
                entry.set("signin", "1");
                entry.set("signuser", RequestContext.get().getCurrUserId());
                entry.set("signtime", TimeServiceHelper.now());
            }
        }
        if (needSignFlag) {
            SaveServiceHelper.save(quoBidBill.getDataEntityType(), new DynamicObject[]{quoBidBill});
        }
    }

    /**
     * Rebuilds the history grid on each refresh and returns two maps for setCurrQuoInfo: the
     * newest price per material row, and per-row supplier price data.
     */
    @Override
    protected Map<String, Object> setSupQuoInfo(DynamicObject quoBidBill) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // The cast gives access to deleteEntryData and batchCreateNewEntryRow.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter ts = new TableValueSetter();
        model.deleteEntryData(PASTQUOENTITY);
        DynamicObject curr = quoBidBill.getDynamicObject("curr");// 获取单据的币种
        DynamicObjectCollection quoteCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);// 报价单据
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);// 获取供应商信息
        // 需要根据供应商获取对应的数据，针对于不同的供应商 应该类似 key是采购方权益id 值是map
        // 根据时间进行排序
        SouBidHallUtil.sortByQuoteDate(quoteCols, -1);
        Map<Long, BigDecimal> newestPriceMap = new LinkedHashMap<>(16);
        Map<Long/*采购方权益行Id*/, Map<String/*供应商*/, BigDecimal>> supplierDataMap = new LinkedHashMap<>(16);
        int index = 0;
        for (DynamicObject object : quoteCols) {
            // Called with every supplier's entries, before the supplier filter below, so the maps
            // cover all bidders.
            dealRangeInfo(newestPriceMap, object, supplierDataMap);
            // quotesupplier may hold a loaded object or a raw key, so both forms are reduced to a
            // key.
            Object quoSupObj = object.get("quotesupplier");
            Object quoSupplierPk = null;
            if (quoSupObj instanceof DynamicObject) {
                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
            } else {
                quoSupplierPk = quoSupObj;
            }
            // Rows of other suppliers are skipped; when there is no current supplier or the entry
            // has no supplier, the entry is shown.
            if (supplierPk != null && quoSupplierPk != null && !quoSupplierPk.toString().equals(supplierPk)) {
                continue;
            }
            // index grows only for shown rows, so the setter's rows stay contiguous from 0.
            createPastQuoteInfo(ts, object, curr, index);
            index++;
        }
        // All history rows are created in one batch after deleteEntryData cleared the grid.
        model.batchCreateNewEntryRow(PASTQUOENTITY, ts);
        resultMap.put("newestPriceMap", newestPriceMap);
        resultMap.put("supplierDataMap", supplierDataMap);
        return resultMap;
    }

    /**
     * Copies one saved quote entry into row rowIndex of the history setter; the tax type comes
     * from the parent bill.
     */
    private void createPastQuoteInfo(TableValueSetter ts, DynamicObject object, DynamicObject curr, int rowIndex) {
        DynamicObject parent = (DynamicObject) object.getParent();
        String taxtype = parent.getString("taxtype");
        ts.set("pastmaterial", object.getLong("quotematerial_id"), rowIndex);
        String nameText = object.getString("quotematerialnametext");
        // A blank stored name falls back to the material's name.
        if (StringUtils.isBlank(nameText)) {
            ts.set("pastmaterialnametext", object.getString("quotematerial.name"), rowIndex);
        } else {
            ts.set("pastmaterialnametext", nameText, rowIndex);
        }
        ts.set("pastsupplier", object.getLong("quotesupplier_id"), rowIndex);
        // Without a bill currency, the field gets 0L.
        ts.set("passcurrency", curr == null ? 0L : curr.getPkValue(), rowIndex);
        ts.set("passtaxrateid", object.getLong("quotaxrateid_id"), rowIndex);
        ts.set("passprice", object.getBigDecimal("quoteprice"), rowIndex);
        ts.set("passtaxprice", object.getBigDecimal("quotetaxprice"), rowIndex);
        // The shown latest price is the untaxed one for TAXSEXPRICE_EXTAX and the taxed one for
        // every other tax type.
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            ts.set("pastlatestprice", object.getBigDecimal("quoteprice"), rowIndex);
        } else {
            ts.set("pastlatestprice", object.getBigDecimal("quotetaxprice"), rowIndex);
        }
        ts.set("passtaxamount", object.getBigDecimal("passtaxamount"), rowIndex);// 合计含税金额
        ts.set("passuntaxamount", object.getBigDecimal("passuntaxamount"), rowIndex);
        ts.set("pastquotetime", object.get("quotedate"), rowIndex);// 报价时间
    }

    /**
     * 处理报价分录的最新报价及供应商报价信息
     *
     * @param newestPriceMap 每个物料行最新报价map
     * @param object         报价分录
     */
    protected void dealRangeInfo(Map<Long, BigDecimal> newestPriceMap, DynamicObject object,
                                 Map<Long, Map<String, BigDecimal>> supplierDataMap) {
        // 获取税种
        DynamicObject parent = (DynamicObject) object.getParent();
        // The tax type is read from the entry's parent bill and passed to BidInfoHelper, which
        // updates both maps in place.
        String taxtype = parent.getString("taxtype");
        BidInfoHelper.dealRangeInfo(newestPriceMap, supplierDataMap, object, taxtype);
    }

    /**
     * 设置本轮报价信息
     *
     * @param quoBidBill 投标大厅数据对象
     * @param resultMap  最新报价分录数据和采购方权益分录对应的供应商分组数据
     */
    @Override
    protected void setCurrQuoInfo(DynamicObject quoBidBill, Map<String, Object> resultMap) {
        // Reads back the maps that setSupQuoInfo put under the same keys.
        Map<Long, BigDecimal> newestPriceMap = (Map<Long, BigDecimal>) resultMap.get("newestPriceMap");
        Map<Long, Map<String, BigDecimal>> supplierDataMap = (Map<Long, Map<String, BigDecimal>>) resultMap.get(
                "supplierDataMap");
        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        DynamicObjectCollection materialCols = quoBidBill.getDynamicObjectCollection(ENTRYENTITY);
        // A blank hasCache rebuilds the whole grid; any other value updates only the latest prices
        // and keeps the typed values.
        String hasCache = getPageCache().get("hasCache");
        // 无缓存标识时新建本轮报价行,否则只更新
        if (StringUtils.isBlank(hasCache)) {
            createCurrQuoteRow(quoBidBill, materialCols, supplierDataMap, newestPriceMap, supplierPk);
        } else {
            updateCurrQuoteRow(quoBidBill, materialCols, supplierDataMap, newestPriceMap, supplierPk);
        }
        String taxtype = quoBidBill.getString("taxtype");// 获得功能属性中的税种
        String quotationtrend = quoBidBill.getString("quotationtrend");// 获得功能属性中的报价趋势
        String quotemode = quoBidBill.getString("quotemode");
        List<SubjectMatterPriceInfo> subjectMatterPriceInfos = BidInfoHelper.convertToSubjectMatterPriceInfoByQuoBidBill(quoBidBill);
        // BidInfo is built from every supplier's prices on the bill, so dealBidInfo yields the
        // rankings and per-material min and max prices.
        BidInfo bidInfo = BidInfo.build(subjectMatterPriceInfos, quotemode, quotationtrend, taxtype);
        bidInfo.dealBidInfo();
        Map<Long, BidMatterPriceInfo> bidMatterPriceInfos = bidInfo.getBidMatterPriceInfos();
        // The ranking pattern is filled with the rank, or with "*" when open2 is off so the rank
        // stays hidden.
        String rank = ResManager.loadKDString("第{0}位", "QuoBidHallPlugin_20", "scm-quo-formplugin", new Object[0]);
        boolean open2 = quoBidBill.getBoolean("open2");
        getModel().setValue("taxtype2", bidInfo.getTaxType());
        getModel().setValue("quotationtrend2", bidInfo.getQuoteTrend());
        DynamicObjectCollection currQuoCols = getModel().getDataEntity(true).getDynamicObjectCollection(CURRQUOENTITY);
        int index = 0;
        // index follows grid order, which matches both the page-cache flag keys and the order of
        // the material rows the grid was built from.
        for (DynamicObject currQuoCol : currQuoCols) {
            Map<Long, SupplierQuoteInfo> supplierQuoteInfos = bidInfo.getSupplierQuoteInfos();
            long currrowid = currQuoCol.getLong("currrowid");
            if (supplierQuoteInfos != null) {
                SupplierQuoteInfo supplierQuoteInfo = supplierPk == null ? null : supplierQuoteInfos.get(Long.valueOf(supplierPk));
                if (supplierQuoteInfo != null) {
                    Map<Long, SubjectMatterPriceInfo> bidMatterPriceInfoHashMap = supplierQuoteInfo.getBidMatterPriceInfoHashMap();
                    SubjectMatterPriceInfo subjectMatterPriceInfo = bidMatterPriceInfoHashMap.get(currrowid);
                    if (subjectMatterPriceInfo != null) {
                        BigDecimal price = TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype) ? subjectMatterPriceInfo.getPrice()
                                : subjectMatterPriceInfo.getTaxPrice();
                        //获取暂存值
                        String flag = getPageCache().get(CURRQUOENTITY + index);
                        getModel().setValue("currranking", MessageFormat.format(rank, !open2 ? "*" : subjectMatterPriceInfo.getRanking()), index);
                        getModel().setValue("currmyprice", price, index);
                        if(!"1".equals(flag)){
                            getModel().setValue("quoteprice", price, index);
                        }
                    }
                }
                // 设置单据体隐藏列最低最高报价
                setLowestAndHighestPrice(currrowid, bidMatterPriceInfos, index);
            }
            index++;
        }
    }

    /**
     * For the shown caller, currrowid arrives as a boxed long, so the instanceof check passes
     * whenever the map exists; rows missing from the map keep their previous hidden values.
     */
    private void setLowestAndHighestPrice(Object currrowid, Map<Long, BidMatterPriceInfo> bidMatterPriceInfos,
                                          Integer index) {
        if (currrowid instanceof Long && bidMatterPriceInfos != null) {
            BidMatterPriceInfo bidMatterPriceInfo = bidMatterPriceInfos.get(currrowid);
            if (bidMatterPriceInfo != null) {
                getModel().setValue("currmintunaxprice", bidMatterPriceInfo.getLowestQuotePrice(), index);
                getModel().setValue("currmaxuntaxprice", bidMatterPriceInfo.getHighestQuotePrice(), index);
                getModel().setValue("currmintaxprice", bidMatterPriceInfo.getLowestQuoteTaxPrice(), index);
                getModel().setValue("currmaxtaxprice", bidMatterPriceInfo.getHighestQuoteTaxPrice(), index);
            }
        }
    }

    /**
     * 生成本轮报价单据体
     *
     * @param quoBill             投标/竞价单数据
     * @param materialCols        投标/竞价单/物料清单行
     * @param supplierDataMap     供应商对采购方权益Id分组集合
     * @param newestPriceMap      采购方权益行最新报价
     * @param supplierPk          当前登录用户对应的供应商主键
     * @return 采购方权益行对应当前供应商报价序号集合
     */
    private Map<String, Integer> createCurrQuoteRow(DynamicObject quoBill, DynamicObjectCollection materialCols,
                                                    Map<Long, Map<String, BigDecimal>> supplierDataMap,
                                                    Map<Long, BigDecimal> newestPriceMap, String supplierPk) {
        // Clears and refills the current-round grid so that row i matches material row i, the
        // alignment updateCurrQuoteRow relies on. Returns keys of the form "rowPk-supplierPk"
        // mapped to the grid row, for rows this supplier has quoted.
        Map<String, Integer> rangeIndexMap = new HashMap<>();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData(CURRQUOENTITY);
        TableValueSetter ts = new TableValueSetter();
        String taxType = quoBill.getString("taxtype");
        // The quote currency comes from the page's own data; its amount precision drives every
        // amount below.
        DynamicObject currency = model.getDataEntity().getDynamicObject("quocurrency");
        for (int i = 0; i < materialCols.size(); i++) {
            DynamicObject material = materialCols.get(i);
            DynamicObject materialObj = material.getDynamicObject("material");// 获取物料
            BigDecimal taxrate = material.getBigDecimal("taxrate");
            DynamicObject unit = material.getDynamicObject("unit");
            ts.set("picture", material.getString("picture"), i);
            ts.set("currmaterial", materialObj == null ? null : materialObj.getPkValue(), i);
            ts.set("currunit", unit == null ? null : unit.getPkValue(), i);
            ts.set("currqty", material.getBigDecimal("qty"), i);
            String materialnametext = material.getString("materialnametext");
            if (StringUtils.isBlank(materialnametext) && materialObj != null) {
                ts.set("currmaterialnametext", materialObj.getLocaleString("name").getLocaleValue(), i);
            } else {
                ts.set("currmaterialnametext", materialnametext, i);
            }
            ts.set("currprice", material.getBigDecimal("price"), i);
            ts.set("currtaxprice", material.getBigDecimal("taxprice"), i);
            ts.set("currtaxrateid", material.getLong("taxrateid_id"), i);
            ts.set("currtaxrate", taxrate, i);
            ts.set("currrowid", material.getPkValue(), i);
            ts.set("currislarge", material.getBoolean("islarge"), i);
            ts.set("currdeliaddr", material.getString("deliaddr"), i);
            // supplierData is keyed by the material row's primary key, as built by dealRangeInfo.
            Map<String, BigDecimal> supplierData = supplierDataMap.get(material.getPkValue());
            ts.set("currlatestprice", newestPriceMap.get(material.getPkValue()), i);
            ts.set("taxtype1", taxType, i);
            //获取暂存标识，为1或为空时设置默认报价及金额
            String flag = getPageCache().get(CURRQUOENTITY + i);
            if("1".equals(flag)||StringUtils.isBlank(flag)){
                BigDecimal currqty = material.getBigDecimal("qty");
                // For tax-included types the typed price is the bill's tax price; for example,
                // with TAXSEXPRICE_INTAX, a taxprice of 113.00 at rate 13 gives a tax price of
                // 113.00 and an untaxed price of 100.00.
                if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                    BigDecimal quoteprice = material.getBigDecimal("taxprice");
                    BigDecimal taxPrice = getTaxPrice(taxType, quoteprice, taxrate);
                    BigDecimal price = getPrice(taxType, quoteprice, taxrate);
                    BigDecimal taxPriceAmount = CalculateUtils.calAmount(currqty, taxPrice, currency.getInt("amtprecision"));
                    BigDecimal priceAmount = CalculateUtils.calAmount(currqty, price, currency.getInt("amtprecision"));
                    ts.set("quoteprice", quoteprice, i);
                    ts.set("taxamount", taxPriceAmount, i);
                    ts.set("untaxamount", priceAmount, i);
                } else {
                    // For other types the typed price is the untaxed bill price, which getPrice
                    // returns unchanged for TAXSEXPRICE_EXTAX.
                    BigDecimal quoteprice = material.getBigDecimal("price");
                    BigDecimal taxPrice = getTaxPrice(taxType, quoteprice, taxrate);
                    BigDecimal price = getPrice(taxType, quoteprice, taxrate);
                    BigDecimal taxPriceAmount = CalculateUtils.calAmount(currqty, taxPrice, currency.getInt("amtprecision"));
                    BigDecimal priceAmount = CalculateUtils.calAmount(currqty, price, currency.getInt("amtprecision"));
                    ts.set("quoteprice", price, i);
                    ts.set("taxamount", taxPriceAmount, i);
                    ts.set("untaxamount", priceAmount, i);
                }
            }
            // Keys join the material row key and the supplier key with a hyphen; for example, row
            // key 1001 and supplier 2002 give "1001-2002".
            if (supplierData != null && supplierData.containsKey(supplierPk)) {
                rangeIndexMap.put(material.getPkValue() + "-" + supplierPk, i);
            }
        }
        model.batchCreateNewEntryRow(CURRQUOENTITY, ts);
        //单据体动态可编辑
        enableOrDisableEntry(getModel(), "true".equals(getModel().getValue("isfreequote")), BidStatusEnum.BIDDING.getVal().equals(quoBill.getString("bidstatus")) && SouBidHallUtil.getRestOfTime(quoBill) > 0);
        return rangeIndexMap;
    }

    /**
     * 更新本轮报价单据体
     *
     * @param quoBill              投标/竞价单数据
     * @param materialCols         投标/竞价单/物料清单行
     * @param supplierDataMap      供应商对采购方权益Id分组集合
     * @param newestPriceMap       采购方权益行最新报价
     * @param supplierPk           当前登录用户对应的供应商主键
     * @return 采购方权益行对应当前供应商报价序号集合
     */
    private Map<String, Integer> updateCurrQuoteRow(DynamicObject quoBill, DynamicObjectCollection materialCols,
            Map<Long, Map<String, BigDecimal>> supplierDataMap, Map<Long, BigDecimal> newestPriceMap,
            String supplierPk) {
        // Keeps the rows and typed prices and refreshes only currlatestprice. It reads row i for
        // material i, so the grid must still hold one row per material row in the same order.
        Map<String, Integer> rangeIndexMap = new HashMap<>();
        // The selection is read before the update and restored after updateView redraws the grid.
        int[] selectedrows = getSelect(CURRQUOENTITY);//获取当前页面左侧单据体选分录
        // Values are set on the entry objects between beginInit and endInit, then pushed to the
        // client by updateView.
        getModel().beginInit();
        IDataModel model = getModel();
        DynamicObjectCollection currquoentity = model.getEntryEntity(CURRQUOENTITY);
        DynamicObject currquorow = null;// 暂存当前行
        for (int i = 0; i < materialCols.size(); i++) {
            DynamicObject material = materialCols.get(i);
            Map<String, BigDecimal> supplierData = supplierDataMap.get(material.getPkValue());
            currquorow = currquoentity.get(i);
            currquorow.set("currlatestprice", newestPriceMap.get(material.getPkValue()));
            if (supplierData != null && supplierData.containsKey(supplierPk)) {
                rangeIndexMap.put(material.getPkValue() + "-" + supplierPk, i);
            }
        }
        getModel().endInit();
        getView().updateView(CURRQUOENTITY);
        setSelect(selectedrows, CURRQUOENTITY);//设置当前页面左侧单据体选分录
        return rangeIndexMap;
    }

    /**
     * 获取选择的行
     */
    public int[] getSelect(String entryKey) {
        EntryGrid grid = getView().getControl(entryKey);
        return grid.getSelectRows();
    }

    /**
     * 设置选择的行
     */
    public void setSelect(int[] selectedrows, String entryKey) {
        EntryGrid grid = getView().getControl(entryKey);
        // A null or empty selection leaves the grid as it is; otherwise the first selected row
        // becomes the focused one.
        if (selectedrows != null && selectedrows.length > 0) {
            grid.selectRows(selectedrows, selectedrows[0]);
        }
    }

    protected void sortQuoAmtInfo(List<Map.Entry<String, BigDecimal>> supQuoAmtList) {
        // Uses the trend cached in afterCreateNewData instead of reloading the bill.
        String quotationtrend = getView().getPageCache().get("quotationtrend");
        BidInfoHelper.sortSupplierQuoteRangeInfo(supQuoAmtList, quotationtrend);
    }

    @Override
    protected String getSelectFields() {
        // Adds the ENTRYENTITY fields of quo_bidbill to the base field list, so loaded bills carry
        // the material-row fields this class reads.
        return DynamicObjectUtil.getEntrySelectfields(super.getSelectFields(), "quo_bidbill", ENTRYENTITY,
                false);
    }

    /**
     * Steps the row's quote price through addOrReducePrice, based on currprice for
     * TAXSEXPRICE_EXTAX and on currtaxprice otherwise, then flags the row "1" so later refreshes
     * keep the stepped price.
     */
    @Override
    protected void setQuotePriceInfo(String type, int index) {
        BigDecimal quoteprice = (BigDecimal) getModel().getValue("quoteprice", index);
        BigDecimal currtaxprice = (BigDecimal) getModel().getValue("currtaxprice", index);
        BigDecimal currprice = (BigDecimal) getModel().getValue("currprice", index);
        String taxtype = (String) getModel().getValue("taxtype1", index);
        BigDecimal newPrice = null;
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            newPrice = super.addOrReducePrice(type, currprice, quoteprice);
        } else {
            newPrice = super.addOrReducePrice(type, currtaxprice, quoteprice);
        }
        // An unchanged result means rounding at the currency precision absorbed the step; the tip
        // asks the user to check the precision, and the value is still written.
        if (newPrice != null && quoteprice.compareTo(newPrice) == 0) {
            getView().showTipNotification(ResManager.loadKDString("因精度影响报价未变动，请确认对应币种精度。",
                            "QuoBidHallByEntryPlugin_0", "scm-quo-formplugin",new Object[0]));
        }
        getModel().setValue("quoteprice", newPrice, index);
        getPageCache().put(CURRQUOENTITY + index, "1");
    }

    protected int getRefreshTime() {
        return 5;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Selects the edited row when it is not the current row, so typing a price into a row also
        // checks it for submission.
        super.propertyChanged(e);
        IDataModel model = getModel();
        String propertyName = e.getProperty().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex(CURRQUOENTITY);
            if (rowIndex >= 0 && currentRowIndex != rowIndex
                    && CURRQUOENTITY.equals(changeData.getDataEntity().getDataEntityType().getName())) {
                EntryGrid grid = getControl(CURRQUOENTITY);
                grid.selectRows(rowIndex, true);
            }
            // A quoteprice change recalculates the row's taxed and untaxed amounts from quantity,
            // tax rate and the currency's amount precision. For example, with TAXSEXPRICE_EXTAX,
            // price 100.00, rate 13 and quantity 2, the prices are 113.0000 and 100.00, and the
            // amounts are computed from 2 and each price.
            switch (propertyName) {
                case "quoteprice":
					DynamicObjectCollection currquoentity = getModel().getDataEntity(true)
							.getDynamicObjectCollection(CURRQUOENTITY);
                    DynamicObject material = currquoentity.get(rowIndex);
                    BigDecimal currqty = material.getBigDecimal("currqty");
                    String taxtype = material.getString("taxtype1");
                    DynamicObject currency = model.getDataEntity().getDynamicObject("quocurrency");
                    BigDecimal currtaxrate = material.getBigDecimal("currtaxrate");
                    BigDecimal quoteprice = material.getBigDecimal("quoteprice");
                    BigDecimal taxPrice = getTaxPrice(taxtype, quoteprice, currtaxrate);
                    BigDecimal price = getPrice(taxtype, quoteprice, currtaxrate);
                    BigDecimal taxPriceAmount = CalculateUtils.calAmount(currqty, taxPrice, currency.getInt("amtprecision"));
                    BigDecimal priceAmount = CalculateUtils.calAmount(currqty, price, currency.getInt("amtprecision"));
                    material.set("taxamount",taxPriceAmount);
                    material.set("untaxamount",priceAmount);
                    // The amounts are set on the entity directly, so updateView is needed to show
                    // them in the grid.
                    getView().updateView(CURRQUOENTITY);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 根据含税属性调整单价，保留原精度
     * @param taxType    含税属性
     * @param inputPrice 当前单价
     * @return 含税单价
     */
    public BigDecimal getTaxPrice(String taxType, BigDecimal inputPrice, BigDecimal taxRate) {
        // The percentage rate becomes a fraction with two more decimal places; for example, 13
        // becomes 0.13 and 13.00 becomes 0.1300. Tax-included types return the input price.
        // TAXSEXPRICE_EXTAX returns the price times one plus the rate, so 100.00 at 13 gives
        // 113.0000. Any other type returns the input price.
        taxRate = NumberUtils.effectualNumeric(taxRate);
        taxRate = taxRate.divide(CalConstant.BIGDECIMAL_ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(
                taxType)) {
            return inputPrice;
        }
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            return inputPrice.setScale(inputPrice.scale(), BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.ONE.add(taxRate));
        }
        return inputPrice;
    }
    /**
     * 根据含税属性调整单价，保留原精度
     * @param taxType    含税属性
     * @param inputPrice 当前单价
     * @return 不含税单价
     */
    public BigDecimal getPrice(String taxType, BigDecimal inputPrice, BigDecimal taxRate) {
        // Uses the same rate conversion as getTaxPrice. TAXSEXPRICE_INTAX divides by one plus the
        // rate, keeping the input's scale with half-up rounding, so 100.00 at 13 gives 88.50.
        // TAXSEXPRICE_EXTAX returns the input price. TAXSINPRICE_INTAX multiplies by one minus the
        // rate, so 100.00 at 13 gives 87.0000. Any other type returns the input price.
        taxRate = NumberUtils.effectualNumeric(taxRate);
        taxRate = taxRate.divide(CalConstant.BIGDECIMAL_ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) ) {
            return inputPrice.divide(BigDecimal.ONE.add(taxRate),BigDecimal.ROUND_HALF_UP);
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            return  inputPrice;
        }else  if ( TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(
                taxType)) {
            return inputPrice.setScale(inputPrice.scale(), BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.ONE.subtract(taxRate));
        }

        return inputPrice;
    }
}
