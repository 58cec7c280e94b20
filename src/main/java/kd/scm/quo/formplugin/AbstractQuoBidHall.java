/*
 * Abstract base for a supplier-side bidding hall form, from a supplier's view: it loads a bid
 * bill, shows the bid rules, the remaining quote count and the supplier's current quotation grid,
 * and reacts to add or reduce price clicks and to the commit and refresh operations. bindData is
 * the single entry for filling the page and runs the steps in a fixed order, because later steps
 * read what earlier ones left behind. setBidRuleInfo and setCurrencyAndExchange write the
 * reduction rule, the precisions and the exchange rate into the page cache and the model, and
 * addOrReducePrice later reads them back. Subclasses supply how the supplier and current quotation
 * lists are built, how a price step is applied to a row, and what commit does.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.plugin.AbstractBidHall;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.common.extpoint.IBidHallByEntryPlugin;

/**
 * Abstract hall plugin that also listens to cell clicks on the current quotation grid, so that
 * subclasses only fill in the list building, the per-row price step and the commit.
 */
@SdkDeprecated
public abstract class AbstractQuoBidHall extends AbstractBidHall implements CellClickListener {
                protected static final String ENTRYENTITY = "entryentity";
                /**
                 * Key of the bill's supplier entry, one row per invited supplier; scanned to find
                 * which supplier the logged-in user acts for.
                 */
                protected static final String SUPQUOENTRY = "supquoentry";
                /**
                 * Key of the bill's quotation history entry; each row carries the quoting
                 * supplier, a quote date, a currency and an exchange rate.
                 */
                protected static final String QUOENTRY = "quoentry";
                /**
                 * Serves both as the grid field key of the add-price cell and as the type passed
                 * to setQuotePriceInfo and addOrReducePrice.
                 */
                protected static final String ADD = "add";
                protected static final String REDUCE = "reduce";
                /**
                 * Operation keys compared in afterDoOperation to route a successful operation to
                 * commit or refresh.
                 */
                protected static final String COMMIT = "commit";
                protected static final String REFRESH = "refresh";

                /**
                 * The form must contain a grid named currquoentity, since the listener is attached
                 * without a null check.
                 */
                @Override
                public void registerListener(EventObject e) {
                                EntryGrid currquoentity = this.getView().getControl("currquoentity");
                                currquoentity.addCellClickListener(this);
                }

                /**
                 * Double-clicks on the grid have no effect; only single clicks drive price steps.
                 */
                @Override
                public void cellDoubleClick(CellClickEvent cellClickEvent) {

                }

                /**
                 * Routes clicks on the add or reduce cells to the subclass's price step for that
                 * row, and ignores clicks on any other field.
                 */
                @Override
                public void cellClick(CellClickEvent cellClickEvent) {
                                String key = cellClickEvent.getFieldKey();
                                // 点击加价或减价
                                if (ADD.equals(key) || REDUCE.equals(key)) {
                                                // bidstatusval is the status copied into the model
                                                // by changeBtnEnable, so price steps are blocked
                                                // once the hall is not in the bidding state.
                                                Object bidstatusval = this.getModel().getValue("bidstatusval");
                                                if (BidStatusEnum.BIDDING.getVal().equals(bidstatusval)) {
                                                                int index = cellClickEvent.getRow();
                                                                // A negative row index means the click hit no data
                                                                // row (for example the header), so nothing is
                                                                // changed.
                                                                if (index < 0) {
                                                                                return;
                                                                }
                                                                // 加价或减价
                                                                setQuotePriceInfo(key, index);
                                                }

                                }
                }

