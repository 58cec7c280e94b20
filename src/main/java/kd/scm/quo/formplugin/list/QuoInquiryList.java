/*
 * Runs the supplier-side list of inquiry bills: it rewrites the list filters and handles the
 * quote, unquote and quick-quote operations. In setFilter, the incoming filters are split into
 * pieces. Pieces on turns, supplierstatus and supplierprostatus are held back; the rest stay, and
 * service filters are appended. The held-back values are then rebuilt as OR-combined conditions on
 * the entryentity rows that belong to the current user's suppliers. Operations pass through
 * beforeDoOperation, then afterDoOperation on success, and showConfirm prompts come back through
 * confirmCallBack by callback id. A "confimquote" answer re-invokes quikquote, so the quick-quote
 * checks run again.
 */
package kd.scm.quo.formplugin.list;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.quo.common.QuoInquiryUtil;
import kd.scm.quo.service.IQuoInquiryService;
import kd.scm.quo.service.QuoInquiryServiceImp;

/**
 * setFilter and afterDoOperation call the QuoCoreListPlugin version first, so the parent's
 * conditions and handling run before this class adds its own.
 */
public class QuoInquiryList extends QuoCoreListPlugin {

    /**
     * Used only to record a failure to parse the targetBillIds JSON after a quick quote.
     */
    private static Log log = LogFactory.getLog(QuoInquiryList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters must already be in the event before the list is read, or they would
        // not be split and sorted below.
        super.setFilter(e);
        // This list is cleared and refilled below rather than replaced, so the rewritten filters
        // go back through the same reference.
        List<QFilter> arrayList = e.getQFilters();

        // 1.预处理过滤条件
        List<QFilter> extendFilters = new ArrayList<QFilter>();// 动态字段的过滤条件
        List<QFilter> expandedList = new ArrayList<QFilter>();


        for (QFilter qFilter : arrayList) {
            // Each filter is expanded into the array recombine returns, so a condition on a
            // dynamic field can be pulled out of a combined filter and checked on its own.
            QFilter[] split = qFilter.recombine();
            expandedList.addAll(Arrays.asList(split));
        }

        // Clearing only after the expansion loop matters: clearing earlier would empty the source
        // before it was read.
        arrayList.clear();


        for (QFilter qFilter : expandedList) {
            String property = qFilter.getProperty();
            // 动态字段
            if (isDynamicField(property)) {
                // Held-back pieces never reach the query as written; processDynamicFieldFilters
                // rebuilds them per supplier or drops them.
                extendFilters.add(qFilter);
                continue;
            }

            // 静态字段
            arrayList.add(qFilter);
        }

        // Service filters are appended after the static pieces and before the rebuilt dynamic
        // ones.
        List<QFilter> qFilters = new QuoInquiryServiceImp().getFilters();
        //增加询价表的自定义过滤
        arrayList.addAll(qFilters);


        //排序
        e.setOrderBy("id desc");

        //动态字段过滤
        processDynamicFieldFilters(extendFilters,arrayList);
    }

    /**
     * 识别是否为动态字段（仅处理 “供应商接收/参与状态、供应商变价状态、第几轮”）
     */
    private boolean isDynamicField(String property) {
        // An exact, case-sensitive match; a null property returns false, so it stays a static
        // filter.
        return "turns".equals(property) ||
                "supplierstatus".equals(property) ||
                "supplierprostatus".equals(property) ;
    }


    /**
     * 处理动态字段过滤条件
     */
    private void processDynamicFieldFilters(List<QFilter> extendFilters, List<QFilter> targetFilters) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // With no current user (id 0), or with nothing held back, this returns and adds nothing.
        // The dynamic conditions then simply do not narrow the list.
        if (currentUserId == 0 || extendFilters.isEmpty()) {
            return;
        }

        // 解析过滤条件值
        DynamicFilterValues filterValues = parseDynamicFilterValues(extendFilters);

