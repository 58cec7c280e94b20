/*
 * Drives the supplier-side bid bill list. setFilter limits the list to audited bills tied to the
 * current user's business-partner suppliers. After a successful "bidhall" or "enroll" operation,
 * the single selected bill is loaded and either the bidding hall or the modal enrolment form is
 * opened, and closing any child form refreshes the list. Each data binding also moves
 * "sou_bidbill" records still in enrolment whose enrolldate has passed into the deadline status
 * and saves them.
 */
package kd.scm.quo.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.quo.common.QuoBidBillUtil;

public class QuoBidBillListPlugin extends QuoCoreListPlugin {
    
    /**
     * Entry key whose fields are added to the select list when the selected bill is loaded, so
     * supplier quote rows are available to the checks.
     */
    private static final String SUPQUOENTRY = "supquoentry";

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Maps each of the user's supplier ids to an enable status, and only status 1 counts as
        // enabled.
        Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        List<Long> enableSupplier = new ArrayList<Long>(supplierMap.size());
        for (Map.Entry<Long, Integer> entry : supplierMap.entrySet()) {
            if (entry.getValue() == 1) {
                enableSupplier.add(entry.getKey());
            }
        }
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        // With no enabled supplier, only bills that list one of the user's suppliers in
        // supquoentry are shown. Otherwise every biztype "1" bill is shown, plus other bills that
        // list one of them. The "in" set holds all map keys, enabled or not: for {10:0, 11:1} it
        // is {10, 11}.
        if (enableSupplier.isEmpty()) {
            qFilters.add(new QFilter("supquoentry.entrysupplier", "in", new HashSet<>(supplierMap.keySet())));
        } else {
            qFilters.add(new QFilter("biztype", "=", "1")
                .or(new QFilter("biztype", "!=", "1")
                    .and(new QFilter("supquoentry.entrysupplier", "in", new HashSet<>(supplierMap.keySet())))));
        }
        // Newest bills come first, by descending id.
        e.setOrderBy("id desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new QuoBidListDataProvider());
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A missing or failed operation result stops here, so neither form is opened.
        if (afterDoOperationEventArgs.getOperationResult() == null
         || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "bidhall":
                joinBidHall();
                break;
            case "enroll":
                enrollConfirm();
                break;
            default:
                break;
        }

    }

    private void enrollConfirm() {
        IFormView view = this.getView();
        DynamicObject bidBillObj = getSelectData();
        if (null == bidBillObj) {
            return;
        }
        // Status "G" blocks enrolment and refreshes the list so the row shows its current status.
        if ("G".equals(bidBillObj.getString("bidstatus"))) {
            view.showErrorNotification(ResManager.loadKDString("项目已终止，不允许报名。", "QuoBidBillListPlugin_3", "scm-quo-formplugin",
                    new Object[0]));
            view.invokeOperation("refresh");
            return;
        }
        Object enrollDate = bidBillObj.get("enrolldate");
        Date date = TimeServiceHelper.now();
        // A non-Date enrolldate, null included, skips the time check; enrolment is refused only
        // when the date is earlier than server time.
        if ((enrollDate instanceof Date) && ((Date)enrollDate).before(date)) {
            view.showErrorNotification(ResManager.loadKDString("报名时间已过。", "QuoBidBillListPlugin_0", "scm-quo-formplugin", new Object[0]));
            return;
        }
        // 校验当前用户是否已报名
        if(QuoBidBillUtil.checkUserIsEnroll(bidBillObj)){
            view.showMessage(ResManager.loadKDString("您已报名，无需再次报名。", "QuoBidBillListPlugin_1",
                    "scm-quo-formplugin", new Object[0]));
            return;
        }
        // The enrolment form receives the bill id and name and opens modally; its close callback
        // refreshes the list through closedCallBack.
        Map<String, Object> enrollParamMap = new HashMap(4);
        enrollParamMap.put("bidBillId", bidBillObj.getPkValue()); // 单据ID
        enrollParamMap.put("bidName", bidBillObj.getString("name")); // 单据名称
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidenroll", enrollParamMap,
                new CloseCallBack(this.getPluginName(), "bidEnrollClose"), ShowType.Modal));
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refresh runs on every close callback, whatever its id.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 功能描述: 参与报价，校验通过后打开竞价大厅
     */
    private void joinBidHall() {
        IFormView view = this.getView();
        DynamicObject bidBillObj = getSelectData();
        if (null == bidBillObj) {
            return;
        }
        Map<String, Object> checkMap = QuoBidBillUtil.verifyJoinBidHall(bidBillObj);
        // Only the string "true" under "succed" opens a page; "false" shows the returned message,
        // and any other value does nothing.
        if("false".equals(checkMap.get("succed"))){
            view.showMessage(checkMap.get("message").toString());
            return;
        }
        if("true".equals(checkMap.get("succed"))){
            String quotemode = bidBillObj.getString("quotemode");
            // Quote mode "2" opens the entry-based hall, and any other mode opens the standard
            // hall, each in a new main tab.
            if ("2".equals(quotemode)) {// 分录形式
                openDealPage("quo_bidhallbyentry", bidBillObj.getPkValue());
            } else {
                openDealPage("quo_bidhall", bidBillObj.getPkValue());
            }
        }
    }

    private void openDealPage(String pageKey, Object pkValue) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bidBillId", pkValue);
        getView().showForm(
                BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.MainNewTabPage));
    }

    private DynamicObject getSelectData() {
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Exactly one selected row is required; zero or several show a message and return null,
        // which callers treat as "do nothing".
        if (objects == null || objects.length != 1) {
            this.getView().showMessage(ResManager.loadKDString("有且只能选择一行分录操作。", "QuoBidBillListPlugin_2", "scm-quo-formplugin", new Object[0]));
            return null;
        } else {
            // The select list covers the bill's header fields plus its supquoentry fields; the
            // bill is loaded by id, and null is returned if none is found.
            String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY, false);
            long id = Long.parseLong(objects[0].toString());
            QFilter filter = new QFilter("id", "=", id);
            final DynamicObject[] dynObjs = BusinessDataServiceHelper.load("quo_bidbill", selectFields, new QFilter[]{filter});
            return dynObjs.length == 0 ? null : dynObjs[0];
        }

    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Bills in enrolment whose enrolldate is at or before now are moved on: enrolldate
        // yesterday with status enrolment becomes deadline. This runs on every bind, and an empty
        // result is still passed to save.
        QFilter bidStatus = new QFilter("bidstatus", "=", BidStatusEnum.ENROLMENT.getVal());
        QFilter openDateStatus = new QFilter("enrolldate", "<=", TimeServiceHelper.now());
        DynamicObject[] bidBills = BusinessDataServiceHelper.load("sou_bidbill", "bidstatus", new QFilter[]{bidStatus,openDateStatus});
        for (DynamicObject bidBill : bidBills) {
            bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }
        //修改bidstatus成报名截止状态
        SaveServiceHelper.save(bidBills);
    }
}