                /**
                 * A null bill leaves the page as it is. The order matters: the currency step
                 * caches precisions and the exchange rate that the quotation lists and price steps
                 * rely on, the rule step caches the reduction type and value, and setSupQuoInfo
                 * must run before setCurrQuoInfo because its result map is handed to it.
                 */
                protected void bindData(DynamicObject quoBidBill) {
                                if (Objects.isNull(quoBidBill)) {
                                                return;
                                }
                                // 设置标题
                                setTitle(quoBidBill);
                                // 设置剩余时间
                                setRestOfTime(quoBidBill);
                                // 设置币种及默认汇率
                                setCurrencyAndExchange(quoBidBill);
                                // 设置竞价规则
                                setBidRuleInfo(quoBidBill);
                                // 设置供应商报价列表
                                Map<String, Object> resultMap = setSupQuoInfo(quoBidBill);
                                // 设置剩余报价次数
                                setRemainingTimeTitle(quoBidBill);
                                // 设置当前报价列表
                                setCurrQuoInfo(quoBidBill, resultMap);
                                // Wraps the entry-hall extension point with an empty default
                                // implementation, so the call below is harmless when no extension
                                // is registered.
                                PluginProxy<IBidHallByEntryPlugin> pluginProxy = PluginProxy.create(
                                                                (IBidHallByEntryPlugin) (iFormView, dynamicObject, s) -> {
                                                                }, IBidHallByEntryPlugin.class, "SCM_COMMON_BID_ENTRYHALL", null);
                                // Gives extensions the view and the fully bound bill, tagged as
                                // the quotation side, after all built-in binding is done.
                                pluginProxy.callReplace(plugin -> {
                                                plugin.bidHallByEntry(this.getView(), quoBidBill, "quo");
                                                return null;
                                });
                }

                /**
                 * 设置剩余报价次数
                 * 
                 * @param quoBidBill
                 */
                private void setRemainingTimeTitle(DynamicObject quoBidBill) {
                                // May be null when the user matches no supplier on the bill;
                                // hasQuoteCount then counts nothing and the full limit is shown.
                                String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
                                int bidcount = quoBidBill.getInt("bidcount");
                                int i = 0;
                                // A bid count of zero or less means unlimited quotes, and in that
                                // case the label is left untouched.
                                if (bidcount > 0) {
                                                int count = hasQuoteCount(quoBidBill, supplierPk);
                                                // The remaining count never goes below zero: with a
                                                // limit of 3 and 1 quote made, 2 remain; with 5
                                                // quotes made, 0 is shown.
                                                if (count >= bidcount) {
                                                                i = 0;
                                                } else {
                                                                i = bidcount - count;
                                                }
                                                Label commitCountLabel = this.getView().getControl("commitcount");
                                                // The label is optional on the form, so its absence
                                                // is tolerated.
                                                if (commitCountLabel != null) {
                                                                commitCountLabel.setText(
                                                                                                String.format(ResManager.loadKDString("(报价次数还剩%1$s次)", "AbstractQuoBidHall_4",
                                                                                                                                "scm-quo-formplugin", new Object[0]), i));
                                                }
                                }
                }

                /**
                 * 设置供应商报价列表
                 * 
                 * @param quoBidBill
                 * @return
                 */
                protected abstract Map<String, Object> setSupQuoInfo(DynamicObject quoBidBill);

                /**
                 * 设置当前报价列表
                 * 
                 * @param quoBidBill
                 * @param resultMap
                 */
                protected abstract void setCurrQuoInfo(DynamicObject quoBidBill, Map<String, Object> resultMap);