        // 获取当前用户供应商ID
        List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // A user linked to no supplier gets the same result: the dynamic conditions are dropped,
        // not applied.
        if (supplierIds == null || supplierIds.isEmpty()) {
            return;
        }

        // 构建并添加过滤条件
        addSupplierProStatusFilter(filterValues.getSupplierProStatusList(), supplierIds, targetFilters);
        addSupplierStatusFilter(filterValues.getSupplierStatusList(), supplierIds, targetFilters);
        addTurnsFilter(filterValues.getTurnsList(), supplierIds, targetFilters);
    }

    /**
     * 解析动态字段过滤条件
     */
    private DynamicFilterValues parseDynamicFilterValues(List<QFilter> extendFilters) {
        // Groups every held-back value by its property. Two filters on the same field add to one
        // list, which later becomes one OR group.
        DynamicFilterValues filterValues = new DynamicFilterValues();

        for (QFilter filter : extendFilters) {
            String property = filter.getProperty();
            Object value = filter.getValue();

            // 统一转为List<String>处理，简化逻辑
            List<String> values;
            // A multi-value condition such as ["1", null, "2"] becomes ["1","2"]. A scalar 2
            // becomes ["2"]. A null value skips the filter entirely.
            if (value instanceof List) {
                values = convertToStringList((List<?>) value);
            } else if (value != null) {
                values = Collections.singletonList(value.toString());
            } else {
                continue; // 跳过空值
            }

            // The property is non-null here because only isDynamicField matches reach this method.
            // There is no default branch, so no other property can add values.
            switch (property) {
                case "supplierprostatus":
                    filterValues.getSupplierProStatusList().addAll(values);
                    break;

                case "supplierstatus":
                    filterValues.getSupplierStatusList().addAll(values);
                    break;

                case "turns":
                    filterValues.getTurnsList().addAll(values);
                    break;
            }
        }
        return filterValues;
    }

    /**
     * 将List<?>转换为List<String>，过滤null值
     */
    private List<String> convertToStringList(List<?> valueList) {
        // Null elements are removed before toString, so the returned list never holds null.
        return valueList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    /**
     * 添加供应商变价状态过滤条件
     */
    private void addSupplierProStatusFilter(List<String> supplierProStatusList, List<Long> supplierIds, List<QFilter> targetFilters) {
        // For a non-empty list, the builder's single-value methods never return null, so a
        // combined filter is produced.
        if (!supplierProStatusList.isEmpty()) {
            QFilter statusFilter = buildSupplierStatusFilterMulti(supplierProStatusList, supplierIds);
            if (statusFilter != null) {
                targetFilters.add(statusFilter);
            }
        }
    }

    /**
     * 添加供应商接收/参与状态过滤条件
     */
    private void addSupplierStatusFilter(List<String> supplierStatusList, List<Long> supplierIds, List<QFilter> targetFilters) {
        if (!supplierStatusList.isEmpty()) {
            QFilter statusFilter = buildSupplierPersonalStatusFilterMulti(supplierStatusList, supplierIds);
            if (statusFilter != null) {
                targetFilters.add(statusFilter);
            }
        }
    }

    /**
     * 添加第几轮过滤条件
     */
    private void addTurnsFilter(List<String> turnsList, List<Long> supplierIds, List<QFilter> targetFilters) {
        if (!turnsList.isEmpty()) {
            QFilter turnsFilter = buildTurnsFilterMulti(turnsList, supplierIds);
            if (turnsFilter != null) {
                targetFilters.add(turnsFilter);
            }
        }
    }

    /**
     * 封装动态字段过滤条件值的容器类（内部静态类，避免污染外部命名空间）
     */
    private static class DynamicFilterValues {
        /**
         * The getters hand out these live lists, so the addAll calls in parseDynamicFilterValues
         * write straight into the container.
         */
        private final List<String> supplierProStatusList = new ArrayList<>();
        private final List<String> supplierStatusList = new ArrayList<>();
        private final List<String> turnsList = new ArrayList<>();

        public List<String> getSupplierProStatusList() { return supplierProStatusList; }
        public List<String> getSupplierStatusList() { return supplierStatusList; }
        public List<String> getTurnsList() { return turnsList; }
    }




    /**
     * 多字段共用的组合条件构建逻辑（OR方式）
     */
    private QFilter buildTurnsFilterMulti(List<String> turnsList, List<Long> supplierIds) {
        if (turnsList == null || turnsList.isEmpty()) {
            return null;
        }

        // Starting from null lets the first piece stand alone and OR each later one onto it. For
        // example, ["1","3"] gives turns("1") or turns("3").
        QFilter combinedFilter = null;
        for (String turn : turnsList) {
            QFilter singleFilter = buildSingleTurnsFilter(turn, supplierIds);
            if (singleFilter != null) {
                if (combinedFilter == null) {
                    combinedFilter = singleFilter;
                } else {
                    combinedFilter = combinedFilter.or(singleFilter);
                }
            }
        }
        return combinedFilter;
    }

    /**
     * Same OR-combining as the turns builder, but over entryentity.supplierbizstatus values.
     */
    private QFilter buildSupplierStatusFilterMulti(List<String> expectedStatusList, List<Long> supplierIds) {
        if (expectedStatusList == null || expectedStatusList.isEmpty()) {
            return null;
        }

        QFilter combinedFilter = null;
        for (String expectedStatus : expectedStatusList) {
            QFilter singleFilter = buildSingleSupplierStatusFilter(expectedStatus, supplierIds);
            if (singleFilter != null) {
                if (combinedFilter == null) {
                    combinedFilter = singleFilter;
                } else {
                    combinedFilter = combinedFilter.or(singleFilter);
                }
            }
        }
        return combinedFilter;
    }

    /**
     * Same OR-combining, over entryentity.supentrystatus values.
     */
    private QFilter buildSupplierPersonalStatusFilterMulti(List<String> expectedStatusList, List<Long> supplierIds) {
        if (expectedStatusList == null || expectedStatusList.isEmpty()) {
            return null;
        }

        QFilter combinedFilter = null;
        for (String expectedStatus : expectedStatusList) {
            QFilter singleFilter = buildSingleSupplierPersonalStatusFilter(expectedStatus, supplierIds);
            if (singleFilter != null) {
                if (combinedFilter == null) {
                    combinedFilter = singleFilter;
                } else {
                    combinedFilter = combinedFilter.or(singleFilter);
                }
            }
        }
        return combinedFilter;
    }

    private QFilter buildSingleTurnsFilter(String expectedTurn, List<Long> supplierIds) {
        if (expectedTurn != null) {
            // Turn "1" also matches bills where the user's supplier has no entry row, or the row's
            // supplier id is null. A supplier not yet on a bill is therefore treated as being in
            // the first turn.
            if ("1".equals(expectedTurn)) {
                QFilter participatedFirstTurn = new QFilter("entryentity.supplier.id", "in", supplierIds)
                        .and("entryentity.entrycount", "=", "1").and(getLatestTurnFilter());
                QFilter notParticipated = QFilter.notExists("entryentity", new QFilter("entryentity.supplier.id", "in", supplierIds))
                        .or(QFilter.isNull("entryentity.supplier.id"));
                return participatedFirstTurn.or(notParticipated);
            } else {
                // Any other turn, e.g. "3", requires a row with the user's supplier, entrycount
                // "3", and canshow "1".
                return new QFilter("entryentity.supplier.id", "in", supplierIds)
                        .and("entryentity.entrycount", "=", expectedTurn).and(getLatestTurnFilter());
            }
        } else {
            // A null turn matches rows with no entrycount. The parse step drops null values before
            // they reach here.
            return QFilter.isNull("entryentity.entrycount");
        }
    }

    /**
     * "A" and "D" expand to multi-branch conditions that also depend on end date and bill status.
     * The END value filters only on the bill's bizstatus, whatever the supplier. Any other value
     * requires the user's shown row to carry that status.
     */
    private QFilter buildSingleSupplierStatusFilter(String expectedStatus, List<Long> supplierIds) {
        QFilter currentSupplierFilter = new QFilter("entryentity.supplier", "in", supplierIds).and(getLatestTurnFilter());
        // A row whose supplier is null or 0 counts as having no supplier.
        QFilter noSupplierInEntryFilter = QFilter.isNull("entryentity.supplier")   .or("entryentity.supplier", "=", 0);
        // Matches bills with no entryentity row for any of the user's suppliers.
        QFilter noCurrentSupplierRecordFilter = QFilter.notExists("entryentity",
                new QFilter("entryentity.supplier", "in", supplierIds));

        // 复用：待提交和不参与的通用条件
        if ("A".equals(expectedStatus)) {
            return buildWaitQuoteFilter(currentSupplierFilter, noSupplierInEntryFilter, noCurrentSupplierRecordFilter, expectedStatus, "entryentity.supplierbizstatus");
        } else if ("D".equals(expectedStatus)) {
            return buildNotParticipatedFilter(currentSupplierFilter, noSupplierInEntryFilter, noCurrentSupplierRecordFilter, expectedStatus, "entryentity.supplierbizstatus");
        } else if (BizStatusEnum.END.getVal().equals(expectedStatus)) {
            return new QFilter("bizstatus", "=", BizStatusEnum.END.getVal());
        } else {
            return new QFilter("entryentity.supplierbizstatus", "=", expectedStatus).and(currentSupplierFilter);
        }
    }

    /**
     * Rows count only when canshow is "1". Every condition that positively matches the user's
     * supplier rows ANDs this in.
     */
    private QFilter getLatestTurnFilter() {
        return new QFilter("entryentity.canshow", "=", "1");
    }

    /**
     * Mirrors the supplierbizstatus builder, but on supentrystatus with "Y" and "Z", and it has no
     * END shortcut.
     */
    private QFilter buildSingleSupplierPersonalStatusFilter(String expectedStatus, List<Long> supplierIds) {
        QFilter currentSupplierFilter = new QFilter("entryentity.supplier", "in", supplierIds).and(getLatestTurnFilter());
        QFilter noSupplierInEntryFilter = QFilter.isNull("entryentity.supplier") .or("entryentity.supplier", "=", 0);

        QFilter noCurrentSupplierRecordFilter = QFilter.notExists("entryentity",
                new QFilter("entryentity.supplier", "in", supplierIds));

        // 复用：待提交和不参与的通用条件
        if ("Y".equals(expectedStatus)) {
            return buildWaitQuoteFilter(currentSupplierFilter, noSupplierInEntryFilter, noCurrentSupplierRecordFilter, expectedStatus, "entryentity.supentrystatus");
        } else if ("Z".equals(expectedStatus)) {
            return buildNotParticipatedFilter(currentSupplierFilter, noSupplierInEntryFilter, noCurrentSupplierRecordFilter, expectedStatus, "entryentity.supentrystatus");
        } else {
            return new QFilter("entryentity.supentrystatus", "=", expectedStatus).and(currentSupplierFilter);
        }
    }

    /**
     * Combines five OR branches. The first three need the end date to have passed and the bill not
     * to be END: the user's shown row has this status or an empty status; a row has no supplier;
     * or the user's supplier has no row. The fourth drops the end-date check for bills past turn
     * "1" that lack the user's supplier. Example: a turn-2 bill with no row for the supplier and
     * an end date tomorrow matches here, but not the waiting filter.
     */
    private QFilter buildNotParticipatedFilter(QFilter currentSupplierFilter, QFilter noSupplierInEntryFilter, QFilter noCurrentSupplierRecordFilter, String expectedStatus, String statusField) {
        QFilter baseCondition = new QFilter("enddate", "<=", TimeServiceHelper.now()).and(new QFilter("bizstatus", "!=", BizStatusEnum.END.getVal()));
        // 当前用户的供应商状态为指定值或供应商为空（当前轮次的数据）
        QFilter currentSupplierWithStatus = new QFilter(statusField, "=", expectedStatus);
        QFilter currentSupplierWithNoStatus = QFilter.isNull(statusField).or(statusField, "=", "");
        // An empty status counts as this status, but only on the user's row with canshow "1".
        QFilter currentSupplierQualifyingStatus = currentSupplierWithStatus.or(currentSupplierWithNoStatus).and(currentSupplierFilter);

        // 不同策略的条件组合
        QFilter supplierQualifies = currentSupplierQualifyingStatus.and(baseCondition);
        // baseCondition is rebuilt inline rather than reused, so each branch reads the clock
        // through its own TimeServiceHelper.now() call.
        QFilter noSupplierQualifies = new QFilter("enddate", "<=", TimeServiceHelper.now()).and(new QFilter("bizstatus", "!=", BizStatusEnum.END.getVal()))
                .and(noSupplierInEntryFilter);
        // 当前用户的供应商在单据中不存在的数据
        QFilter noCurrentSupplierQualifies = new QFilter("enddate", "<=", TimeServiceHelper.now()).and(new QFilter("bizstatus", "!=", BizStatusEnum.END.getVal()))
                .and(noCurrentSupplierRecordFilter);
        // 不第一轮报价人员（单据中没有供应商的数据，并且是第二轮及以后的数据）
        QFilter noSupplierAndNotFirstTurn = new QFilter("turns", "!=", "1") .and(new QFilter("bizstatus", "!=", BizStatusEnum.END.getVal()))
                .and(noCurrentSupplierRecordFilter);
        //不是当前轮次的供应商(上一轮次未参与的，and条件里面的单据也是与当前用户无关的单据)
        QFilter notCurrentTurnsSupplier = QFilter.isNull(statusField)             .or(statusField, "=", "")
                .and(baseCondition)
                .and(currentSupplierFilter)
                .and(new QFilter("entryentity.entryturns", "!=", "turns",true));

        // 合并所有条件（OR关系）
        return supplierQualifies.or(noSupplierQualifies).or(noCurrentSupplierQualifies).or(noSupplierAndNotFirstTurn).or(notCurrentTurnsSupplier);
    }

    /**
     * Every branch needs bizstatus in {"A","F"} and an end date not yet passed. A row matches if
     * it has this status, or an empty status on the bill's current turn. A bill with no supplier
     * on a row also matches. A bill lacking the user's supplier matches only in turn "1".
     */
    private QFilter buildWaitQuoteFilter(QFilter currentSupplierFilter, QFilter noSupplierInEntryFilter, QFilter noCurrentSupplierRecordFilter, String expectedStatus, String supplierbizstatus) {
        String[] quoteStatus = {"A", "F"};
        //可以报价时
        QFilter baseCondition = new QFilter("bizstatus", "in", quoteStatus).and("enddate", ">=", TimeServiceHelper.now()); // 公共条件（所有策略都必须满足）


        // 1. 当前用户的供应商的状态为指定值的数据
        QFilter currentSupplierWithStatusA = new QFilter(supplierbizstatus, "=", expectedStatus).and(currentSupplierFilter);
        // 2. 当前供应商的状态为空的数据并且是当前轮次的数据
        QFilter currentSupplierWithNoStatus = QFilter.isNull(supplierbizstatus) .or(supplierbizstatus, "=", "") .and(currentSupplierFilter).and(new QFilter("entryentity.entryturns", "=", "turns",true));

        // 当前用户的供应商的状态为指定值的数据 或 当前供应商的状态为空的数据
        QFilter currentSupplierQualifyingStatus = currentSupplierWithStatusA.or(currentSupplierWithNoStatus).and(currentSupplierFilter);

        // 单据的供应商为空
        QFilter noSupplierInEntry = (new QFilter("bizstatus", "in", quoteStatus)).and("enddate", ">=", TimeServiceHelper.now()) .and(noSupplierInEntryFilter);

        // 不同策略的条件组合
        QFilter supplierQualifies = currentSupplierQualifyingStatus.and(baseCondition);
        // baseCondition is ANDed a second time onto noSupplierInEntry, which already holds the
        // same terms. This does not change the match.
        QFilter noSupplierQualifies = noSupplierInEntry.and(baseCondition);

        // 当前用户的供应商不存在单据中的数据
        QFilter noCurrentSupplierQualifies = noCurrentSupplierRecordFilter.and(baseCondition).and(new QFilter("turns", "=", "1"));

        // 合并所有条件（OR关系）
        return supplierQualifies.or(noSupplierQualifies).or(noCurrentSupplierQualifies);
    }


    /**
     * Bills opened from this list always open in view state, whatever status the request carried.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 设置单据状态为查看
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The event source is cast straight to AbstractOperate, so operations raised from any
        // other source type would fail here.
        AbstractOperate formOperate = (AbstractOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "quikquote":
                // Only the string "false" under "succed" blocks the operation. Any other value,
                // including a missing key, lets it continue to jumpToQuoteBill.
                DynamicObject inquiryBill = validateSelected();
                if (inquiryBill == null) {
                    e.setCancel(true);
                    return;
                }
                // 已报价，则弹出提示框，并阻止生成报价单的逻辑
                Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
                if ("false".equals(checkMap.get("succed"))) {
                    this.getView().showTipNotification(checkMap.get("message").toString());
                    e.setCancel(true);
                    return;
                }
                boolean jumpToQuoteBill = QuoInquiryUtil.jumpToQuoteBill(getView(), inquiryBill);
                // When jumpToQuoteBill returns true, the operation is cancelled, so
                // afterDoOperation's quikquote branch does not open a bill.
                if(jumpToQuoteBill){
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Follow-up actions run only for a non-null, successful result. Failed operations leave
        // the list untouched.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            OperateOption variableValue;
            switch (operateKey) {
                case "quote":
                    quoteTool();
                    break;
                case "unquote":
                    unquote();
                    break;
                case "quikquote":
                    AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
                    variableValue = source.getOption();
                    // targetBillIds is JSON for a set of ids. Only one element, the first in the
                    // set's array form, opens as quo_quote in edit state. A parse failure is
                    // logged and no form opens.
                    if (variableValue.containsVariable("targetBillIds")) {
                        String targetBillIds = variableValue.getVariableValue("targetBillIds");
                        try {
                            Set set = JacksonJsonUtil.fromJSON(targetBillIds, Set.class);
                            if (set != null && set.size() > 0) {
                                Object[] objects = set.toArray();
                                getView().showForm(BillFormUtil.assembleShowBillFormParam("quo_quote", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) objects[0], null, null));
                            }
                        } catch (IOException e) {
                            log.error("unable to translate targetBillIds from json", e.getMessage());
                        }
                    }
                default:
                    break;
            }

        }

    }

    /**
     * This is the step after a successful "unquote" operation. It checks the selected bill's
     * primary key with verifyUnQuote. On "false" it shows an error. On "true" it asks for
     * confirmation with callback id confirmUnquote. Any other value shows nothing.
     */
    private void unquote() {
        IFormView view = getView();
        List<String> entryKeyList = new ArrayList<String>();
        entryKeyList.add("entryentity");
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "quo_inquiry", entryKeyList);
        if (inquiryBill == null) {
            return;
        }
        IQuoInquiryService service = new QuoInquiryServiceImp();
        Map<String, Object> checkMap = service.verifyUnQuote(inquiryBill.getPkValue());
        if ("false".equals(checkMap.get("succed"))) {
            view.showErrorNotification(checkMap.get("message").toString());

        } else if ("true".equals(checkMap.get("succed"))) {
            view.showConfirm(ResManager.loadKDString("此操作代表不参与项目，如已有报价将作废，请谨慎处理。", "QuoInquiryList_0", "scm-quo-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmUnquote"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 对确认取消框操作进行确定
        if (("confirmUnquote".equals(callBackId))
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            confirmUnquote();
            // The view is refreshed after the unquote so the list shows the bill's new state.
            getView().updateView();

        }

        if (("confimquote".equals(callBackId))
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            OperateOption operateOption = OperateOption.create();
            // Re-invoking quikquote with a fresh option runs beforeDoOperation's checks again
            // before any quote bill is made.
            getView().invokeOperation("quikquote", operateOption);
        }

    }


    /**
     * This runs only after the user agrees in the unquote dialog. With no selection, it does
     * nothing and shows no message.
     */
    private void confirmUnquote() {
        IFormView view = getView();
        List<String> entryKeyList = new ArrayList<String>();
        entryKeyList.add("entryentity");
        entryKeyList.add("materialentry");
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry", entryKeyList);
        if (inquiryBill != null) {
            QuoInquiryUtil.confirmUnquote(inquiryBill);
            view.showSuccessNotification(ResManager.loadKDString("不报价成功。", "QuoInquiryList_1", "scm-quo-formplugin",
                    new Object[0]));
        }
    }


    /**
     * Runs after a successful "quote". A bill with cost-structure entries, or openladder "1", goes
     * through the confimquote prompt to quikquote. Any other bill opens quo_quotetool keyed by its
     * bill number.
     */
    private void quoteTool() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = validateSelected();
        if (inquiryBill == null) {
            return;
        }
        // 入口进行验证
        Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
        if ("false".equals(checkMap.get("succed"))) {
            view.showTipNotification(checkMap.get("message").toString());
        } else if ("true".equals(checkMap.get("succed"))) {
            String openladder = inquiryBill.getString("openladder");
            if (validateCostModelEntry(inquiryBill) || "1".equals(openladder)) {
                this.getView().showConfirm(ResManager.loadKDString("您选择的询价单包含成本结构或阶梯价报价，是否立即报价？", "QuoInquiryEdit_3", "scm-quo-formplugin",
                                new Object[]{}), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("confimquote", this));
            } else {
                openDealPage("quo_quotetool", inquiryBill.getString("billno"));
            }

        }
    }

    /**
     * The bill-level enablecostitem flag must be "1" before rows are checked. It then returns true
     * on the first materialentry row with a costmodel. A bill with no rows returns false.
     */
    private boolean validateCostModelEntry(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
        String enableCostItem = bill.getString("enablecostitem");
        if (!"1".equals(enableCostItem)) {
            return false;
        }
        for (DynamicObject entry : entrys) {
            DynamicObject costModel = entry.getDynamicObject("costmodel");
            if (costModel != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the selected bill as quo_inquiry with both entry collections. Every caller treats a
     * null return as nothing selected.
     */
    protected DynamicObject validateSelected() {
        IFormView view = this.getView();

        List<String> entryKeyList = new ArrayList<String>();
        entryKeyList.add("entryentity");
        entryKeyList.add("materialentry");
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "quo_inquiry", entryKeyList);
        return inquiryBill;
    }

    private void openDealPage(String pageKey, Object billNo) {
        // The quote tool page receives the bill number under the parameter key inquiryBillNo.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("inquiryBillNo", billNo);
        getView().showForm(
                BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.MainNewTabPage));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each list data provider creation is replaced with a QuoInquiryListDataProvider.
        QuoInquiryListDataProvider dataProvider = new QuoInquiryListDataProvider();
        args.setListDataProvider(dataProvider);
    }

}
