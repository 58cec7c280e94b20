/*
 * Edit plugin for the inquiry bill (quo_inquiry) as seen from the quoting side. On binding it
 * hides columns, highlights material rows of the current turn, and rebuilds the supplier entry so
 * that only rows of suppliers linked to the current user's business partners remain. It also
 * filters the attachment panel down to files created inside quoting windows. Successful "quote"
 * and "unquote" operations run checks through QuoInquiryUtil and the inquiry service, then open
 * confirm dialogs whose callback ids ("confimquote", "confirmUnquote") are handled in
 * confirmCallBack. "quikquote" is cancelled beforehand when an existing quote bill can be opened
 * instead; after success it opens the first created quote bill, and closing the quote tool reloads
 * the bill.
 */
package kd.scm.quo.formplugin.edit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.quo.common.QuoInquiryUtil;
import kd.scm.quo.service.IQuoInquiryService;
import kd.scm.quo.service.QuoInquiryServiceImp;

public class QuoInquiryEdit extends QuoCoreEditPlugin {

    private static Log log = LogFactory.getLog(QuoInquiryEdit.class);

    /**
     * Both are set when the plugin is constructed; afterCreateNewData resets calendar to today
     * before adding a month, so repeated calls still give the same end date.
     */
    private Date today = new Date();
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel datamodel = this.getModel();