                @Override
                protected void setBidRuleInfo(DynamicObject quoBidBill) {
                                // The parent class fills its share of the rule display first. The
                                // delay rule is refreshed on every call, while everything after
                                // the open date check runs only while the model has no open date
                                // yet.
                                super.setBidRuleInfo(quoBidBill);
                                IFormView view = this.getView();
                                DynamicObject dataEntity = this.getModel().getDataEntity();
                                // 倒计时时间 & 延时时间
                                int lastTime = quoBidBill.getInt("lasttime");
                                int delayTime = quoBidBill.getInt("delaytime");
                                this.setDelayRuleInfo(lastTime, delayTime);
                                Date openDate = dataEntity.getDate("opendate");
                                // Once the open date is in the model, the rule labels and the
                                // cache entries below were already written by an earlier bind.
                                // Later refreshes keep those first values.
                                if (openDate != null) {
                                                return;
                                }
                                // 获取竞价规则
                                openDate = quoBidBill.getDate("opendate");
                                this.getModel().setValue("opendate", openDate);
                                int bidTime = quoBidBill.getInt("bidtime");
                                Label bidtimeLabel = view.getControl("bidtime");
                                // Shows the bid duration in minutes.
                                bidtimeLabel.setText(MessageFormat
                                                                .format(ResManager.loadKDString("{0}分钟", "QuoBidHallPlugin_2", "scm-quo-formplugin", new Object[0]), bidTime));

                                // Stored as text in the model and the cache. A missing amount
                                // becomes the text "null" through String.valueOf.
                                String sumTaxamount = String.valueOf(quoBidBill.get("sumtaxamount"));
                                this.getModel().setValue("sumtaxamount", sumTaxamount);

                                Label reducetypeLabel = view.getControl("reducetype");
                                String reduceType = quoBidBill.getString("reducetype");
                                DynamicObject curr = quoBidBill.getDynamicObject("curr");
                                String sign = "";
                                // The currency sign is needed only for the amount-based reduction
                                // label. A bill without a currency leaves it empty and leaves the
                                // model's currency unchanged.
                                if (curr != null) {
                                                sign = curr.getString("sign");
                                                this.getModel().setValue("curr", curr.getPkValue());
                                }
                                // Reduction type A means a percentage of the price and B means a
                                // fixed amount in the bill currency. Any other value leaves the
                                // label as it is, and addOrReducePrice then applies no step.
                                if ("A".equals(reduceType)) {
                                                reducetypeLabel
                                                                                .setText(ResManager.loadKDString("按比例(%)", "QuoBidHallPlugin_4", "scm-quo-formplugin", new Object[0]));
                                } else if ("B".equals(reduceType)) {
                                                reducetypeLabel.setText(MessageFormat.format(
                                                                                ResManager.loadKDString("按金额({0})", "QuoBidHallPlugin_5", "scm-quo-formplugin", new Object[0]), sign));
                                }
                                String reducePct = String.valueOf(quoBidBill.get("reducepct"));
                                this.getModel().setValue("reducepct", reducePct);
                                // 竞价次数
                                Label bidcountLabel = view.getControl("bidcount");
                                int bidCount = quoBidBill.getInt("bidcount");
                                // A positive count shows the number of allowed quotes; zero or
                                // less shows it as unlimited, matching setRemainingTimeTitle.
                                if (bidCount > 0) {
                                                bidcountLabel.setText(
                                                                                MessageFormat.format(ResManager.loadKDString("{0}次", "QuoBidHallPlugin_6", "scm-quo-formplugin", new Object[0]), bidCount));
                                } else {
                                                bidcountLabel
                                                                                .setText(ResManager.loadKDString("不限", "QuoBidHallPlugin_7", "scm-quo-formplugin", new Object[0]));
                                }
                                String minamount = String.valueOf(quoBidBill.get("minamount"));
                                // The raw value goes to the model, while its text form goes to the
                                // cache below.
                                this.getModel().setValue("minamount", quoBidBill.get("minamount"));
                                Label open2Label = view.getControl("open2");
                                boolean isOpen = quoBidBill.getBoolean("open2");
                                // The label reflects whether supplier ranking is made public.
                                if (isOpen) {
                                                open2Label.setText(ResManager.loadKDString("公开排名", "QuoBidHallPlugin_9", "scm-quo-formplugin", new Object[0]));
                                } else {
                                                open2Label.setText(
                                                                                ResManager.loadKDString("不公开排名", "QuoBidHallPlugin_10", "scm-quo-formplugin", new Object[0]));
                                }

                                Label quoteMode = view.getControl("quotemode");
                                // Quote mode "1" is shown as quoting on the total; any other value
                                // is shown as quoting per line item.
                                if ("1".equals(quoBidBill.getString("quotemode"))) {
                                                quoteMode.setText(
                                                                                ResManager.loadKDString("按总额", "AbstractQuoBidHall_2", "scm-quo-formplugin", new Object[0]));
                                } else {
                                                quoteMode.setText(
                                                                                ResManager.loadKDString("按行项目", "AbstractQuoBidHall_3", "scm-quo-formplugin", new Object[0]));
                                }

                                Label addRemark = view.getControl("addremark");
                                addRemark.setText(quoBidBill.getString("addremark"));
                                // 计税类型
                                Label taxTypeLbl = view.getControl("taxtype");
                                String taxType = quoBidBill.getString("taxtype");
                                // Only the three listed tax types get a label text; any other
                                // value leaves the label unchanged.
                                if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
                                                taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_INTAX.getName());
                                } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
                                                taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_EXTAX.getName());
                                } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                                                taxTypeLbl.setText(TaxTypeEnum.TAXSINPRICE_INTAX.getName());
                                }

                                // These cache entries are the shared state later price steps read.
                                // addOrReducePrice takes reduceType and reducePct from here, so
                                // they must be written before any add or reduce click is handled.
                                IPageCache cache = this.getPageCache();
                                cache.put("reduceType", reduceType);
                                cache.put("reducePct", reducePct);
                                cache.put("bidCount", String.valueOf(bidCount));
                                cache.put("sumTaxamount", sumTaxamount);
                                cache.put("minAmount", minamount);
                }

                /**
                 * Both arguments are in minutes. A countdown window of zero or less hides the
                 * whole delay panel, so the rule text only appears when a delay can happen.
                 */
                protected void setDelayRuleInfo(int lasttime, int delaytime) {
                                IFormView view = this.getView();
                                if (lasttime > 0) {
                                                Label lasttimeLabel = view.getControl("lasttime");
                                                // Renders text such as: quotes arriving within the
                                                // final 5 minutes extend the bid by 3 minutes.
                                                lasttimeLabel.setText(MessageFormat.format(ResManager
                                                                                .loadKDString("倒计时{0}分钟内有报价，延时{1}分钟", "AbstractQuoBidHall_1", "scm-quo-formplugin",
                                                                                                                new Object[0]),
                                                                                lasttime, delaytime));
                                                view.setVisible(true, new String[] {"delayflexpanelap1"});
                                } else {
                                                view.setVisible(false, new String[] {"delayflexpanelap1"});
                                }
                }

                /**
                 * Builds the title as the bill name followed by the initiating org and, if one is
                 * found, the current user's supplier, for example "Steel tender(initiator:
                 * OrgA--supplier: SupB)". The bill must carry an org, since its name is read
                 * without a check.
                 */
                private void setTitle(DynamicObject quoBidBill) {
                                IFormView view = this.getView();
                                DynamicObject org = quoBidBill.getDynamicObject("org");
                                String name = quoBidBill.getString("name");
                                Label titleLabel = view.getControl("title");
                                StringBuilder titleSb = new StringBuilder();
                                // 竞价标题
                                titleSb.append(MessageFormat
                                                                .format(ResManager.loadKDString("{0}(发起方：{1}--供应商：", "QuoBidHallPlugin_0", "scm-quo-formplugin", new Object[0]),
                                                                                                name, org.getString("name")));
                                // 获取登录人对应的供应商
                                DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
                                // With no matching supplier the title still closes, ending right
                                // after the supplier label.
                                if (supplier != null) {
                                                titleSb.append(supplier.getString("name"));
                                }
                                titleSb.append(')');
                                titleLabel.setText(titleSb.toString());
                }

                /**
                 * Returns the first supplier row, in entry order, whose supplier id is among the
                 * suppliers linked to the logged-in user's business partner. Rows with no supplier
                 * or no primary key are skipped, and null is returned when nothing matches.
                 */
                protected DynamicObject getSupplierByCurrentUser(DynamicObject quoBidBill) {
                                List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
                                DynamicObjectCollection cols = quoBidBill.getDynamicObjectCollection(SUPQUOENTRY);
                                for (DynamicObject col : cols) {
                                                DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
                                                // A null supplier list from the partner lookup makes
                                                // every row skip, so the method returns null.
                                                if (suppliers == null || entrysupplier == null) {
                                                                continue;
                                                }
                                                Object pkValue = entrysupplier.getPkValue();
                                                if (pkValue == null) {
                                                                continue;
                                                }
                                                // Keys are compared as longs. A key that is not
                                                // numeric ends the whole search with null instead of
                                                // moving on to later rows.
                                                try {
                                                                Long supplierId = Long.parseLong(pkValue.toString());
                                                                if (suppliers.contains(supplierId)) {
                                                                                return entrysupplier;
                                                                }
                                                } catch (NumberFormatException e) {
                                                                return null;
                                                }
                                }
                                return null;
                }

                /**
                 * 操作后事件
                 * 
                 * @param event 操作后事件参数
                 */
                @Override
                public void afterDoOperation(AfterDoOperationEventArgs event) {
                                // The parent's handling runs first. The local handling is skipped
                                // when the operation has no result or did not succeed.
                                super.afterDoOperation(event);
                                String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
                                if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
                                                switch (operateKey) {
                                                                case COMMIT:
                                                                                commit();
                                                                                break;
                                                                case REFRESH:
                                                                                // A null bill makes refresh fetch data itself, and
                                                                                // true forces that fetch.
                                                                                this.refresh(null, true);
                                                                                break;
                                                                default:
                                                                                break;
                                                }
                                }
                }

                /**
                 * 报价操作
                 */
                protected abstract void commit();

                /**
                 * 延时处理：剩余时间小于倒计时时间且未超出最大延时次数时，延长竞价时间
                 * 
                 * @param quoBidBill 竞报价单信息
                 */
                protected void delay(DynamicObject quoBidBill) {
                                // lasttime and delaytime are minutes on the bill and are turned
                                // into milliseconds to compare with the remaining time, for
                                // example 5 minutes becomes 300000 ms.
                                long lastTime = quoBidBill.getLong("lasttime") * 60L * 1000L;
                                long delayTime = quoBidBill.getLong("delaytime") * 60L * 1000L;
                                long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
                                int maxDelayNumber = quoBidBill.getInt("maxdelaynumber");
                                int currentdelaynumber = quoBidBill.getInt("delaynumber");
                                Date currDate = TimeServiceHelper.now();
                                // A max delay number of 0 allows unlimited delays; otherwise the
                                // current delay count must still be below the max. For example,
                                // with 3 minutes delay and 2 minutes left (120000 ms), the new
                                // remaining time is 120000 + 180000 = 300000 ms and the delay
                                // count goes from 1 to 2.
                                if (restOfTime < lastTime && (maxDelayNumber == 0
                                                                || Integer.compare(maxDelayNumber, currentdelaynumber) > 0)) {
                                                restOfTime += delayTime;
                                                // Only the passed bill object is changed here, with
                                                // the remaining time, both pause stamps set to now,
                                                // and the delay count. The method itself does not
                                                // write anything to storage.
                                                quoBidBill.set("bidrestoftime", restOfTime);
                                                quoBidBill.set("pausetime", currDate);
                                                quoBidBill.set("pausestarttime", currDate);
                                                quoBidBill.set("delaynumber", currentdelaynumber + 1);
                                }
                }

                /**
                 * 刷新页面，获取最新数据
                 * 
                 * @param quoBidBill 竞报价单信息
                 * @param force 是否强制刷新
                 */
                protected void refresh(DynamicObject quoBidBill, boolean force) {
                                // With no bill given, needFresh decides, honouring force, whether
                                // to load one. A null result leaves the page unchanged.
                                if (Objects.isNull(quoBidBill)) {
                                                quoBidBill = needFresh(force);
                                }
                                if (Objects.nonNull(quoBidBill)) {
                                                // 竞报价大厅中显示的内容
                                                bindData(quoBidBill);
                                }
                }

                /**
                 * 控制按钮可用性
                 * 
                 * @param quoBidBill 报价竞价实体
                 * @param plugin 竞价大厅插件实现
                 */
                protected void changeBtnEnable(DynamicObject quoBidBill, AbstractBidHall plugin) {
                                // 如果竞价状态是竞价中,则立即竞价(按钮)可用;反之,则为不可用
                                String bidStatus = quoBidBill.getString("bidstatus");
                                // Publishes the status label and copies the status and free-quote
                                // flag into the model. cellClick reads the status from the model
                                // to allow price steps, and the flag decides row editability.
                                boolean isfreequote = quoBidBill.getBoolean("isfreequote");
                                IFormView view = this.getView();
                                IDataModel model = this.getModel();
                                Label bidStatusLbl = getView().getControl("bidstatus");
                                bidStatusLbl.setText(MessageFormat.format(
                                                                ResManager.loadKDString("当前状态：{0}", "QuoBidHallPlugin_1", "scm-quo-formplugin", new Object[0]),
                                                                BidStatusEnum.fromVal(bidStatus).getName()));
                                // 把竞价状态和是否自由报价放入模型中，方便报价和竞价时判断
                                model.setValue("bidstatusval", bidStatus);
                                model.setValue("isfreequote", isfreequote);
                                // Remaining time is measured in milliseconds. Commit is enabled
                                // only while the bill is bidding and time is still left.
                                long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);

                                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0) {
                                                view.setEnable(true, new String[] {"tblcommit"});
                                                // Row-level editing is only toggled for the
                                                // per-entry hall plugin type; other plugin types
                                                // keep their grid as it is.
                                                if (plugin instanceof QuoBidHallByEntryPlugin) {
                                                                enableOrDisableEntry(model, isfreequote, true);
                                                }
                                } else {
                                                // A bidding bill whose time ran out is marked as
                                                // evaluating on the object, but the local status
                                                // still reads bidding, so the attachment check below
                                                // still enables attachments for it.
                                                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime <= 0) {
                                                                quoBidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                                                }
                                                view.setEnable(false, new String[] {"tblcommit"});
                                                if (plugin instanceof QuoBidHallByEntryPlugin) {
                                                                enableOrDisableEntry(model, isfreequote, false);
                                                }
                                }
                                // Attachments stay usable while bidding and during evaluation, and
                                // are disabled in every other status.
                                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())
                                                                || bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
                                                view.setEnable(true, new String[] {"tblattach"});
                                } else {
                                                view.setEnable(false, new String[] {"tblattach"});
                                }
                }


                // 设置当前报价分录是否可编辑
                protected void enableOrDisableEntry(IDataModel model, boolean isfreequote, Boolean enable) {
                                DynamicObjectCollection currquoentity = model.getEntryEntity("currquoentity");
                                IFormView view = this.getView();
                                if (enable) {
                                                enable = isfreequote;
                                }
                                for (int i = 0; i < currquoentity.size(); i++) {
                                                view.setEnable(enable, i, new String[] {"quoteprice", ADD, REDUCE});
                                }
                }

                /**
                 * The hall is opened with the bill id as a custom parameter named bidBillId. A
                 * missing id or an id that loads no bill raises the same business error, and an id
                 * that is not numeric fails in parseLong.
                 */
                protected DynamicObject getSouBidBill() {
                                FormShowParameter parameter = this.getView().getFormShowParameter();
                                Map<String, Object> param = parameter.getCustomParams();
                                Object bidBillIdObj = param.get("bidBillId");
                                if (bidBillIdObj == null) {
                                                throw new KDBizException(ResManager
                                                                                .loadKDString("获取竞价单据信息失败。", "QuoBidHallPlugin_24", "scm-quo-formplugin", new Object[0]));
                                }
                                long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
                                // 必须设置的字段
                                String selectFields = getSelectFields();
                                // The bill currency's sign and amount precision are appended
                                // because the rule label and the currency step read them from the
                                // loaded currency.
                                selectFields += ",curr.sign,curr.amtprecision";
                                // 获取竞价单据
                                DynamicObject bidBill = BusinessDataServiceHelper.loadSingle("quo_bidbill", selectFields,
                                                                new QFilter[] {new QFilter("id", "=", bidBillIdLong)});
                                if (bidBill == null) {
                                                throw new KDBizException(ResManager
                                                                                .loadKDString("获取竞价单据信息失败。", "QuoBidHallPlugin_24", "scm-quo-formplugin", new Object[0]));
                                }
                                return bidBill;
                }

                /*
                 * 返回表单默认查询字段
                 */
                protected String getSelectFields() {
                                // Starts from the bill's header fields and adds the fields of the
                                // supplier entry and the quotation entry, which the supplier
                                // lookup, quote counting and currency steps iterate over.
                                String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
                                selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY,
                                                                false);
                                selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", QUOENTRY, false);
                                return selectFields;
                }

                /**
                 * Caches the supplier id per page so the partner lookup runs once. A null result
                 * is not cached, so the lookup repeats on every call until a supplier is found.
                 */
                protected String getSupplierPkByCurrentUser(DynamicObject quoBidBill) {
                                IPageCache cache = this.getPageCache();
                                String supplierPk = cache.get("supplierPk");
                                if (supplierPk != null) {
                                                return supplierPk;
                                }
                                // 获取登录人对应的供应商
                                DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
                                if (supplier != null) {
                                                supplierPk = supplier.getPkValue().toString();
                                                cache.put("supplierPk", supplierPk);
                                }
                                return supplierPk;
                }

                /**
                 * 返回本供应商已报价的次数
                 * 
                 * @param quoBidBill 竞报价单信息
                 * @param supplierPk 本供应商ID
                 * @return 已报价次数
                 */
                protected final int hasQuoteCount(DynamicObject quoBidBill, String supplierPk) {
                                // Counts distinct submissions rather than rows: rows sharing one
                                // quote timestamp count as one, so a quote of three line items at
                                // the same moment counts once. Rows with no date all share the key
                                // 1 and together count as a single quote. A null supplier id gives
                                // 0.
                                DynamicObjectCollection quoentry = quoBidBill.getDynamicObjectCollection(QUOENTRY);
                                Set<Long> commitSet = new HashSet<>();
                                for (DynamicObject info : quoentry) {
                                                String quotesupplierId = info.getString("quotesupplier_id");
                                                if (supplierPk != null && supplierPk.equals(quotesupplierId)) {
                                                                Date quotedate = info.getDate("quotedate");
                                                                if (quotedate != null) {
                                                                                commitSet.add(quotedate.getTime());
                                                                } else {
                                                                                commitSet.add(1L);
                                                                }
                                                }
                                }
                                return commitSet.size();
                }

                /**
                 * Picks the currency and exchange rate from the first quotation row, in entry
                 * order, that belongs to the current supplier, and locks the currency field once
                 * such a quote exists. Otherwise the bill currency and a rate of 1 are used.
                 */
                protected void setCurrencyAndExchange(DynamicObject quoBidBill) {
                                DynamicObject currency = null;
                                BigDecimal exchangerate = BigDecimal.ONE;
                                // 获取登录人对应的供应商最后一次报价的币别
                                DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection(QUOENTRY);
                                String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
                                for (DynamicObject quoCol : quoCols) {
                                                Object quoSupObj = quoCol.get("quotesupplier");
                                                Object quoSupplierPk = null;
                                                // The quoting supplier may come back as a loaded
                                                // object or as a bare id, so both forms are reduced
                                                // to a key before comparing it as text.
                                                if (quoSupObj instanceof DynamicObject) {
                                                                quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
                                                } else {
                                                                quoSupplierPk = quoSupObj;
                                                }
                                                if (supplierPk != null && quoSupplierPk != null
                                                                                && quoSupplierPk.toString().equals(supplierPk)) {
                                                                currency = quoCol.getDynamicObject("quocurrency");
                                                                exchangerate = quoCol.getBigDecimal("exchange");
                                                                this.getView().setEnable(false, new String[] {"currency"});
                                                                break;
                                                }
                                }
                                // 如果为null，则采用竞价主单币别
                                if (currency == null) {
                                                currency = quoBidBill.getDynamicObject("curr");
                                }
                                // Both precisions are cached as text for getQuoamtprecision. With
                                // no currency at all they stay unset and later read as 0.
                                if (currency != null) {
                                                this.getPageCache().put("quoamtprecision", currency.getInt("amtprecision") + "");
                                                this.getPageCache().put("priceprecision", currency.getInt("priceprecision") + "");
                                }
                                // 如果汇率为null，则汇率为1
                                if (exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                                                exchangerate = BigDecimal.ONE;
                                }
                                if (currency != null) {
                                                this.getModel().setValue("quocurrency", currency.getPkValue());
                                }
                                this.getModel().setValue("exchangerate", exchangerate);
                }

                /**
                 * Reads a cached precision by key, for example "priceprecision". An absent key
                 * gives 0, which rounds price steps to whole units.
                 */
                protected int getQuoamtprecision(String precision) {
                                int quoamtprecision = 0;
                                String quoamtprecisionstr = this.getPageCache().get(precision);
                                if (quoamtprecisionstr != null) {
                                                quoamtprecision = Integer.parseInt(quoamtprecisionstr);
                                }
                                return quoamtprecision;
                }

                /**
                 * Applies an add or reduce step to the given row of the current quotation grid.
                 * Called only for non-negative rows while bidding.
                 */
                protected abstract void setQuotePriceInfo(String type, int index);

                /**
                 * 加价 & 减价
                 *
                 * @param type 加价 & 减价
                 * @param baseInfo 供应商现在的报价
                 * @param beCommitQuo 本次用户输入的金额
                 * @return 加价或减价后的金额
                 */
                protected BigDecimal addOrReducePrice(String type, BigDecimal baseInfo, BigDecimal beCommitQuo) {
                                // baseInfo：报价中选中的报价的税后单位金额，beCommitQuo:本次用户输入的金额
                                if (baseInfo == null || beCommitQuo == null) {
                                                // With either price missing, the user's entry comes
                                                // back unchanged (possibly null) and no step is
                                                // computed.
                                                return beCommitQuo;
                                }
                                IPageCache cache = this.getPageCache();
                                String reduceType = cache.get("reduceType");
                                String reducePct = cache.get("reducePct");
                                BigDecimal exchangeRate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
                                int priceprecision = this.getQuoamtprecision("priceprecision");
                                BigDecimal reduceAmt = BigDecimal.ZERO;
                                // Type A takes a percentage of the base price and type B a fixed
                                // amount; any other cached type leaves the step at zero. For
                                // example, with A, a value of 5 and a base of 200, the step is 200
                                // × 5/100 = 10.
                                if ("A".equals(reduceType)) {
                                                reduceAmt = baseInfo
                                                                                .multiply(CommonUtil.getBigDecimalPro(reducePct).divide(CalConstant.BIGDECIMAL_ONEHUNDRED));
                                } else if ("B".equals(reduceType)) {
                                                reduceAmt = CommonUtil.getBigDecimalPro(reducePct);
                                }
                                // The step is in the bill currency, so it is converted into the
                                // quote currency by dividing by the exchange rate, then rounded
                                // half-up to the price precision. A fixed step of 10 at rate 2
                                // with precision 2 becomes 5.00.
                                reduceAmt = reduceAmt.divide(exchangeRate, priceprecision, RoundingMode.HALF_UP);
                                // The step is added to or taken from the user's entered price, not
                                // the base price. With a step of 10.00, an entry of 195 becomes
                                // 205.00 on add and 185.00 on reduce; any other type returns the
                                // entry unchanged.
                                if (type.equals(ADD)) {
                                                beCommitQuo = beCommitQuo.add(reduceAmt);
                                } else if (type.equals(REDUCE)) {
                                                beCommitQuo = beCommitQuo.subtract(reduceAmt);
                                }
                                return beCommitQuo;
                }

}
