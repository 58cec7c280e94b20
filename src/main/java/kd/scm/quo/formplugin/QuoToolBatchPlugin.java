/*
 * Supplier-side quotation assistant form: it lists the audited inquiries that the current user's
 * suppliers may still quote, grouped by bill number in a tree. For the selected inquiry it fills
 * suffixed head fields and a detail grid with one row per material entry. It also fills recent
 * order and quote history and previous-turn tax prices. The quote operation validates the rows and
 * then either updates the supplier's latest quote bill in place or pushes a new one from the
 * inquiry. Most state travels through the page cache: the focused bill number, a tree-rebuild
 * flag, the filter values returned by the query dialog, and import JSON stored on upload and
 * applied on the next detail load. allotDynamicData is the central loader, called from creation,
 * tree clicks, tab switches, reload, query close and import.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.quo.common.QuoInquiryUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 描述：报价助手插件 报价批量处理表单的插件。
 * 
 */

public class QuoToolBatchPlugin extends AbstractQuoFormPlugin
    implements TreeNodeClickListener, HyperLinkClickListener, RowClickEventListener, UploadListener, TabSelectListener {

    /**
     * Container whose child field keys are inquiry field names with a "1" suffix;
     * allotDynamicHeadData fills them and clearData sets every one of them to null.
     */
    private static final String HEAD_ENTRY_ENTITY = "head_entryentity";// 表头分组字段
    /**
     * Grid holding one row per material entry of the focused inquiry; quoting reads the price, tax
     * and quantity columns from it.
     */
    private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";// 表头窗体 明细分录
                                                                           // 报价明细
    private static final String RECENT_PRICE_ENTITY = "recentprice_entry";// 最新成交价
    /**
     * Grid of recent quote bills, filled with query fields suffixed "4"; the recent-order grid
     * above it uses the suffix "3".
     */
    private static final String QUOTE_PRICE_PRICE_ENTITY = "quoteprice_entry";// 最新报价单
    /**
     * Page-cache flag: null or "0" makes the next allotDynamicData rebuild the tree, while "1"
     * (set by a tree click) keeps the tree and only reloads the data.
     */
    private static final String IS_TREE_NODE_CLICK = "isTreeNodeClick";// 标识是否树节点点击事件刷新数据
    /**
     * Page-cache key for the bill number of the focused tree node; quote and toQuote do nothing
     * useful without it, and the root node "0" removes it.
     */
    private static final String CURRENCY_QUO_BILL_NO = "currencybillno";// 树分组当前选中的节点
    /**
     * Status tab container and its pages; selecting a page reloads data, and allotDynamicData
     * filters rows by the current page unless the statusFilter cache key is "false".
     */
    private static final String STATUS_TAB = "tabap2";
    private static final String STATUS_ALL = "tabpageap1";
    private static final String STATUS_QUOTED = "tabpageap5";
    private static final String STATUS_HAVENOT_QUOTE = "tabpageap6";
    /**
     * Shared logger for push failures and empty imports.
     */
    private static Log log = LogFactory.getLog(QuoToolBatchPlugin.class);

    private static final String MATERIAL_CODE = "materialcode";// 物料编码
    private static final String MATERIAL_MODEL = "materielmodel";
    private static final String QUOTE_QTY = "quoteqty";

    private static final String LATEST_PRICE = "latestprice";
    private static final String REF_PRICE = "refprice";
    private static final String GOODS_NAME = "goodsname";
    private static final String GOODS_MODEL = "goodsmodel";
    private static final String GOODS_DESC = "goodsdesc";

    private static final String PRI_BILLNO = "prbillno";

    /**
     * Public price field keys; they are also in the black list so the inquiry select does not map
     * them.
     */
    public static final String MIN_PRICE = "minprice";
    public static final String MAX_PRICE = "maxprice";
    public static final String NEW_PRICE = "newprice";

    @Override
    public void initialize() {
        super.initialize();
        // Sets the platform page-cache option under this key to "false" for this form.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires every listener this plugin implements: toolbar item clicks and uploads,
        // detail-grid row and hyperlink clicks, tree node clicks, and status-tab selection when
        // the tab control exists.
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"tbmain"});
        EntryGrid grid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
        grid.addRowClickListener(this);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        Toolbar toolBar = this.getControl("tbmain");
        toolBar.addUploadListener(this);
        EntryGrid materialentry = this.getControl(DETAIL_ENTRY_ENTITY);
        materialentry.addHyperClickListener(this);
        Tab tab = this.getView().getControl(STATUS_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A brand-new page has no flag yet, so the tree is reset to its single root node here.
        String isNode = this.getPageCache().get(IS_TREE_NODE_CLICK);
        if (null == isNode || isNode.equals("0")) {
            initAllTreeNodes();
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        IPageCache cache = this.getPageCache();
        Object inquiryBillNo = param.get("inquiryBillNo");
        // When the caller passes an inquiry number, it becomes the cached billno filter, and
        // statusFilter "false" makes the first load skip the status-tab filter so the requested
        // inquiry shows whatever its status.
        if (inquiryBillNo != null) {
            cache.put("billno", inquiryBillNo.toString());
            cache.put("statusFilter", "false");
            allotDynamicData(inquiryBillNo.toString());
        }
        else {
            // Without an inquiry number the page stays empty; newToolPage makes reload and tab
            // switches do nothing until a query or an import removes the marker.
            cache.put("newToolPage", "true");
            this.getView().setEnable(Boolean.FALSE, "barexport");
        }
    }

    /**
     * 树节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicking the root "0" clears the form and disables export; any other node becomes the
        // current bill and is reloaded alone. The flag "1" stops allotDynamicData from rebuilding
        // the tree the user just clicked.
        Object nodeId = evt.getNodeId();
        if (null != nodeId) {
            String nodeIdStr = nodeId.toString();
            IPageCache cache = this.getPageCache();
            cache.put(IS_TREE_NODE_CLICK, "1");
            if ("0".equals(nodeIdStr)) {
                cache.remove(CURRENCY_QUO_BILL_NO);
                clearData();
                this.getView().setEnable(Boolean.FALSE, "barexport");
            }
            else {
                cache.put(CURRENCY_QUO_BILL_NO, nodeIdStr);
                cache.put("statusFilter", "false");
                // Passing the node id restricts assembleQueryFilter to an exact bill-number match;
                // statusFilter "false" shows that bill even if the current status tab would hide
                // it.
                allotDynamicData(nodeIdStr);
            }
        }
    }

    /**
     * Empties the detail and both price-history grids, then nulls every field found in the head
     * container so no values from the previous inquiry remain.
     */
    private void clearData() {
        IDataModel model = this.getModel();
        model.deleteEntryData(RECENT_PRICE_ENTITY);
        model.deleteEntryData(QUOTE_PRICE_PRICE_ENTITY);
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        // 清除表头字段
        Container headContainer = this.getControl(HEAD_ENTRY_ENTITY);
        List<String> inquirybaseList = DynamicObjectUtil.getContainerProperties(headContainer);
        for (int i = 0; i < inquirybaseList.size(); i++) {
            model.setValue(inquirybaseList.get(i), null);
        }
    }

    /**
     * 数据加载后初始化树节点
     */
    private void initAllTreeNodes() {
        // Replaces the whole tree with one root node with id "0", whose label carries a remark
        // chosen by the current status tab, and focuses it. The tab control is dereferenced
        // without a null check here.
        TreeView treeView = this.getControl("treeviewap");
        Tab tab = this.getView().getControl(STATUS_TAB);
        String currentTab = tab.getCurrentTab();
        String nodeRemark = "";
        if (STATUS_QUOTED.equals(currentTab)) {
            nodeRemark = ResManager.loadKDString("（当前轮次未报价）", "QuoToolBatchPlugin_24", "scm-quo-formplugin", new Object[0]);
        }
        else if (STATUS_HAVENOT_QUOTE.equals(currentTab)) {
            nodeRemark = ResManager.loadKDString("（当前轮次已报价但未截止）", "QuoToolBatchPlugin_25", "scm-quo-formplugin", new Object[0]);
        }
        // The root id "0" is the value treeNodeClick treats as "clear everything".
        TreeNode node = new TreeNode("", "0",
            String.format(ResManager.loadKDString("询价单号%1$s", "QuoToolBatchPlugin_0", "scm-quo-formplugin", new Object[0]), nodeRemark));
        treeView.deleteAllNodes();
        treeView.addNode(node);
        treeView.focusNode(node);
    }

    /**
     * 树节点双击事件
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
    }

    /**
     * Pushes the inquiry to a new quote bill through BillPushAssistUtil, using the head supplier
     * field (filled for supscope "2" by allotDynamicHeadData) as the supplier. The result map is
     * keyed by inquiry number: a String value is shown as a message, and a Long value is the new
     * bill id, opened in edit mode.
     */
    private void pushToQuoBill(String billNo, HashMap<Long, Map<String, Object>> priceMaps) {
        HashMap<String, Long> supplierMap = new HashMap<>();
        // 获取询价单中的第一个供应商
        Long supplier = (Long)this.getModel().getValue("supplier_id");
        supplierMap.put("supplier", supplier);
        Map<String, Object> resultMap = null;
        IFormView view = this.getView();
        // flag becomes true only when the push returns without throwing; if it stays false,
        // finally logs and shows a generic failure message as well as the one from the catch
        // block.
        boolean flag = false;
        try {
            resultMap = BillPushAssistUtil.pushBill(billNo, "sou_inquiry", "sou_quote", priceMaps, supplierMap);
            if (!resultMap.isEmpty()) {
                // key值就是询价单编号
                Object value = resultMap.get(billNo);
                if (value instanceof String) {
                    view.showMessage("", billNo + ":" + value, MessageTypes.Permission);
                }
                else if (value instanceof Long) {
                    BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("quo_quote",
                        ShowType.MainNewTabPage, OperationStatus.EDIT, (Long)value, null, null);
                    view.showForm(billShowParameter);
                }
            }
            flag = true;
        }
        catch (Exception e) {
            log.info("Exception" + ExceptionUtil.getStackTrace(e));
            view.showMessage(ResManager.loadKDString("生成报价单失败。", "QuoToolBatchPlugin_1", "scm-quo-formplugin", new Object[0]),
                "Exception,unknown error" + e.getMessage() + e.getLocalizedMessage(), MessageTypes.Business);
        }
        finally {
            if (!flag) {
                log.info("finally生成报价单失败");
                view.showMessage(ResManager.loadKDString("生成报价单失败。", "QuoToolBatchPlugin_1", "scm-quo-formplugin", new Object[0]),
                    "finally,unknown error", MessageTypes.Business);
            }
        }
    }

    /**
     * Converts detail rows into a map from inquiry material entry id to a field map for the push
     * or update. Rows with entryid 0 are skipped, and a repeated entryid overwrites the earlier
     * row. Standard fields are mapped explicitly (quoteqty becomes "qty", and taxrateid is reduced
     * to its primary key or null). Every other property of the row type is copied under its own
     * name, so extra fields added to the grid reach the quote without code changes.
     */
    private HashMap<Long, Map<String, Object>> getPriceMaps(DynamicObjectCollection coll) {
        HashMap<Long, Map<String, Object>> priceMaps = new HashMap<>();
        // 遍历取出报价明细 DynamicObject
        for (DynamicObject dynamicObject : coll) {
            // 获取报价内容
            long materialEntryId = dynamicObject.getLong("entryid");
            // 物料分录 id
            if (0L == materialEntryId) {
                continue;
            }
            String taxType = dynamicObject.getString("taxtype");
            BigDecimal price = dynamicObject.getBigDecimal("price");
            BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
            BigDecimal taxRate = dynamicObject.getBigDecimal("taxrate");
            DynamicObject taxRateObj = dynamicObject.getDynamicObject("taxrateid");
            Object taxRateId = null == taxRateObj ? null : taxRateObj.getPkValue();
            BigDecimal quoteQty = dynamicObject.getBigDecimal("quoteqty");
            // 备注
            String note = dynamicObject.getString("note");
            Object minorderqty = dynamicObject.get("minorderqty");
            Object purleadday = dynamicObject.get("purleadday");
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("price", price);
            dataMap.put("taxprice", taxPrice);
            dataMap.put("taxrate", taxRate);
            dataMap.put("taxrateid", taxRateId);
            dataMap.put("note", note);
            dataMap.put("qty", quoteQty);
            dataMap.put("taxtype", taxType);
            dataMap.put("minorderqty", minorderqty);
            dataMap.put("purleadday", purleadday);
            // The standard set is rebuilt for every row; it only decides which properties the
            // generic copy below skips.
            Set<String> standardProp = initStandardProp();
            DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (!standardProp.contains(propertyName)) {
                    dataMap.put(propertyName, dynamicObject.get(propertyName));
                }
            }
            // The quote currency object, its id and the exchange rate are always added, even
            // though the generic copy skips them as standard fields.
            this.putMultCurrencyInfo(dataMap, dynamicObject);
            priceMaps.put(materialEntryId, dataMap);
        }
        return priceMaps;
    }

    private void putMultCurrencyInfo(HashMap<String, Object> dataMap, DynamicObject dynamicObject) {
        dataMap.put("quotecurr", dynamicObject.get("quotecurr"));
        dataMap.put("quotecurr_id", dynamicObject.get("quotecurr_id"));
        dataMap.put("exrate", dynamicObject.get("exrate"));
    }

    // 报价
    private void quote() {
        // Runs after a successful "quote" operation. With no focused bill it only asks the user to
        // pick one. When supcurrtype1 is "2", the first row with a positive price and no quote
        // currency stops everything with its 1-based row number. Otherwise fitNullValue decides:
        // no gaps quotes at once; a total inquiry with gaps is refused; a partial inquiry needs at
        // least one positive price (checkQuo) and a confirmation whose callback "quoconfirm" calls
        // toQuote.
        IDataModel model = this.getModel();
        boolean totalinquiry = Boolean.parseBoolean(model.getValue("totalinquiry1").toString());
        String currBillNo = this.getPageCache().get(CURRENCY_QUO_BILL_NO);
        if (null != currBillNo) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
            String supcurrtype1 = String.valueOf(this.getModel().getValue("supcurrtype1"));// 供应商本位币
            // 获取询价供应商本位币，并校验除供应商本位币外的其他币别，是否必填，若是必填，还需校验是否为空
            if ("2".equals(supcurrtype1)) {
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject dynamicObject = coll.get(i);
                    BigDecimal price = dynamicObject.getBigDecimal("price");
                    // compareTo less than zero means the price is strictly greater than zero, so
                    // rows with a zero price are allowed to have no currency.
                    if (dynamicObject.get("quotecurr") == null && BigDecimal.ZERO.compareTo(price) < 0) {
                        this.getView().showMessage(
                            String.format(
                                ResManager.loadKDString("第%1$s行，请填写报价币别。", "QuoToolBatchPlugin_23", "scm-quo-formplugin", new Object[0]),
                                (i + 1)));
                        return;
                    }
                }
            }
            String content = this.fitNullValue(coll);
            if (content.isEmpty()) {
                toQuote();
            }
            else {
                if (totalinquiry) {
                    this.getView().showMessage(
                        ResManager.loadKDString("询价单是整单询价，必须对全部商品进行报价。", "QuoToolBatchPlugin_3", "scm-quo-formplugin", new Object[0]),
                        content, MessageTypes.Default);
                }
                else {
                    boolean isQuo = checkQuo(coll);
                    if (!isQuo) {
                        this.getView().showMessage(
                            ResManager.loadKDString("请至少对一个商品进行有效报价。", "QuoToolBatchPlugin_2", "scm-quo-formplugin", new Object[0]));
                        return;
                    }
                    this.getView()
                        .showConfirm(
                            ResManager.loadKDString("我要报价页签数据存在为空，请确认是否继续？", "QuoToolBatchPlugin_4", "scm-quo-formplugin",
                                new Object[0]),
                            content, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("quoconfirm"));
                }
            }
        }
        else {
            this.getView().showMessage(
                ResManager.loadKDString("请先选择一条报价单。", "QuoToolBatchPlugin_5", "scm-quo-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (operateKey) {
            case "quote":
                Long org = (Long)this.getModel().getValue("org1_id");
                if (org == null || org == 0) {
                    return;
                }
                DynamicObjectCollection detailRows =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(DETAIL_ENTRY_ENTITY);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < detailRows.size(); i++) {
                    DynamicObject dynamicObject = detailRows.get(i);
                    // 汇率为空或不大于0时提示
                    if (dynamicObject.get("exrate") == null
                        || dynamicObject.getBigDecimal("exrate").compareTo(BigDecimal.ZERO) <= 0) {
                        sb.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行汇率为空，请与采购商联系维护汇率关系。", "QuoToolBatchPlugin_29",
                                "scm-quo-formplugin", new Object[0]),
                            i + 1))
                            .append(System.lineSeparator());
                    }
                }
                if (sb.length() > 0) {
                    args.setCancel(true);
                    this.getView().showTipNotification(sb.toString());
                }
                // The partnership check runs even when the exchange-rate check has already
                // cancelled; an empty supplier list for the inquiry organization also cancels,
                // with its own tip.
                List<Long> suppliers = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(org);
                if (suppliers.isEmpty()) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("无当前询价方的合作权限，请联系询价方维护后再报价。", "QuoToolBatchPlugin_27", "scm-quo-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }
    
    // 查询、报价、重新加载询价单
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only successful operations are handled. "quoquery" sets the tree flag to "0" and opens
        // the non-modal query dialog, whose close returns to closedCallBack. "quote" runs quote().
        // "reload" reloads unless the page was never loaded.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IPageCache pageCache = this.getPageCache();
            switch (operateKey) {
                case "quoquery":
                    HashMap<String, Object> objectMap = new HashMap<>();
                    pageCache.remove(IS_TREE_NODE_CLICK);
                    pageCache.put(IS_TREE_NODE_CLICK, "0");
                    FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("quo_quotequery", objectMap,
                        new CloseCallBack(this, "quoquery"), ShowType.NonModal);
                    openQuoQuery(param);
                    break;
                case "quote":
                    quote();
                    break;
                case "reload":
                    if (!"true".equals(pageCache.get("newToolPage"))) {
                        // reload "true" makes allotDynamicData and allotDynamicTreeData keep the
                        // currently focused bill instead of jumping to the first one;
                        // allotDynamicTreeData does not clear the marker, and allotDynamicData
                        // removes it after a tree rebuild.
                        pageCache.put("reload", "true");
                        pageCache.put(IS_TREE_NODE_CLICK, "0");
                        allotDynamicData(null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when at least one row has a positive amount in the column that applies: price
     * when the head tax type is "2", otherwise taxprice. An empty collection returns false.
     * Example: taxprice values 0, null and 5.00 with tax type "1" give true.
     */
    private boolean checkQuo(DynamicObjectCollection dynamicObjectsParam) {
        boolean isQuo = false;
        Object taxtype = this.getModel().getValue("taxtype1");
        // 不含税单价必填
        if (taxtype != null && "2".equals(taxtype.toString())) {
            for (DynamicObject dynamicObject : dynamicObjectsParam) {
                BigDecimal price = dynamicObject.getBigDecimal("price");
                if (price != null && BigDecimal.ZERO.compareTo(price) < 0) {
                    isQuo = true;
                }
            }
        }
        else {
            for (DynamicObject dynamicObject : dynamicObjectsParam) {
                BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
                if (taxPrice != null && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                    isQuo = true;
                }
            }
        }
        return isQuo;
    }

    /**
     * 描述：判断报价明细中是否存在异常数据（非空）
     * 
     */
    public String fitNullValue(DynamicObjectCollection dynamicObjectsParam) {
        // Builds a message listing rows with missing values, or returns "" when none are missing.
        // For tax type "1" or "3" a taxprice of null, zero or below counts as empty; for "2" the
        // same applies to price; other tax types check only the quantity. A null quoteqty is
        // always reported. Example: row 2 with tax type "1", taxprice 0 and quantity 5 adds "Row
        // 2" plus the empty-taxprice note, ending in a newline.
        int rowCount = 1; // 当前循环行数
        DataEntityPropertyCollection properties = dynamicObjectsParam.getDynamicObjectType().getProperties();
        StringBuilder content = new StringBuilder(ResManager.loadKDString("我要报价页签：", "QuoToolBatchPlugin_6", "scm-quo-formplugin", new Object[0]));
        String original = content.toString();
        StringBuilder contentRow = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            contentRow.setLength(0);
            // 第rowCount行
            final String headTitle =
                MessageFormat.format(ResManager.loadKDString("第{0}行", "QuoToolBatchPlugin_7", "scm-quo-formplugin", new Object[0]), rowCount);
            contentRow.append(headTitle);
            DynamicProperty taxTypePro = (DynamicProperty)properties.get("taxtype");
            DynamicProperty taxPricePro = (DynamicProperty)properties.get("taxprice");
            DynamicProperty pricePro = (DynamicProperty)properties.get("price");
            DynamicProperty quoteQtyPro = (DynamicProperty)properties.get("quoteqty");
            // 判断是否含税报价
            Object taxType = taxTypePro.getValue(dynamicObject);
            // 含税单价币别、含税单价
            if ("1".equals(taxType) || "3".equals(taxType)) {
                Object taxPrice = taxPricePro.getValue(dynamicObject);
                if (taxPrice == null || BigDecimal.ZERO.compareTo((BigDecimal)taxPrice) >= 0) {
                    contentRow.append(
                        String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]),
                            taxPricePro.getDisplayName()));
                }
            }
            // 不含税单价、不含税单价币别
            if ("2".equals(taxType)) {
                Object price = pricePro.getValue(dynamicObject);
                if (price == null || BigDecimal.ZERO.compareTo((BigDecimal)price) >= 0) {
                    contentRow.append(
                        String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]),
                            pricePro.getDisplayName()));
                }
            }
            // 报价数量
            Object quoteQty = quoteQtyPro.getValue(dynamicObject);
            if (quoteQty == null) {
                contentRow.append(
                    String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8", "scm-quo-formplugin", new Object[0]),
                        quoteQtyPro.getDisplayName()));
            }
            // A row whose text still equals its title had nothing appended and is left out;
            // otherwise its last character is replaced by a newline so each bad row sits on its
            // own line.
            if (!contentRow.toString().trim().equalsIgnoreCase(headTitle)) {
                // 某一行数据存在异常 换行
                content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
            }
            rowCount++;
        }
        // If nothing was appended the text equals the bare prefix, and clearing it lets callers
        // test for an empty result.
        if (original.equals(content.toString())) {
            // 提示信息的内容与原始值一样，表示没有为空数据，返回空
            content.setLength(0);
        }
        return content.toString();
    }

    /**
     * 描述：提交数据
     * 
     */
    public void toQuote() {
        // Reloads the inquiry by the focused bill number and returns silently if it is gone, then
        // applies QuoInquiryUtil.verifyQuote and shows its message when "succed" is "false". It
        // next checks that the inquiry was not re-audited since loading. With user suppliers and
        // an existing latest quote for the first of them, it updates that quote in place and opens
        // it; otherwise it pushes a new quote and switches to the all tab.
        IDataModel model = this.getModel();
        // 询价单编号
        Object currBillNo = this.getPageCache().get(CURRENCY_QUO_BILL_NO);
        if (currBillNo != null) {
            DynamicObject inquiryBill =
                BusinessDataServiceHelper.loadSingle("quo_inquiry",
                    "id,billno,org,bizstatus,turns,auditdate,enddate,entryentity.supentrystatus,entryentity.supplier,entryentity.canshow,entryentity.supentrystatus,entryentity.quoter,entryentity.deadline,entryentity.entryturns", new QFilter[] {new QFilter("billno", "=", currBillNo)});
            if (inquiryBill == null) {
                return;
            }
            Map<String, Object> checkMap = QuoInquiryUtil.verifyQuote(inquiryBill);
            if ("false".equals(checkMap.get("succed"))) {
                this.getView().showErrorNotification(checkMap.get("message").toString());
                return;
            }
            // 系统最新审核时间
            Date auditDate = (Date)this.getModel().getValue("auditdate1");
            Date newAuditDate = inquiryBill.getDate("auditdate");
            // auditdate1 holds the audit time loaded with the form. Example: loaded 10:00 and
            // stored 11:00 gives compareTo below zero, so the user must refresh. A missing stored
            // date also stops; a missing loaded date passes.
            if (newAuditDate == null || (auditDate != null && auditDate.compareTo(newAuditDate) < 0)) {
                // 询价单审核时间发生变化，提示重新刷新
                this.getView().showErrorNotification(
                    ResManager.loadKDString("该询价单已被修改，请重新刷新该询价单报价信息或重新打开报价助手。", "QuoToolBatchPlugin_26", "scm-quo-formplugin", new Object[0]));
                return;
            }
            // Only the first supplier of this list is used to find the previous quote bill.
            List<Long> supplierIds = BizPartnerUtil.getSupplierByUserAndOrgOfBizPartner(inquiryBill.getLong("org_id"));
            // 根据左侧树节点字段合并字段生成
            DynamicObjectCollection coll = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
            // 生成映射关系
            HashMap<Long, Map<String, Object>> priceMaps = this.getPriceMaps(coll);
            if (!supplierIds.isEmpty()) {
                // 获取供应商在该询价单上的最新报价单
                DynamicObject lastQuoteBill = QuoInquiryUtil.getLastQuoteBill(inquiryBill, supplierIds.get(0));
                if (lastQuoteBill != null) {
                    // 在原单上修改
                    this.persistQuoteBill(inquiryBill, lastQuoteBill.getLong("id"), priceMaps);
                    OpenFormUtil.openBillPage(this.getView(), "quo_quote", lastQuoteBill.getLong("id"), BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, null, null);
                    return;
                }
            }

            pushToQuoBill(currBillNo.toString(), priceMaps);
            // 切换页签
            Tab tab = this.getView().getControl(STATUS_TAB);
            if (tab != null) {
                tab.activeTab(STATUS_ALL);
            }
        }
    }

    /**
     * Updates an existing quote bill instead of pushing a new one. The sou relation service maps
     * quote entry ids to inquiry entry ids; each quote entry whose inquiry entry has price data
     * receives it through BillPushAssistUtil.fillQuoteInfo, and the bill is then saved. When the
     * relation map is null or empty, nothing is changed or saved.
     */
    private void persistQuoteBill(DynamicObject inquiryBill, long lastQuoteBillId,
        HashMap<Long, Map<String, Object>> priceMaps) {
        DynamicObject quoBill = BusinessDataServiceHelper.loadSingle(lastQuoteBillId, "quo_quote");
        Set<Long> inquiryEntryIds = new HashSet<>(priceMaps.keySet());
        Set<Long> inquiryBillIDs = new HashSet<>(1);
        inquiryBillIDs.add(inquiryBill.getLong("id"));
        // Keys are quote material entry ids and values are inquiry entry ids, which is why the
        // loop below looks up relationMap by the quote row id.
        @SuppressWarnings("unchecked")
        Map<Long, Long> relationMap = (Map<Long, Long>)DispatchServiceHelper.invokeBizService("scm", "sou",
            "ISouInquiryRelationService", "getInquiryQuoteRelationByInquiryEntryIds", new Object[] {inquiryBillIDs, inquiryEntryIds});
        if (relationMap != null && !relationMap.isEmpty()) {
            HashMap<Long, Map<String, Object>> quoteEntryPriceMaps = new HashMap<>();
            DynamicObjectCollection rows = quoBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                Long inquiryEntryId = relationMap.get(row.getLong("id"));
                Map<String, Object> priceInfo = priceMaps.get(inquiryEntryId);
                if (priceInfo != null) {
                    quoteEntryPriceMaps.put(row.getLong("id"), priceInfo);
                }
            }
            Map<String, Object> resultMap = new HashMap<>(priceMaps.size());
            BillPushAssistUtil.fillQuoteInfo(quoBill.getString("billno"), quoBill, quoteEntryPriceMaps, resultMap);
            SaveServiceHelper.save(new DynamicObject[] {quoBill});
        }
    }

    /**
     * 描述：处理MessageBox返回的回调消息 方便开发人员进行自定义业务处理及监听
     * 
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the "quoconfirm" box from quote() is handled, and toQuote runs only when the
        // returned result equals MessageBoxResult.Yes.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("quoconfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                toQuote();
            }
        }
    }

    /**
     * 当打开的页面关闭时返回值
     * 
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the query dialog, opened with action id "quoquery", is routed; other closings are
        // ignored.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "quoquery":
                this.quoQuery(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 
     * 查询执行后返回值，并赋值给分组字段
     */
    private void quoQuery(ClosedCallBackEvent closedCallBackEvent) {

        // Copies each key returned by the query dialog into the page cache as a string, with null
        // kept as null. Any key that matches one read by assembleQueryFilter or the price loaders
        // (org, enddate, material, billno, inquirytitle, monthnum) becomes a filter. The focused
        // bill and the newToolPage marker are dropped so the reload picks a new first bill.
        IPageCache cache = this.getPageCache();
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData && returnData instanceof Map) {
            Map<String, Object> resultMap = (Map)returnData;
            Set<Map.Entry<String, Object>> entrySet = resultMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                cache.remove(entry.getKey());
                cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
            cache.remove(CURRENCY_QUO_BILL_NO);
            cache.remove("newToolPage");
            focusAllStatusTab();
        }
    }

    /**
     * Kept separate so the dialog parameter built in afterDoOperation is shown in one place.
     */
    private void openQuoQuery(FormShowParameter showParameter) {
        this.getView().showForm(showParameter);
    }

    /**
     * 描述：点击超链接触发的操作
     * 
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Clicking the billno cell of a detail row opens that row's inquiry in view mode; the
        // primary-key query with limit 1 only confirms that the inquiry still exists before
        // opening it.
        EntryGrid grid = (EntryGrid)e.getSource();
        // 获取点击的超连接控件的标识
        String gridKey = grid.getKey();
        // 获取点击的行号
        int index = e.getRowIndex();
        // 获取标准列标识
        String property = e.getFieldName();
        if (DETAIL_ENTRY_ENTITY.equals(gridKey) && "billno".equals(property)) {
            Object id = this.getModel().getValue("id", index);
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("quo_inquiry",
                new QFilter[] {new QFilter("id", "=", id)}, "id", 1);
            if (!idList.isEmpty()) {
                OpenFormUtil.openBillPage(this.getView(), "quo_inquiry", idList.get(0), BillOperationStatus.VIEW,
                    ShowType.MainNewTabPage, null, null);
            }
        }
    }

    /**
     * 
     * 获取所有查询字段
     */
    protected StringBuilder assembleInquirySelectFields() {
        // Builds the comma-joined select list for the quo_inquiry query from the tool form's
        // metadata. Head-form properties are matched against the inquiry head, the material entry
        // and the supplier entry with suffix "1", and detail-grid properties are matched against
        // the same three with no suffix. Fields in the black list are passed in as well. Fixed
        // aliases follow, for fields the loaders read directly, such as entryid, supentryid,
        // matmasterid, canshow and the material tax rate. The HashSet removes duplicates, so
        // column order is not fixed.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("quo_quotetool");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType detailEntryentity = allEntities.get(DETAIL_ENTRY_ENTITY);

        MainEntityType quoInquiryEntity = EntityMetadataCache.getDataEntityType("quo_inquiry");
        Map<String, EntityType> inquiryEntities = quoInquiryEntity.getAllEntities();
        EntityType entityType = inquiryEntities.get("materialentry");
        EntityType entryEntityType = inquiryEntities.get("entryentity");

        Set<String> selects = new HashSet<>();
        Map<String, String> extMap = getExtMap();
        Map<String, Character> blackListMap = getBlackListMap();
        InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap,
            quoInquiryEntity.getProperties(), "1");
        InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap,
            entityType.getProperties(), "1");
        InquiryUtil.wrapSelectsByEntryPro(dataEntityType.getProperties(), selects, extMap, blackListMap,
            entryEntityType.getProperties(), "1");

        InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap,
            quoInquiryEntity.getProperties(), "");
        InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap,
            entityType.getProperties(), "");
        InquiryUtil.wrapSelectsByEntryPro(detailEntryentity.getProperties(), selects, extMap, blackListMap,
            entryEntityType.getProperties(), "");
        selects.add("turns");
        selects.add("supscope");
        selects.add("isautofillprice");
        selects.add("entryentity.entryturns entryturns");
        selects.add("entryentity.canshow canshow");
        selects.add("entryentity.id supentryid");
        selects.add("materialentry.material.taxrate.id taxrateid");
        selects.add("materialentry.material.masterid matmasterid");
        selects.add("materialentry.material.taxrate.taxrate taxrate");
        selects.add("materialentry.material.isdisposable isdisposable");
        selects.add("materialentry.materialnametext materialnametext");
        selects.add("materialentry.material.name materialname");
        selects.add("materialentry.id entryid");
        String select = StringUtils.join(selects.toArray(), ",");
        return new StringBuilder().append(select);
    }

    /**
     * Empty by default; protected so a subclass can return extra mappings for
     * wrapSelectsByEntryPro.
     */
    protected Map<String, String> getExtMap() {
        return new HashMap<>();
    }

    /**
     * Quote-input and price-history fields passed as the black list to wrapSelectsByEntryPro;
     * every value is '1'. Overriding can add or remove fields.
     */
    protected Map<String, Character> getBlackListMap() {
        Map<String, Character> blackListMap = new HashMap<>(16);
        blackListMap.put("quotecurr", '1');
        blackListMap.put("quoteqty", '1');
        blackListMap.put("price", '1');
        blackListMap.put("taxprice", '1');
        blackListMap.put("minorderqty", '1');
        blackListMap.put("purleadday", '1');
        blackListMap.put("latestprice", '1');
        blackListMap.put("newprice", '1');
        blackListMap.put(MIN_PRICE, '1');
        blackListMap.put(MAX_PRICE, '1');
        blackListMap.put(REF_PRICE, '1');
        blackListMap.put("goods", '1');
        blackListMap.put("goodsdesc", '1');
        blackListMap.put("taxrate", '1');
        return blackListMap;
    }

    // 表格信息展示 将特定的表头字段进行展示 剔除部分信息后展示(key, key+1)

    /**
     * 给表头分组分配数据
     * 
     */
    public void allotDynamicHeadData(DynamicObject dynamicObject) {
        // Turns the query row into a map and writes each value into the head field named key + "1"
        // when the container has it, for example billno becoming billno1. For supscope "2" the
        // supplier value is also written to the plain supplier field, which pushToQuoBill later
        // reads as supplier_id.
        Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
        String supscope = dynamicObject.getString("supscope");
        Container container = this.getControl(HEAD_ENTRY_ENTITY);
        IDataModel model = this.getModel();
        List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
        for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
            String key = new StringBuilder(entry.getKey()).append("1").toString();
            Object value = entry.getValue();
            if (proHeadEntity.contains(key)) {
                model.setValue(key, value);
            }
            if ("2".equals(supscope) && key.equals("supplier1")) {
                model.setValue("supplier", value);
            }
        }
    }

    /**
     * 给明细分录赋值
     * 
     */
    protected void allotDynamicEntryData(ArrayList<DynamicObject> currDynamics) {
        // Rebuilds the detail grid from the rows of one inquiry. A missing settlement currency
        // (curr1) throws before any row is built. Matching fields are copied by name, qty is
        // copied into quoteqty, and materialentry into entryid. Each row defaults to the
        // settlement currency with exchange rate 1. Then the auto-fill prices and any cached
        // import override these values in the setter, the first row is selected, and all rows are
        // created in one batch.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        EntryGrid grid = this.getView().getControl(DETAIL_ENTRY_ENTITY);
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        TableValueSetter vs = new TableValueSetter();
        // 获取结算币别设定默认值
        DynamicObject curr = (DynamicObject)this.getModel().getValue("curr1");
        if (curr == null) {
            throw new KDBizException(ResManager.loadKDString("结算币不存在，无法报价。", "QuoToolBatchPlugin_12", "scm-quo-formplugin", new Object[0]));
        }
        List<String> proEntity = DynamicObjectUtil.getEntryentityProperties(model
            .getEntryEntity(QuoToolBatchPlugin.DETAIL_ENTRY_ENTITY)
            .getDynamicObjectType());
        int rowCount = 0;
        for (DynamicObject dynamicObject : currDynamics) {
            Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
            for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (proEntity.contains(key)) {
                    vs.set(key, value, rowCount);
                }
                if (proEntity.contains(QUOTE_QTY) && key.equals("qty")) {
                    vs.set(QUOTE_QTY, value, rowCount);
                }
                if (proEntity.contains("entryid") && key.equals("materialentry")) {
                    vs.set("entryid", value, rowCount);
                }
            }
            // For disposable materials with a blank name text, the material name is shown instead.
            boolean isdisposable = dynamicObject.getBoolean("isdisposable");
            if (isdisposable && StringUtils.isBlank(dynamicObject.getString("materialnametext"))) {
                vs.set("materialnametext", dynamicObject.getString("materialname"), rowCount);
            }
            vs.set("quotecurr_id", curr.getLong("id"), rowCount);
            vs.set("exrate", 1L, rowCount);
            rowCount++;
        }
        // All rows share one inquiry, so the first row's bill number is the single key sent to the
        // auto-fill service, and that row's isautofillprice decides for the whole grid.
        if (!currDynamics.isEmpty()) {
            // 获取最近报价
            String inquiryBillno = currDynamics.get(0).getString("billno");
            List<String> billno = new ArrayList<>();
            billno.add(inquiryBillno);
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>)DispatchServiceHelper.invokeBizService("scm",
                "quo", "IQuoteAutoFillService", "getPriceInfoMap", new Object[] {billno});
            boolean isAutoFillPrice = currDynamics.get(0).getBoolean("isautofillprice");
            autoFillLatestTaxAndPrice(vs, isAutoFillPrice, result);
        }
        // 引入Excel数据处理 填充价格、备注、税率
        this.processImportData(vs);
        // 默认选中第一行
        grid.selectRows(0);
        model.batchCreateNewEntryRow(DETAIL_ENTRY_ENTITY, vs);
    }

    /**
     * Overwrites tax and price fields from the auto-fill service result. Each row is looked up by
     * srcentryid, or by entryid when srcentryid is empty. A row is skipped when there is no result
     * for it, or when its newestturns is set, equals the head turns and auto-fill is off. Example:
     * turns1 "2" and newestturns "2" with auto-fill off keeps the row; newestturns "1" fills it.
     */
    private void autoFillLatestTaxAndPrice(TableValueSetter vs, boolean isAutoFillPrice, Map<String, Map<String, Object>> result) {
        String turns = String.valueOf(getModel().getValue("turns1"));
        for (int i = 0; i < vs.getCount(); i++) {
            // 如果是重发 自动带出时 根据分录id去取之前的值 分录id无变化。
            String srcentryid = (String)vs.get("srcentryid", i);
            if (StringUtils.isEmpty(srcentryid)) {
                srcentryid = String.valueOf(vs.get("entryid", i));
            }
            String newestturns = String.valueOf(vs.get("newestturns", i));
            Map<String, Object> map = result.get(srcentryid);
            if (map == null
                || (StringUtils.isNotBlank(newestturns) && StringUtils.equals(turns, newestturns) && !isAutoFillPrice)) {
                continue;
            }
            vs.set("taxrateid_id", getValue(map.get("taxrateid")), i);
            vs.set("taxrate", getValue(map.get("taxrate")), i);
            vs.set("price", getValue(map.get("price")), i);
            vs.set("taxprice", getValue(map.get("taxprice")), i);
            vs.set("quotecurr_id", getValue(map.get("quotecurr")), i);
            vs.set("exrate", getValue(map.get("exrate")), i);
        }
    }

    /**
     * Reference values from the service arrive as DynamicObjects, and the setter needs their id.
     */
    private Object getValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getLong("id");
        }
        else {
            return value;
        }
    }

    /**
     * describe：给分录设置数据
     * 
     */
    protected void allotDynamicData(String billNoPar) {
        // 从特定询价单查询信息
        DataSet dataSet = QueryServiceHelper.queryDataSet("QuoToolBatchPlugin", "quo_inquiry",
            assembleInquirySelectFields().toString(), assembleQueryFilter(billNoPar),
            "billno, entryentity.supplier, materialentry.seq asc");
        // Central loader: queries all matching inquiry rows (one per inquiry, supplier entry and
        // material entry), removes rows the user must not see, applies the status-tab filter, sets
        // default tax rates, fills the head from the chosen bill, rebuilds the tree when flagged,
        // then refreshes the detail, history and previous-turn grids. billNoPar, when not null,
        // limits the query to that exact bill. The DataSet is closed in finally whatever happens.
        try {
            DynamicObjectCollection billColl = ORM.create().toPlainDynamicObjectCollection(dataSet);
            // 清除无已报价供应商明细
            Set<Long> unquoteBills = new HashSet<>((int)(billColl.size() / 0.75));
            Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
            for (DynamicObject dynamicObject : billColl) {
                if ("1".equals(dynamicObject.getString("supscope"))) {
                    if (supplierMap.containsKey(dynamicObject.getLong("supplier"))) {
                        if (dynamicObject.getBoolean("canshow")
                            && "F".equals(dynamicObject.getString("supentrystatus"))) {
                            unquoteBills.add(dynamicObject.getLong("id"));
                        }
                    }
                }
            }
            // 是否只保留最新轮次的数据
            Boolean isturnsfilter = (Boolean)this.getModel().getValue("isturnsfilter");
            // Besides those inquiries, when the head option isturnsfilter is true, rows whose
            // newestturns is set and differs from turns are also dropped.
            billColl.removeIf(
                bill -> unquoteBills.contains(bill.getLong("id")) || 
                        (isturnsfilter && StringUtils.isNotBlank(bill.getString("newestturns")) &&
                        !StringUtils.equals(bill.getString("turns"), bill.getString("newestturns"))));
            IPageCache pageCache = this.getPageCache();
            String statusFilter = pageCache.get("statusFilter");
            // statusFilter "false" lets one load skip the tab filter and resets it to "true", so
            // later tab switches filter again.
            if ("false".equals(statusFilter)) {
                pageCache.put("statusFilter", "true");
            }
            else {
                Tab tab = this.getView().getControl(STATUS_TAB);
                String currentTab = tab.getCurrentTab();
                if (STATUS_QUOTED.equals(currentTab) || STATUS_HAVENOT_QUOTE.equals(currentTab)) {
                    // An inquiry counts here when a user supplier's entry has status "A" or "B"
                    // and its entry turns equal the inquiry turns. The page held in STATUS_QUOTED
                    // removes those inquiries; the page held in STATUS_HAVENOT_QUOTE keeps only
                    // them.
                    Set<Long> quotedBills = new HashSet<>((int)(billColl.size() / 0.75));
                    for (DynamicObject dynamicObject : billColl) {
                        String supentrystatus = dynamicObject.getString("supentrystatus");
                        String turns = dynamicObject.getString("turns");
                        String entryturns = dynamicObject.getString("entryturns");
                        if (supplierMap.containsKey(dynamicObject.getLong("supplier"))
                            && ("A".equals(supentrystatus) || "B".equals(supentrystatus)) && turns.equals(entryturns)) {
                            quotedBills.add(dynamicObject.getLong("id"));
                        }
                    }
                    if (STATUS_QUOTED.equals(currentTab)) {
                        billColl.removeIf(bill -> quotedBills.contains(bill.getLong("id")));
                    }
                    else {
                        billColl.removeIf(bill -> !quotedBills.contains(bill.getLong("id")));
                    }
                }
            }
            // 无数据情况 -- 初始化页面 清空分数据
            if (billColl.size() == 0) {
                this.clearData();
                this.initAllTreeNodes();
                this.getView().showTipNotification(
                    ResManager.loadKDString("未查到相关数据。", "QuoToolBatchPlugin_10", "scm-quo-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "barexport");
                this.getPageCache().remove(CURRENCY_QUO_BILL_NO);
                return;
            }
            this.getView().setEnable(Boolean.TRUE, "barexport");
            // Default tax rates come from the user's first supplier, and only when one exists.
            List<Long> supList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (!supList.isEmpty()) {
                QFilter idfilter = new QFilter("id", "=", supList.get(0));
                DynamicObject supplierDO = QueryServiceHelper.queryOne("bd_supplier",
                    "id,group.id,taxrate.id,taxrate.taxrate,paymentcurrency", new QFilter[] {idfilter});// 币别
                // When isXKGalaxy() is true, the tax rate linked to each material master is
                // applied first. setTaxRateBySupplier then runs for every row, so a supplier with
                // a non-zero tax rate still overrides it.
                if (QuoInquiryUtil.isXKGalaxy()) {
                    // 取商品主数据关联的税率，取用户默认值
                    Set<Long> materialMasterIds = getMaterialMasterIds(billColl);
                    Long useOrgId = billColl.get(0).getLong("org");
                    Map<Long, DynamicObject> taxRateMap = QuoInquiryUtil.queryCommonMaterialWithOutEnableStatus(useOrgId,
                        materialMasterIds, null, "taxrate.id");
                    // Ids of 0 mean the material has no tax rate and are not loaded.
                    Object[] taxRateIds = taxRateMap.values()
                        .stream()
                        .map(common -> common.getLong("taxrate.id"))
                        .filter(id -> id != 0)
                        .toArray();
                    setTaxRateInXKGalaxy(taxRateIds, billColl, supplierDO, taxRateMap, supList);
                }
                else {
                    for (DynamicObject bill : billColl) {
                        setTaxRateBySupplier(supList, bill, supplierDO);
                    }
                }
            }
            ArrayList<String> billNoSet = new ArrayList<>(1);
            String currBillNo = null;
            ArrayList<Object> firstMaterialId = new ArrayList<>(1);
            if (!billColl.isEmpty()) {
                // 调取数据 默认取第一条数据
                DynamicObject detailObj = billColl.get(0);
                String currentBillNo = pageCache.get(CURRENCY_QUO_BILL_NO);
                // On reload the previously focused bill is kept if it still appears in the result;
                // otherwise the first row's bill is used, matching the choice allotDynamicTreeData
                // makes.
                if ("true".equals(pageCache.get("reload")) && StringUtils.isNotEmpty(currentBillNo)) {
                    for (DynamicObject dynamicObject : billColl) {
                        if (dynamicObject.getString("billno").equals(currentBillNo)) {
                            // 如果询价单发生了改变，重新找到对应的行定位
                            detailObj = dynamicObject;
                            break;
                        }
                    }
                }
                // 表单控件赋值
                allotDynamicHeadData(detailObj);
                currBillNo = detailObj.getString("billno");
                // 不可处置性物料不查询 01 最新成交价 02最新报价 直接不取
                boolean isdisposable = detailObj.getBoolean("isdisposable");
                // Disposable materials get no order or quote history, so the list stays empty for
                // them.
                if (!isdisposable) {
                    firstMaterialId.add(detailObj.getLong("material"));
                }
                // Collects distinct bill numbers in query order, which is billno ascending, for
                // the tree nodes.
                for (DynamicObject dynamicObject : billColl) {
                    String billNoTree = dynamicObject.getString("billno");
                    // 更新左边树分组
                    if (null != billNoTree && !billNoSet.contains(billNoTree)) {
                        billNoSet.add(billNoTree);
                    }
                }
            }
            // 更新树节点
            String isNodeClick = pageCache.get(IS_TREE_NODE_CLICK);
            // The tree is rebuilt only for query, reload, tab or import loads; a tree-click load
            // keeps it. allotDynamicTreeData also stores the focused bill in the cache.
            if (null == isNodeClick || isNodeClick.equals("0")) {
                allotDynamicTreeData(billNoSet);
                pageCache.remove("reload");
            }
            // 更新明细分录
            ArrayList<DynamicObject> currDynamics = new ArrayList<>();
            HashSet<Long> materialSetIds = new HashSet<Long>();
            // Rows repeat once per supplier entry, so the material entry id keeps one row per
            // material of the chosen bill.
            if (currBillNo != null) {
                for (DynamicObject dynamicObject : billColl) {
                    Long materId = dynamicObject.getLong("entryid");
                    if (currBillNo.equals(dynamicObject.getString("billno")) && !materialSetIds.contains(materId)) {
                        currDynamics.add(dynamicObject);
                        materialSetIds.add(materId);
                    }
                }
            }
            // Order matters: the detail grid must exist before allotPreviousTurnPrice writes into
            // it, and the history grids are cleared before refilling because the loaders only
            // append rows.
            allotDynamicEntryData(currDynamics);
            // 清空价格
            deletePriceEntry();
            // 更新最新报价
            allotDynamicQuoPriceData(firstMaterialId);
            // 更新最新成交价
            allotDynamicRecPriceData(firstMaterialId);
            // 更新参考价（上轮报价）
            allotPreviousTurnPrice(currDynamics);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Sets each row's tax rate id and rate from its material master's common record, reading the
     * rate from cached bd_taxrate data; then applies the supplier default, which wins when it is
     * non-zero.
     */
    private void setTaxRateInXKGalaxy(Object[] taxRateIds, DynamicObjectCollection billColl, DynamicObject supplierDO,
        Map<Long, DynamicObject> taxRateMap, List<Long> supList) {
        Map<Object, DynamicObject> bdTaxRateMap = BusinessDataServiceHelper.loadFromCache(taxRateIds, "bd_taxrate");
        for (DynamicObject bill : billColl) {
            long matmasterid = bill.getLong("matmasterid");
            DynamicObject taxRate = taxRateMap.get(matmasterid);
            if (taxRate != null) {
                long taxrateId = taxRate.getLong("taxrate.id");
                bill.set("taxrateid", taxrateId);
                DynamicObject taxRateInfo = bdTaxRateMap.get(taxrateId);
                if (taxRateInfo != null) {
                    bill.set("taxrate", taxRateInfo.getBigDecimal("taxrate"));
                }
            }
            setTaxRateBySupplier(supList, bill, supplierDO);
        }
    }

    /**
     * Collects the distinct material master ids of all rows for the tax-rate lookup.
     */
    private Set<Long> getMaterialMasterIds(DynamicObjectCollection billColl) {
        Set<Long> materialMasterIds = new HashSet<>(billColl.size());
        for (DynamicObject bill : billColl) {
            long matmasterid = bill.getLong("matmasterid");
            materialMasterIds.add(matmasterid);
        }
        return materialMasterIds;
    }

    /**
     * Overwrites the row's tax rate id and rate with the supplier's tax rate only when the
     * supplier record exists and its tax rate id is non-zero; otherwise the row keeps its current
     * values.
     */
    private void setTaxRateBySupplier(List<Long> supList, DynamicObject bill, DynamicObject supplierDO) {
        if (!supList.isEmpty()) {
            if (supplierDO != null) {
                // 默认取供应商税率
                long taxRateId = supplierDO.getLong("taxrate.id");
                if (taxRateId != 0) {
                    bill.set("taxrateid", supplierDO.get("taxrate.id"));
                    bill.set("taxrate", supplierDO.get("taxrate.taxrate"));
                }
            }
        }
    }

    /**
     * Fills the latestprice column with tax prices from this inquiry's earlier audited quotes by
     * the user's business partners, limited to entries with normal status. Nothing happens in the
     * first turn or when turns is blank. For each source entry id the first non-null tax price in
     * seq order is kept. Detail rows are matched by srcentryid, or by entryid when it is blank;
     * unmatched rows get null.
     */
    protected void allotPreviousTurnPrice(ArrayList<DynamicObject> currDynamics) {
        if (currDynamics.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        String turns = currDynamics.get(0).getString("turns");// 询价单最新轮次号
        // 第一轮不取上轮报价
        if ("".equals(turns) || "1".equals(turns)) {
            return;
        }
        String inquiryBillNo = currDynamics.get(0).getString("billno");// 询价单单号
        // 取该询价单已审核报价单的含税单价
        QFilter filter = new QFilter("inquiryno", "=", inquiryBillNo);
        filter.and("bizpartner", "in", BizPartnerUtil.getBizPartnerIds());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        filter.and("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal());
        StringBuilder selectFieldsSb = new StringBuilder();
        selectFieldsSb.append("billno,inquiryno,turns,billdate");
        selectFieldsSb.append(',').append("materialentry.srcentryid srcentryid");
        selectFieldsSb.append(',').append("materialentry.taxprice taxprice");
        String orderBys = "materialentry.seq asc,materialentry.srcentryid";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getPluginName(), "quo_quote", selectFieldsSb.toString(),
            new QFilter[] {filter}, orderBys);
        try {
            Map<String, Object> srcEntryId_taxPriceMap = new HashMap<>();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String srcEntryId = row.getString("srcentryid");
                Object taxPrice = row.get("taxprice");
                // A null price does not occupy the key, so a later row with a price for the same
                // source entry can still fill it.
                if (null == srcEntryId_taxPriceMap.get(srcEntryId)) {
                    srcEntryId_taxPriceMap.put(srcEntryId, taxPrice);
                }
            }
            int rowCount = model.getEntryRowCount(DETAIL_ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                String detailSrcEntryId = (String)model.getValue("srcentryid", i);
                String entryId = "";
                if (null != detailSrcEntryId && detailSrcEntryId.trim().length() > 0) {
                    entryId = detailSrcEntryId;
                }
                else {
                    Object entryIdObj = model.getValue("entryid", i);
                    if (null != entryIdObj) {
                        entryId = entryIdObj.toString();
                    }
                }
                model.setValue(LATEST_PRICE, srcEntryId_taxPriceMap.get(entryId), i);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 描述：更新树节点信息
     * 
     */
    protected void allotDynamicTreeData(ArrayList<String> billNoSet) {
        // Rebuilds the tree as the root plus one child per bill number. The focused node is the
        // cached bill when reloading and still present, otherwise the first child. Its id is
        // stored as the current bill, and an empty list removes that key. The root is expanded at
        // the end.
        TreeView treeView = this.getControl("treeviewap");
        initAllTreeNodes();
        IPageCache cache = this.getPageCache();
        String currentBillNo = cache.get(CURRENCY_QUO_BILL_NO);
        int currentIndex = -1;// 选中定位的最新行数
        List<TreeNode> treeNodes = new ArrayList<>(billNoSet.size());
        for (int i = 0; i < billNoSet.size(); i++) {
            String number = billNoSet.get(i);
            treeNodes.add(new TreeNode("0", number, number));
            if (number.equals(currentBillNo)) {
                currentIndex = i;
            }
        }
        treeView.addNodes(treeNodes);
        if (treeNodes.size() > 0) {
            TreeNode treeNode;
            if ("true".equals(cache.get("reload")) && currentIndex != -1) {
                treeNode = treeNodes.get(currentIndex);
            }
            else {
                treeNode = treeNodes.get(0);
            }
            // 默认选中第一行
            treeView.focusNode(treeNode);
            cache.put(CURRENCY_QUO_BILL_NO, treeNode.getId());
        }
        else {
            cache.remove(CURRENCY_QUO_BILL_NO);
        }
        treeView.expand("0");
    }

    /**
     * 描述：更新最新成交价
     */
    protected void allotDynamicRecPriceData(ArrayList<Object> materialIds) {
        // Appends up to 20 audited purchase orders of the user's suppliers for the given
        // materials, newest bill date first, into the recent-order grid under field names suffixed
        // "3". The date bound comes from DateUtil with monthnum minus 1, or 5 when monthnum is not
        // cached. Example: monthnum "3" passes 2. Existing rows are not removed here, so callers
        // clear the grid first.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        Date date = TimeServiceHelper.now();
        String monthNum = this.getPageCache().get("monthnum");
        QFilter orderFilter = new QFilter("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
        QFilter commonFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        commonFilter.and(new QFilter("materialentry.material", "in", materialIds));
        if (null != monthNum && !monthNum.trim().isEmpty()) {
            commonFilter
                .and(new QFilter("billdate", ">=",
                    DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
        }
        else {
            commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, 5)));
        }
        orderFilter.and(commonFilter);
        // 采购订单明细
        StringBuilder selectFields = new StringBuilder().append("id")
            .append(',')
            .append("billno")
            .append(',')
            .append("billdate")
            .append(',')
            .append("curr")
            .append(',')
            .append("supplier")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("material")
            .append(" material")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("materialdesc")
            .append(" materialdesc")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxrate")
            .append(" taxrate")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("price")
            .append(" price")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxprice")
            .append(" taxprice")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("qty")
            .append(" qty")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("unit")
            .append(" unit")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxamount")
            .append(" taxamount")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxrateid")
            .append(" taxrateid");
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        DataEntityPropertyCollection properties =
            model.getEntryEntity(RECENT_PRICE_ENTITY).getDynamicObjectType().getProperties();
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "pur_order", selectFields.toString(),
            new QFilter[] {orderFilter}, "billdate desc,billno", 20);
        try {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                for (String field : fieldNames) {
                    String proKey = new StringBuilder(field).append("3").toString();
                    if (properties.containsKey(proKey)) {
                        vs.set(proKey, row.get(field), rowCount);
                    }
                }
                rowCount++;
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        model.batchCreateNewEntryRow(RECENT_PRICE_ENTITY, vs);
    }

    /**
     * 描述：更新最新报价单
     * 
     */
    protected void allotDynamicQuoPriceData(ArrayList<Object> materialIds) {
        // Same pattern as the purchase-order loader but for audited quote bills, with suffix "4"
        // and turnscount selected as turns; it also takes at most 20 rows, newest first.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        Date date = TimeServiceHelper.now();
        String monthNum = this.getPageCache().get("monthnum");
        // 报价单明细
        QFilter qFilter = new QFilter("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
        qFilter.and(new QFilter("materialentry.material", "in", materialIds));
        if (null != monthNum && !monthNum.trim().isEmpty()) {
            qFilter
                .and(new QFilter("billdate", ">=",
                    DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
        }
        else {
            qFilter.and(new QFilter("billdate", ">=",
                DateUtil.getPreviousSomeMonthStingDate(date, 5)));
        }
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder selectFields = new StringBuilder().append("id")
            .append(',')
            .append("billno")
            .append(',')
            .append("billdate")
            .append(',')
            .append("curr")
            .append(',')
            .append("supplier")
            .append(',')
            .append("turnscount turns")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("material")
            .append(" material")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("materialdesc")
            .append(" materialdesc")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxrate")
            .append(" taxrate")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("price")
            .append(" price")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxprice")
            .append(" taxprice")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("qty")
            .append(" qty")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("result")
            .append(" result")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("unit")
            .append(" unit")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxamount")
            .append(" taxamount")
            .append(',')
            .append("materialentry")
            .append('.')
            .append("taxrateid")
            .append(" taxrateid");
        TableValueSetter vs = new TableValueSetter();
        DataEntityPropertyCollection properties =
            model.getEntryEntity(QUOTE_PRICE_PRICE_ENTITY).getDynamicObjectType().getProperties();
        int rowCount = 0;
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "quo_quote", selectFields.toString(),
            new QFilter[] {qFilter}, "billdate desc,billno", 20);
        try {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                for (String field : fieldNames) {
                    String proKey = new StringBuilder(field).append("4").toString();
                    if (properties.containsKey(proKey)) {
                        vs.set(proKey, row.get(field), rowCount);
                    }
                }
                rowCount++;
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        model.batchCreateNewEntryRow(QUOTE_PRICE_PRICE_ENTITY, vs);
    }

    /**
     * Base filter: audited, openladder not "1", enrolment business status, and organizations with
     * quo_inquiry view permission when that list is not null. Cached dialog values add
     * organization, material, bill-number like and title contains conditions, and enddate becomes
     * an upper bound on deadlines. The supplier conditions depend on whether any supplier of the
     * user has map value 1. A non-null argument adds an exact bill-number match.
     */
    protected QFilter[] assembleQueryFilter(String inquiryBillNo) {
        QFilter[] qFilters = new QFilter[1];
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        filter.and("openladder", "!=", "1");// 不允许公开阶梯比价的单据
        filter.and("bizstatus", "=", BizStatusEnum.ENROLMENT.getVal());
        List<Long> quoInquiryPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("quo_inquiry");
        if (Objects.nonNull(quoInquiryPermissionOrgs)) {
            //获取有询价单据权限的组织
            filter.and("org", "in", quoInquiryPermissionOrgs);
        }
        IPageCache cache = this.getPageCache();
        String purOrg = cache.get("org");
        if (null != purOrg && !purOrg.isEmpty()) {
            filter.and("org", "=", Long.valueOf(purOrg));
        }
        String endDate = cache.get("enddate");// 查询报价时间
        Date endTime = null;
        if (null != endDate && !endDate.isEmpty()) {
            endTime = DateUtil.string2date(endDate, null);
        }
        String material = cache.get("material");
        if (null != material && !material.isEmpty()) {
            filter.and("materialentry.material", "=", Long.valueOf(material));
        }
        String billNo = cache.get("billno");
        if (null != billNo && !billNo.trim().isEmpty()) {
            // The cached bill number is used without added wildcards, unlike the title below,
            // which is wrapped in percent signs.
            filter.and("billno", "like", billNo);
        }
        String inquiryTitle = cache.get("inquirytitle");
        if (null != inquiryTitle && !inquiryTitle.trim().isEmpty()) {
            filter.and("quotetitle", "like", '%' + inquiryTitle + '%');
        }
        Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        List<Long> enableSupplier = new ArrayList<>(supplierMap.size());
        for (Map.Entry<Long, Integer> entry : supplierMap.entrySet()) {
            if (entry.getValue() == 1) {
                enableSupplier.add(entry.getKey());
            }
        }
        Date sysDate = TimeServiceHelper.now();// 系统时间 - 当前时间
        if (enableSupplier.isEmpty()) {
            // When no supplier has value 1, only inquiries listing one of the user's suppliers
            // with entry status other than "F" match, without any deadline condition.
            filter.and(new QFilter("entryentity.supplier", "in", new ArrayList<>(supplierMap.keySet()))
                .and("entryentity.supentrystatus", "!=", "F"));
            // 若全是拉黑供应商 显示拉黑前已报价的询价单
        }
        else {
            // Otherwise supscope "1" inquiries must pass the turn-based supplier filters, and
            // supscope "2" inquiries must list a user supplier with status not "F", canshow true
            // and an open entry deadline. Both branches use all of the user's suppliers, not only
            // those with value 1.
            filter.and(new QFilter("supscope", "=", "1")
                .and(getSupplierFilter(sysDate, endTime, supplierMap, true)
                    .or(getSupplierFilter(sysDate, endTime, supplierMap, false)))
                .or(new QFilter("supscope", "=", "2")
                    .and("entryentity.supplier", "in", supplierMap.keySet())
                    .and("entryentity.supentrystatus", "!=", "F")
                    .and("entryentity.canshow", "=", Boolean.TRUE)
                    .and(getAbleQuoteEntryFilter(supplierMap, sysDate, endTime))));
        }
        if (inquiryBillNo != null) {
            filter.and("billno", "=", inquiryBillNo);
        }
        qFilters[0] = filter;
        return qFilters;
    }

    /**
     * First turn: the user's supplier entry deadline is still open, or the inquiry end date is
     * open and the user is absent from the supplier entry or has no entry status. Later turns
     * accept only the supplier-entry deadline condition.
     */
    private QFilter getSupplierFilter(Date sysDate, Date endDate, Map<Long, Integer> supplierMap, boolean firstTurn) {
        QFilter qFilter = null;
        if (firstTurn) {
            qFilter = new QFilter("turns", "=", "1");
            qFilter.and(
                getAbleQuoteEntryFilter(supplierMap, sysDate, endDate).or(
                    getAbleQuoteWithoutEntryFilter(supplierMap, sysDate, endDate)));
        }
        else {
            qFilter = new QFilter("turns", "!=", "1");
            qFilter.and(
                getAbleQuoteEntryFilter(supplierMap, sysDate, endDate));
        }
        return qFilter;
    }

    /**
     * The user's supplier is on the supplier entry with a deadline after now and, when an end date
     * is given, no later than it. Example: deadline tomorrow with end date next week matches; a
     * deadline yesterday does not.
     */
    private QFilter getAbleQuoteEntryFilter(Map<Long, Integer> supplierMap, Date sysDate, Date endDate) {
        QFilter qFilter = new QFilter("entryentity.supplier", "in", new ArrayList<>(supplierMap.keySet()));
        qFilter.and("entryentity.deadline", ">", sysDate);
        if (endDate != null) {
            qFilter.and("entryentity.deadline", "<=", endDate);
        }
        return qFilter;
    }

    /**
     * The inquiry end date is after now (and no later than the given end date), and either the
     * supplier entry does not hold the user's suppliers or its status is null.
     */
    private QFilter getAbleQuoteWithoutEntryFilter(Map<Long, Integer> supplierMap, Date sysDate, Date endDate) {
        QFilter qFilter = new QFilter("enddate", ">", sysDate);
        if (endDate != null) {
            qFilter.and("enddate", "<=", endDate);
        }
        qFilter.and(
            new QFilter("entryentity.supplier", "not in", new ArrayList<>(supplierMap.keySet()))
                .or(QFilter.isNull("entryentity.supentrystatus")));
        return qFilter;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int rowIndex = evt.getRow();
        EntryGrid inquiryGrid = (EntryGrid)evt.getSource();
        if (!DETAIL_ENTRY_ENTITY.equals(inquiryGrid.getEntryKey())) {
            return;
        }

        DynamicObject row = this.getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, rowIndex);
        DynamicObject material = row != null ? row.getDynamicObject("material") : null;
        if (null != material) {
            ArrayList<Object> materialIds = new ArrayList<>(1);
            boolean isdisposable = material.getBoolean("isdisposable");
            // 清空成交价及报价
            this.deletePriceEntry();
            if (!isdisposable) {
                materialIds.add(material.getPkValue());
                this.allotDynamicRecPriceData(materialIds);
                this.allotDynamicQuoPriceData(materialIds);
            }
        }
    }

    /**
     * Removes all rows of both history grids; the loaders append, so this must run before each
     * refill.
     */
    private void deletePriceEntry() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData(RECENT_PRICE_ENTITY);
        model.deleteEntryData(QUOTE_PRICE_PRICE_ENTITY);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Export passes the head tax type so QuoExport knows which price column applies.
        super.itemClick(evt);
        if ("barexport".equals(evt.getItemKey())) {
            new QuoExport(getModel(), getView(), DETAIL_ENTRY_ENTITY, (String)getModel().getValue("taxtype1")).export();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        QuoToolBatchDataSheetHandler handler = new QuoToolBatchDataSheetHandler(String.valueOf(evt.getUrls()[0]));
        getPageCache().put("importData", new QuoExport(getModel(), getView(), DETAIL_ENTRY_ENTITY, null).parseImportData(handler).toString());
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        try {
            this.getView().showLoading(
                new LocaleString(ResManager.loadKDString("正在引入中。", "QuoToolBatchPlugin_11", "scm-quo-formplugin", new Object[0])));
            IPageCache pageCache = this.getPageCache();
            String importDataStr = pageCache.get("importData");
            if (StringUtils.isEmpty(importDataStr)) {
                log.error("引入数据为空");
                return;
            }
            JSONArray importDataJa = JSONArray.fromObject(importDataStr);
            if (importDataJa.size() > 0) {
                String inquiryNo = JSONObject.fromObject(importDataJa.get(0)).getString("inquiryNo");
                pageCache.put(IS_TREE_NODE_CLICK, "0");
                pageCache.put("billno", inquiryNo);
                pageCache.remove("newToolPage");
                focusAllStatusTab();
            }
        }
        finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Merges imported prices, notes and tax rates into the detail setter before the rows are
     * created. Import rows are indexed by entryid, with later duplicates winning, and applied only
     * when the first row's inquiry number equals the loaded billno1. Invalid values are reported
     * and removed from the JSON. Import rows matching no detail row are reported by their Excel
     * seq.
     */
    public void processImportData(TableValueSetter vs) {
        // entryid ，quoprice， note
        String importDataStr = this.getPageCache().get("importData");
        Map<String, JSONObject> entryIdJoMap = new HashMap<>();
        if (!StringUtils.isEmpty(importDataStr)) {
            JSONArray importDataJa = JSONArray.fromObject(importDataStr);
            if (importDataJa == null || importDataJa.isEmpty()) {
                return;
            }
            String currInquiryNo = (String)this.getModel().getValue("billno1");
            String importInquiryNo = "";
            for (int i = 0; i < importDataJa.size(); i++) {
                JSONObject jo = importDataJa.getJSONObject(i);
                if (StringUtils.isEmpty(importInquiryNo)) {
                    importInquiryNo = jo.getString("inquiryNo");
                }
                entryIdJoMap.put(jo.getString("entryid"), jo);
            }
            // A different inquiry leaves both the grid and the cached import untouched.
            if (!importInquiryNo.equals(currInquiryNo)) {
                return;
            }
            String taxType = (String)this.getModel().getValue("taxtype1");
            DynamicObject curr = (DynamicObject)this.getModel().getValue("curr1");
            if (curr == null) {
                throw new KDBizException(ResManager.loadKDString("结算币不存在，无法报价。", "QuoToolBatchPlugin_12", "scm-quo-formplugin", new Object[0]));
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < vs.getCount(); i++) {
                String entryid = String.valueOf(vs.get("entryid", i));
                JSONObject importDataJo = entryIdJoMap.get(entryid);
                if (importDataJo != null) {
                    if (importDataJo.containsKey("quoprice")) {
                        String quoprice = importDataJo.getString("quoprice");
                        if (validateQuoPrice(quoprice, curr, i, sb)) {
                            Object taxrate = vs.get("taxrate", i);// 税率
                            // A row without a tax rate is calculated with rate zero, so price and
                            // taxprice come out equal.
                            BigDecimal rate = BigDecimal.ZERO;
                            if (taxrate != null) {
                                rate = new BigDecimal(taxrate.toString());
                            }
                            // The imported value is the tax-inclusive price for the first two tax
                            // types, and the price is derived from it by the matching
                            // CalculateUtils method at the currency's price precision. For the
                            // third type the value is the price and taxprice is derived. Any other
                            // tax type leaves both untouched.
                            if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {// 计算不含税单价，不含税金额，含税单价，含税总金额
                                BigDecimal price =
                                    CalculateUtils.calPrice(new BigDecimal(quoprice), rate, curr.getInt("priceprecision"));
                                vs.set("price", price, i);
                                vs.set("taxprice", quoprice, i);
                            }
                            else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {// 计算含税单价，含税总金额，不含税单价，不含税金额
                                BigDecimal price = CalculateUtils.calPriceIsPriceInTax(new BigDecimal(quoprice), rate,
                                    curr.getInt("priceprecision"));
                                vs.set("price", price, i);
                                vs.set("taxprice", quoprice, i);
                            }
                            else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {// 计算含税单价，含税总金额，不含税单价，不含税金额
                                BigDecimal taxPrice = CalculateUtils.calTaxPrice(new BigDecimal(quoprice), rate,
                                    curr.getInt("priceprecision"));
                                vs.set("price", quoprice, i);
                                vs.set("taxprice", taxPrice, i);
                            }
                        }
                        else {
                            importDataJa.remove(importDataJo);
                        }
                    }
                    if (importDataJo.containsKey("note")) {
                        String note = importDataJo.getString("note");
                        if (validateNote(note, i, sb)) {
                            vs.set("note", note, i);
                        }
                        else {
                            importDataJa.remove(importDataJo);
                        }
                    }
                    if (importDataJo.containsKey("taxrateid")) {
                        Long taxrateid = importDataJo.getLong("taxrateid");
                        if (validateTaxrateId(taxrateid, i, sb)) {
                            vs.set("taxrateid", taxrateid, i);
                        }
                        else {
                            importDataJa.remove(importDataJo);
                        }
                    }
                    // Matched entries leave the map, so what remains afterwards are imports with
                    // no detail row.
                    entryIdJoMap.remove(entryid);
                }
            }
            // Unmatched rows are removed from the JSON and listed in one message by their seq
            // values.
            importDataJa.removeAll(entryIdJoMap.values());
            if (entryIdJoMap.size() > 0) {
                Set<String> rowSet = new HashSet<>();
                entryIdJoMap.forEach((key, jo) -> {
                    rowSet.add(jo.getString("seq"));
                });
                sb.append(String.format(ResManager.loadKDString("Excel中第%s行没匹配到数据。", "QuoToolBatchPlugin_20", "scm-quo-formplugin", new Object[0])
                    + "\r\n", rowSet));
            }
            // The cache is rewritten only when errors occurred; an error-free import stays cached
            // and is applied again on later loads of the same inquiry.
            if (sb.length() > 0) {
                this.getView().showMessage(
                    ResManager.loadKDString("数据引入有误。", "QuoToolBatchPlugin_13", "scm-quo-formplugin", new Object[0]), sb.toString(),
                    MessageTypes.Default);
                this.getPageCache().put("importData", importDataJa.toString());
            }
        }

    }

    /**
     * Notes longer than 255 characters are rejected with a 1-based row message; null passes.
     */
    protected boolean validateNote(String note, int i, StringBuilder sb) {
        if (note != null && note.length() > 255) {
            sb.append(String.format(ResManager
                .loadKDString("第%d行备注长度超过最大长度255。", "QuoToolBatchPlugin_14", "scm-quo-formplugin", new Object[0]) + "\r\n",
                (i + 1)));
            return false;
        }
        return true;
    }

    /**
     * An id of 0 means the tax rate named in the sheet was not found in the system.
     */
    protected boolean validateTaxrateId(Long taxrateid, int i, StringBuilder sb) {
        if (taxrateid == 0) {
            sb.append(String.format(ResManager
                .loadKDString("第%d行的税率值在系统中不存在。", "QuoToolBatchPlugin_28", "scm-quo-formplugin", new Object[0])
                + "\r\n", (i + 1)));
            return false;
        }
        return true;
    }

    /**
     * 校验报价不为空，不允许存在特殊字符、空格、英文及汉字
     */
    protected boolean validateQuoPrice(String quoprice, DynamicObject curr, int i, StringBuilder sb) {
        // Empty values and values that fail ValidateMatchUtil.isDouble are rejected. A value with
        // more decimals than the currency's price precision adds a message but still returns true,
        // so the value is applied. Example: "12.345" with precision 2 reports and is applied.
        if (StringUtils.isEmpty(quoprice)) {
            // 报价为空的情况考虑二开的情况往sb填数据
            sb.append(String.format(ResManager
                .loadKDString("第【%1$s】行%2$s为空。%3$s", "QuoToolBatchPlugin_17", "scm-quo-formplugin", new Object[0]),
                (i + 1), getQuoPriceName(), "\r\n"));
            return false;
        }
        if (ValidateMatchUtil.isDouble(quoprice)) {
            if (quoprice.split("\\.").length == 2) {
                int currPrecision = curr.getInt("priceprecision");
                if (quoprice.split("\\.")[1].length() > currPrecision) {
                    sb.append(String.format(ResManager
                        .loadKDString("第%1$s行%2$s【%3$s】超过结算币别的精度【%4$s】。%5$s", "QuoToolBatchPlugin_15", "scm-quo-formplugin", new Object[0]),
                        (i + 1), getQuoPriceName(), quoprice, currPrecision, "\r\n"));
                }
            }
            return true;
        }
        else {
            sb.append(String.format(ResManager
                .loadKDString("第【%1$s】行%2$s【%3$s】包含特殊字符、空格、英文或汉字。%4$s", "QuoToolBatchPlugin_16", "scm-quo-formplugin", new Object[0]),
                (i + 1), getQuoPriceName(), quoprice, "\r\n"));
            return false;
        }
    }

    /**
     * Label for the imported price column in messages: tax type "2" uses the plain quote label,
     * anything else the tax-inclusive label.
     */
    protected String getQuoPriceName() {
        Object taxtype = this.getModel().getValue("taxtype1");
        if (taxtype != null && "2".equals(taxtype.toString())) {
            return ResManager.loadKDString("报价", "QuoToolBatchPlugin_18", "scm-quo-formplugin", new Object[0]);
        }
        else {
            return ResManager.loadKDString("含税报价", "QuoToolBatchPlugin_19", "scm-quo-formplugin", new Object[0]);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Every tab switch rebuilds the tree and reloads under the new status filter, except on a
        // page that was never loaded.
        IPageCache pageCache = this.getPageCache();
        if (!"true".equals(pageCache.get("newToolPage"))) {
            pageCache.put(IS_TREE_NODE_CLICK, "0");
            allotDynamicData(null);
        }
    }

    private void focusAllStatusTab() {
        // Loads directly only when the all tab is already current; otherwise it just activates
        // that tab.
        Tab tab = this.getView().getControl(STATUS_TAB);
        if (tab != null) {
            if (STATUS_ALL.equals(tab.getCurrentTab())) {
                allotDynamicData(null);
            }
            else {
                tab.activeTab(STATUS_ALL);
            }
        }
    }

    private static Set<String> initStandardProp() {
        // Fields getPriceMaps maps explicitly or leaves out; every other detail property is copied
        // into the price map by name.
        Set<String> set = new HashSet<>(64);
        set.add("billno");
        set.add("material");
        set.add("materialnametext");
        set.add("materialcode");
        set.add("materielmodel");
        set.add("materialdesc");
        set.add("unit");
        set.add("qty");
        set.add("quotecurr");
        set.add("quoteqty");
        set.add("taxrateid");
        set.add("taxrate");
        set.add("price");
        set.add("exrate");
        set.add("taxprice");
        set.add("minorderqty");
        set.add("purleadday");
        set.add("note");
        set.add("entryrcvorg");
        set.add("latestprice");
        set.add("newprice");
        set.add("minprice");
        set.add("maxprice");
        set.add("refprice");
        set.add("taxtype");
        set.add("materialname");
        set.add("goods");
        set.add("goodsname");
        set.add("goodsmodel");
        set.add("goodsdesc");
        set.add("id");
        set.add("entryid");
        set.add("prbillno");
        set.add("srcentryid");
        return set;
    }
}