        // Default end date is one calendar month ahead; Calendar clamps the day, so day 31
        // followed by a 30-day month becomes day 30.
        calendar.setTime(today);
        calendar.add(Calendar.MONTH, 1);
        Date endDate = calendar.getTime();
        datamodel.setValue("enddate", endDate);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Recomputed on every load: the unquote button is disabled once the bill has a quote in
        // its current turn, and enabled otherwise.
        if (QuoInquiryUtil.hasQuotedInCurrTurns(getModel().getDataEntity())) {
            getView().setEnable(Boolean.FALSE, "bar_unquote");
        } else {
            getView().setEnable(Boolean.TRUE, "bar_unquote");
        }
    }

    /**
     * 返回用于设置状态选项卡的字符串。
     *
     * @return
     */
    @Override
    protected String getStatusTabVal() {
        // bizstatus is lower-cased, e.g. "A" selects tab key "atab"; a null status gives the base
        // key "tab".
        DynamicObject inquiryObject = this.getModel().getDataEntity();
        String bizStatus = inquiryObject.getString("bizstatus");
        return bizStatus == null ? "" : bizStatus.toLowerCase();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 快速报价
     */
    private void quoteTool() {
        // Runs after a successful "quote" operation and works on a copy reloaded from storage by
        // id, so verifyQuote sees stored values rather than edits still on the form.
        IFormView view = this.getView();
        DynamicObject inquiryBill = this.getModel().getDataEntity(true);
        if (inquiryBill == null) {
            return;
        }
        Long pkId = inquiryBill.getLong("id");
        // Only the fields read by the quote check, the cost model test and the ladder flag are
        // loaded.
        inquiryBill = BusinessDataServiceHelper.loadSingle("quo_inquiry", "id,org,billno,bizstatus,turns,enddate,enablecostitem,openladder,entryentity.supentrystatus,entryentity.supplier,entryentity.canshow,entryentity.supentrystatus,entryentity.quoter,entryentity.deadline,entryentity.entryturns,materialentry.costmodel", new QFilter[]{new QFilter("id", "=", pkId)});

        if (inquiryBill == null) {
            return;
        }

        // verifyQuote reports "succed" as the string "true" or "false"; any other value falls
        // through both branches and only refreshes the view.
        Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
        if ("false".equals(checkMap.get("succed"))) {
            view.showTipNotification(checkMap.get("message").toString());
            this.getView().updateView();
            return;
        }
        if ("true".equals(checkMap.get("succed"))) {
            String openladder = inquiryBill.getString("openladder");
            boolean isCostModelBill = validateCostModelEntry(inquiryBill);
            // Bills with cost-structure rows or ladder pricing ("openladder" is "1") go through a
            // confirm that triggers quikquote. Other bills open an existing quote bill if
            // jumpToQuoteBill finds one, and otherwise open the quote tool.
            if (isCostModelBill || "1".equals(openladder)) {
                getView().showConfirm(
                    ResManager.loadKDString("您选择的询价单包含成本结构或阶梯价报价，是否立即报价？", "QuoInquiryEdit_3",
                        "scm-quo-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("confimquote", this));
            } else {
                if (!QuoInquiryUtil.jumpToQuoteBill(this.getView(), inquiryBill)) {
                    Map<String, Object> paramMap = new HashMap<>(1);
                    paramMap.put("inquiryBillNo", inquiryBill.getString("billno"));
                    // The quote tool opens in a new main tab with the bill number; its close
                    // callback id "quoteToolActionId" makes closedCallBack reload this bill.
                    view.showForm(
                        BillFormUtil.assembleShowDynamicFormParam("quo_quotetool", paramMap,
                            new CloseCallBack(this.getPluginName(), "quoteToolActionId"),
                            ShowType.MainNewTabPage));
                }
            }
        }
        this.getView().updateView();
    }

    /**
     * True only when enablecostitem is "1" and at least one material row has a cost model; with
     * the flag off, rows are not inspected.
     */
    private boolean validateCostModelEntry(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
        String enablecostitem = bill.getString("enablecostitem");
        boolean isCostModelBill = false;
        if ("1".equals(enablecostitem)) {
            for (DynamicObject entry : entrys) {
                DynamicObject costModel = entry.getDynamicObject("costmodel");
                if (costModel != null) {
                    isCostModelBill = true;
                    break;
                }
            }
        }
        return isCostModelBill;
    }

    /**
     * 不报价
     */
    private void unquote() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = this.getModel().getDataEntity(true);
        if (inquiryBill == null || inquiryBill.getPkValue() == null) {
            return;
        }

        // verifyUnQuote checks the bill by primary key; a "false" result shows its message as an
        // error and stops.
        IQuoInquiryService service = new QuoInquiryServiceImp();
        Map<String, Object> checkMap = service.verifyUnQuote(inquiryBill.getPkValue());

        if ("false".equals(checkMap.get("succed"))) {
            view.showErrorNotification(checkMap.get("message").toString());
            this.getView().updateView();
            return;
        }

        if ("true".equals(checkMap.get("succed"))) {
            // The confirm carries callback id "confirmUnquote", which confirmCallBack matches
            // before calling confirmUnquote.
            view.showConfirm(
                ResManager.loadKDString("此操作代表不参与项目，如已有报价将作废，请谨慎处理。", "QuoInquiryEdit_0",
                    "scm-quo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("confirmUnquote"));
        }
        this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Each branch needs both the matching callback id and a Yes result; any other answer
        // leaves the bill untouched.
        if ("confirmUnquote".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.confirmUnquote();
        }

        if ("confimquote".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // Runs quikquote with a fresh option set; its outcome returns through
            // afterDoOperation.
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("quikquote", operateOption);
        }
    }

    /**
     * 不报价确认。
     */
    private void confirmUnquote() {
        IFormView view = this.getView();
        DynamicObject inquiryobj = this.getModel().getDataEntity(true);
        if (inquiryobj == null) {
            return;
        }

        IQuoInquiryService serviceImp = new QuoInquiryServiceImp();
        // When the service reports nothing was added, the method ends without any message.
        boolean hasAdd = serviceImp.confirmUnquote(inquiryobj.getPkValue());
        if (!hasAdd) {
            return;
        }
        view.showSuccessNotification(
            ResManager.loadKDString("不报价成功。", "QuoInquiryEdit_1", "scm-quo-formplugin", new Object[0]));
        // Reloads the bill from storage so the view shows what the service wrote, then clears the
        // dirty flag so the reloaded bill counts as unchanged.
        BillModel model = (BillModel) this.getModel();
        model.load(model.getPKValue());
        this.getView().updateView();
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Follow-up actions run only on a reported success; a null operation result is treated
        // like a failure.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "quote":
                    this.quoteTool();
                    break;
                case "unquote":
                    this.unquote();
                    break;
                case "quikquote":
                    AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
                    // targetBillIds holds a JSON set of created quote bill ids; only the first
                    // element, cast to Long, is opened in edit mode in a new tab.
                    String targetBillIds = source.getOption().getVariableValue("targetBillIds");
                    try {
                        Set set = JacksonJsonUtil.fromJSON(targetBillIds, Set.class);
                        if (set != null && !set.isEmpty()) {
                            Object[] objects = set.toArray();
                            this.getView().showForm(
                                BillFormUtil.assembleShowBillFormParam("quo_quote", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) objects[0], null, null));
                        }
                    } catch (IOException e) {
                        // A parse failure is logged and no form is opened.
                        log.error("unable to translate targetBillIds from json", e.getMessage());
                    }
                    break;
                default:
                    break;

            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the supplier picker to the filter built by BizPartnerUtil for the current user's
        // business partners.
        BasedataEdit supplier = this.getControl("supplier");
        QFilter assembleQFilterBizPartner = BizPartnerUtil.assembleQFilterBizPartner();
        supplier.setQFilter(assembleQFilterBizPartner);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        BillModel model = (BillModel) this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        // Only the quote tool's close callback reloads the bill from storage and refreshes the
        // view.
        switch (actionId) {
            case "quoteToolActionId":
                model.load(model.getPKValue());
                view.updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // turns is compared as a string, so Integer 1 and "1" both match; a null value becomes
        // "null" and matches nothing.
        Object turns = getModel().getValue("turns");
        String sturns = String.valueOf(turns);
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        // First-turn bills hide the latestpricingnotes column of the material grid.
        if ("1".equals(sturns)) {

            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            for (FieldEdit fieldEdit : fieldEdits) {
                if ("latestpricingnotes".equals(fieldEdit.getFieldKey())) {
                    fieldEdit.setVisible("latestpricingnotes", false);
                }
            }
        }
        // Row colouring runs before setSupplierInfo, so it uses turns as loaded, not the value
        // setSupplierInfo writes.
        setMaterialEntryColor(sturns);

        this.setSupplierInfo("entryentity", "supplier");

        // supplierprostatus is written by setSupplierInfo just above, so this check sees the kept
        // supplier's status; any value other than "A" also hides the notes column.
        Object supplierprostatus = getModel().getValue("supplierprostatus");
        if (!"A".equals(supplierprostatus)) {

            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            for (FieldEdit fieldEdit : fieldEdits) {
                if ("latestpricingnotes".equals(fieldEdit.getFieldKey())) {
                    fieldEdit.setVisible("latestpricingnotes", false);
                }
            }
        }
        this.setAttachmentInfo();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // When jumpToQuoteBill reports true for this bill, quikquote is cancelled, so no further
        // quote is created.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("quikquote".equals(operateKey)) {
            DynamicObject inquiryBill = this.getModel().getDataEntity(true);

            if (QuoInquiryUtil.jumpToQuoteBill(this.getView(), inquiryBill)) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 设置单据数据行颜色
     */
    private void setMaterialEntryColor(String turns) {
        // Rows are coloured only when bizstatus is "A" and verifyQuote passes on the current form
        // data.
        String bizstatus = this.getModel().getDataEntity().getString("bizstatus");
        if (StringUtils.isNotBlank(bizstatus)) {
            Map<String, Object> returnMap = QuoInquiryUtil.verifyQuote(this.getModel().getDataEntity(true));
            if ("true".equals(returnMap.get("succed"))
               && bizstatus.equals("A")) {

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
                List<Integer> rows = new ArrayList<>();
                DynamicObjectCollection materialentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
                if (!materialentrys.isEmpty()) {
                    for (int i = 0; i < materialentrys.size(); i++) {
                        // A row is marked when its newestturns equals the bill's turns, e.g. turns
                        // "2" marks every row whose newestturns is "2".
                        if (turns != null && turns.equals(materialentrys.get(i).getString("newestturns"))) {
                            rows.add(i);
                        }
                    }
                }

                int[] rowArray = new int[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    rowArray[i] = rows.get(i);
                }

                // Black text on a light yellow background is sent to the materialentry grid for
                // the collected rows; with no match, an empty row array is sent.
                rowStyleBuilder.setRows(rowArray);
                rowStyleBuilder.setForeColor("#000000");
                rowStyleBuilder.setBackColor("#FFF8E1");
                rowStyleBuilder.buildStyle();
                rowStyleBuilder.build();

                rowStyleBuilder.invokeControlMethod(proxy, "materialentry");
            }
        }
    }

    /**
     * 设置某轮次下的附件
     */
    private void setAttachmentInfo() {
        // Keeps only attachments whose createdate (epoch milliseconds) falls inside a quoting
        // window, then rebinds the panel; windows come from entrylog deadlines per turn and
        // supplier deadlines per entryturns.
        DynamicObject bidBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrylog = bidBill.getDynamicObjectCollection("entrylog");
        AttachmentPanel panel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        if (entrylog != null && attachmentData != null) {
            DynamicObjectCollection entryEntity = bidBill.getDynamicObjectCollection("entryentity");
            Map<String, Object> itemMap = null;
            // 询价单各轮次结束时间
            Map<String, Date> turnLogMap = new HashMap<>(entrylog.size());
            for (DynamicObject info : entrylog) {
                turnLogMap.put(info.getString("turns_log"), info.getDate("logdeadline"));
            }
            // 处理有供应商的时候
            if (entryEntity != null && entryEntity.size() > 0) {
                // 供应商各轮次结束时间
                Map<String, Date> entryMap = new HashMap<>(entryEntity.size());
                // Maps entryturns to deadline; when several supplier rows share a turn, the later
                // row's deadline wins.
                for (DynamicObject info : entryEntity) {
                    entryMap.put(info.getString("entryturns"), info.getDate("deadline"));
                }
                // 有供应商的轮次报价时间段(有几轮,就有几个时间段)
                List<Map<String, Date>> dateMapList = new ArrayList<>();
                Map<String, Date> dataMap = null;
                Date date = null;
                String turn = null;
                // One window per logged turn that has a supplier deadline, ending at that deadline
                // and beginning at the previous turn's log deadline. For example, turn "3" begins
                // at turn "2"'s logdeadline, while turn "1" looks up "0" and gets a null begin.
                for (DynamicObject info : entrylog) {
                    turn = info.getString("turns_log");
                    date = entryMap.get(turn);
                    if (date != null && StringUtils.isNotBlank(turn)) {
                        // 开始时间取该轮的前一轮的entrylog的结束时间,结束时间取该轮在供应商entryEntity对应的结束时间
                        dataMap = new HashMap<>(2);
                        dataMap.put("end", date);
                        dataMap.put("begin", turnLogMap.get(String.valueOf((Integer.parseInt(turn) - 1))));
                        dateMapList.add(dataMap);
                    }
                }

                // 判断是否在报价时间范围内
                for (Iterator<Map<String, Object>> iterator = attachmentData.iterator(); iterator.hasNext(); ) {
                    // An attachment is removed unless some window has createdate before its end
                    // and not before its begin; a null begin leaves only the end bound. With begin
                    // 100 and end 200, createdate 150 is kept and 50 is removed, and a missing
                    // createdate is always removed.
                    boolean flag = true;
                    itemMap = iterator.next();
                    for (Map<String, Date> dateMap : dateMapList) {
                        Date begin = dateMap.get("begin");
                        Date end = dateMap.get("end");
                        Long createDate = (Long) itemMap.get("createdate");
                        if (createDate != null && end != null && createDate < end.getTime() && flag) {
                            if (begin != null && createDate < begin.getTime()) {
                                flag = true;
                                continue;
                            }
                            flag = false;
                        }
                    }
                    if (flag) {
                        iterator.remove();
                    }

                }
            } else {
                // 没有供应商的时候,以第一轮结束时间来判断是否不在报价时间内
                for (Iterator<Map<String, Object>> iterator = attachmentData.iterator(); iterator.hasNext(); ) {
                    // Only turn "1"'s log deadline counts here: an attachment stays only if it has
                    // a createdate no later than that deadline, and a missing deadline removes all
                    // of them.
                    itemMap = iterator.next();
                    Date date = turnLogMap.get("1");
                    Long createDate = (Long) itemMap.get("createdate");
                    if (date == null || createDate == null || createDate > date.getTime()) {
                        iterator.remove();
                    }
                }
            }
        }
        // Runs even when entrylog or the panel data is null, so the panel is always rebound.
        panel.bindData(attachmentData);
    }

    /**
     * 设置供应商信息
     *
     * @param supEntryKey 供应商分录
     * @param supProName  供应商属性 supplier
     */
    private void setSupplierInfo(String supEntryKey, String supProName) {
        // Rebuilds the supplier entry from rows whose supplier is among the current user's
        // business-partner suppliers, numbers them from 1, and derives supplierprostatus and turns
        // from those rows.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The panel is hidden while the entry is rebuilt and shown again at the end.
        getView().setVisible(Boolean.FALSE, "pl_supplierinfo");
        String bizstatus = (String) model.getValue("bizstatus");

        DynamicObject bidBill = model.getDataEntity(true);
        DynamicObjectCollection cols = bidBill.getDynamicObjectCollection(supEntryKey);
        // Sorting by entryturns first means kept rows are written in ascending turn order.
        cols.sort(Comparator.comparingInt(o -> o.getInt("entryturns")));

        TableValueSetter ts = new TableValueSetter();
        Map<String, Integer> entryTurnsCount;
        DynamicObject supColumn;
        DataEntityPropertyCollection properties;
        List<String> propertiesEntity;
        int i;
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // With an empty entry, ts stays empty and turns is left as it was; the delete and batch
        // create below still run.
        if (!cols.isEmpty()) {
            EntryProp eProp = (EntryProp) model.getDataEntityType().findProperty(supEntryKey);
            // Only properties listed for the entry type are copied, keyed by their lower-cased
            // names.
            propertiesEntity = DynamicObjectUtil.getEntryentityProperties(eProp.getDynamicCollectionItemPropertyType());
            i = 0;
            properties = cols.getDynamicObjectType().getProperties();
            entryTurnsCount = new HashMap<>();
            supColumn = null;
            for (DynamicObject col : cols) {
                DynamicObject supplier = col.getDynamicObject(supProName);
                // Rows of other suppliers are not copied, so they disappear once the entry is
                // replaced; an empty supIdList drops every row.
                if (supplier != null && !supIdList.isEmpty() && supIdList.contains(supplier.getPkValue())) {
                    for (IDataEntityProperty property : properties) {
                        String proName = property.getName().toLowerCase();
                        Object value = property.getValue(col);
                        if (propertiesEntity.contains(proName)) {
                            ts.set(proName, value, i);
                        }
                    }
                    //根据投标供应商的所有企业+客户组合，获取最大轮次
                    InquirySupParticipateUtils.calMaxTurnsMap(entryTurnsCount, col);
                    Date deadLine = col.getDate("deadline");
                    // supplierbizstatus is read from the row after setSupProStatus has been given
                    // the row and its deadline.
                    InquirySupParticipateUtils.setSupProStatus(col, deadLine, "supplierbizstatus", col.getString("supplierbizstatus"));
                    // seq, supplier and supplierbizstatus are written after the property copy and
                    // override it; seq counts kept rows only, so the second kept row gets 2 even
                    // if it was the fifth original row.
                    ts.set("seq", i + 1, i);
                    ts.set(supProName, supplier.getPkValue(), i);
                    ts.set("supplierbizstatus", col.getString("supplierbizstatus"), i);

                    // A stored status is kept. When it is blank, an open bill ("A") whose deadline
                    // is missing or not yet passed gets "Z"; otherwise the copied value stays.
                    String status = col.getString("supentrystatus");
                    if (status != null && !status.trim().equals("")) {
                        ts.set("supentrystatus", status, i);
                    } else if ("A".equals(bizstatus) && (deadLine == null || !deadLine.before(TimeServiceHelper.now()))) {
                        ts.set("supentrystatus", "Z", i);
                    }
                    //供应商参与标记
                    if (col != null && InquirySupParticipateUtils.isShowSelect(col)) {
                        supColumn = col;
                    }
                    i++;
                }
            }
            if (supColumn != null) {
                model.setValue("supplierprostatus", supColumn.getString("supplierbizstatus"));
            }
            //取当前投标供应商的最大轮次，作为整单最大轮次
            Collection<Integer> turns = entryTurnsCount.values();
            if (turns.size() > 0) {
                model.setValue("turns", turns.toArray()[0]);
            } else {
                model.setValue("turns", "1");
            }
        }

        // Replaces all rows with the rebuilt set, then clears the dirty flag so this display
        // rebuild does not count as a user edit.
        model.deleteEntryData(supEntryKey);
        model.batchCreateNewEntryRow(supEntryKey, ts);
        getView().setVisible(Boolean.TRUE, "pl_supplierinfo");
        model.setDataChanged(false);
    }
}
