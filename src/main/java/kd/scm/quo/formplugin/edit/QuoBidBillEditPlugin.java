/*
 * Supplier-side edit plugin for a bid bill. After data binding, it reduces supquoentry and
 * quoentry to rows of suppliers belonging to the current business partner. Once the bill is
 * confirmed, it hides other suppliers' winning name and amount unless open3 or open4 allow them.
 * It also shows the bidresult button only when the bill is in status e or f and one of the
 * partner's suppliers has win status B. After a successful bidhall, enroll or bidresult operation,
 * it opens the bid hall, the enrollment dialog or the bid result. Closing the hall or the
 * enrollment dialog reloads the bill and applies the supplier filter again.
 */
package kd.scm.quo.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.quo.common.QuoBidBillUtil;

/**
 * 竞价发布单编辑插件。
 */
public class QuoBidBillEditPlugin extends QuoCoreEditPlugin {
	
	private static final String SUPQUOENTRY = "supquoentry";
	private static final String QUOENTRY = "quoentry";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * A null status becomes "", which matches none of the comparisons in setBtnVisible.
	 */
	@Override
	protected String getStatusTabVal() {
		DynamicObject bidBill = this.getModel().getDataEntity();
		String bidStatus = bidBill.getString("bidstatus");
		return bidStatus == null ? "" : bidStatus.toLowerCase();
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only a successful result triggers a follow-up action; unlisted operation keys do nothing
		// here.
		if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			switch (operateKey) {
				case "bidhall":
					joinBidHall();
					break;
				case "enroll":
					enrollConfirm();
					break;
				case "bidresult":
					openBidResult();
					break;
				default:
					break;
			}
		}
	}
	
	// 查看定标结果
	private void openBidResult() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		RequestContext rc = RequestContext.get();
		// With no business partner in the request context, the id stays 0; the cached parameter
		// enbleforceBizpartner then turns that case into an error, otherwise the query runs with
		// partner id 0.
		long bizPartnerId = 0;
		if(null != rc.getBizPartnerId()){
			bizPartnerId = rc.getBizPartnerId();
		}
		if(bizPartnerId == 0 && ParamConfigUtil.getCacheBooleanParamConfig("enbleforceBizpartner")){
			throw new KDBizException(ResManager.loadKDString("尊敬的用户，请您切换当前商务伙伴信息或联系管理员。","BizPartnerUtil_0", "scm-common", new Object[0]));
		}
		QFilter qFilter = new QFilter("bidbillno", QCP.equals, dataEntity.getString("billno"));
		qFilter.and(new QFilter("quosumentry.supplier.bizpartner.id", QCP.equals, bizPartnerId));
		DynamicObjectCollection quoBidResults = QueryServiceHelper.query("quo_bidresult", "id", qFilter.toArray());
		if (quoBidResults.size() > 0) {
			// Only the first matching bid result is shown, read-only and modal, with rights
			// granted on the show parameter.
			BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("quo_bidresult", ShowType.Modal, OperationStatus.VIEW, quoBidResults.get(0).getLong("id"), new HashMap<String, Object>(), null);
			billShowParameter.setHasRight(true);
			this.getView().showForm(billShowParameter);
		} else {
			//定标结果不存在
			String msg = ResManager.loadKDString("竞价定标单不存在。", "QuoBidBillEditPlugin_3", "scm-quo-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
		}
	}

	/**
	 * 重新加载页面数据，并刷新竞价状态字段。
	 */
	private void refreshModelAndView() {
		BillModel model = (BillModel) this.getModel();
		IFormView view = this.getView();
		// Reloads the bill from storage by primary key, so the status reflects what the operation
		// just changed.
		model.load(model.getPKValue());
		view.updateView("bidstatus");
	}

	private void joinBidHall() {
		refreshModelAndView();
		IFormView view = this.getView();
		DynamicObject bidBillObj = this.getModel().getDataEntity(true);
		Map<String, Object> checkMap = QuoBidBillUtil.verifyJoinBidHall(bidBillObj);
		// verifyJoinBidHall reports its outcome as the strings "true" or "false" under "succed";
		// any other value opens nothing.
		if ("false".equals(checkMap.get("succed"))) {
			view.showMessage(checkMap.get("message").toString());
			return;
		}
		if ("true".equals(checkMap.get("succed"))) { // 判断是否符合条件，跳转大厅。
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());
			// quotemode "1" opens quo_bidhall and every other value opens quo_bidhallbyentry. Both
			// register bidHallClose so that closing the hall triggers closedCallBack.
			if ("1".equals(bidBillObj.getString("quotemode"))) {
				view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhall", paramMap, new CloseCallBack(this.getPluginName(), "bidHallClose"), ShowType.MainNewTabPage));
			} else {
				view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidhallbyentry", paramMap, new CloseCallBack(this.getPluginName(), "bidHallClose"), ShowType.MainNewTabPage));	
			}
		}
	}

	private void enrollConfirm() {
		refreshModelAndView(); // 重新刷新一下页面数据
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		Object enrollDate = model.getValue("enrolldate");
		Date date = TimeServiceHelper.now();
		QFilter[] qFilters = new QFilter[] {new QFilter("id", QCP.equals, model.getValue("id"))};
		// The status is queried directly from storage, and status G stops enrollment and refreshes
		// the form.
		DynamicObject curStatus = QueryServiceHelper.queryOne("quo_bidbill", "bidstatus", qFilters);
		if ("G".equals(curStatus.getString("bidstatus"))){
			// 项目已终止，不允许报名。
			view.showErrorNotification(ResManager.loadKDString("项目已终止，不允许报名。", "QuoBidBillEditPlugin_2",  "scm-quo-formplugin", new Object[0]));
			view.invokeOperation("refresh");
			return;
		}
		// A non-Date enrollment deadline, such as null, skips the deadline check.
		if (enrollDate instanceof Date && ((Date) enrollDate).before(date)) {
			// 报名时间已过。
			view.showErrorNotification(ResManager.loadKDString("报名时间已过。", "QuoBidBillEditPlugin_0",  "scm-quo-formplugin", new Object[0]));
			return;
		}
		// This uses QuoBidBillUtil.checkUserIsEnroll on the data entity, not this class's private
		// checkUserIsEnroll.
		if (QuoBidBillUtil.checkUserIsEnroll(this.getModel().getDataEntity())) {
			// 当前登录用户已报名，无需再次报名。
			view.showMessage(ResManager.loadKDString("您已报名，无需再次报名。", "QuoBidBillEditPlugin_1",  "scm-quo-formplugin", new Object[0]));
			return;
		}

		// 添加自定义参数
		DynamicObject bidBill = this.getModel().getDataEntity();
		Map<String, Object> enrollParamMap = new HashMap<>(4);
		enrollParamMap.put("bidBillId", bidBill.getPkValue());
		enrollParamMap.put("bidName", bidBill.getString("name"));
		view.showForm(BillFormUtil.assembleShowDynamicFormParam("quo_bidenroll", enrollParamMap, new CloseCallBack(this.getPluginName(), "bidEnrollClose"), ShowType.Modal));
	}

	/**
	 * The action id is not checked, so both bidHallClose and bidEnrollClose reload the bill. The
	 * entries are then filtered again, because the reload brings back every supplier row.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		IFormView view = this.getView();
		BillModel model = (BillModel)this.getModel();
		model.load(model.getPKValue());
		view.updateView(QUOENTRY);
		view.updateView(SUPQUOENTRY);
		setSupplierInfo(SUPQUOENTRY, "entrysupplier");
		setSupplierInfo(QUOENTRY, "quotesupplier");
	}

	/**
	 * Returns true when getCurrUserQuoSupEntry finds a row for the partner's suppliers.
	 */
	private boolean checkUserIsEnroll() {
		DynamicObject currUserQuoSupEntry = getCurrUserQuoSupEntry();
		if (currUserQuoSupEntry == null) { // 当前用户未报名
			return false;
		}
		return true;
	}

	/**
	 * Returns the first supquoentry row of one of the partner's suppliers. With skipregistration
	 * set, any such row counts; otherwise the row also needs a non-null supenroll. Rows without a
	 * supplier are skipped, and null means no match.
	 */
	private DynamicObject getCurrUserQuoSupEntry() {
		IDataModel model = this.getModel();
		DynamicObjectCollection cols = model.getEntryEntity(SUPQUOENTRY);
		boolean skipregistration = Boolean.TRUE.equals(model.getValue("skipregistration"));
		//获取当前商务伙伴下的供应商信息
		List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
		for (DynamicObject col : cols) {
			DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
			if (entrysupplier == null) {
				continue;
			}
			// The primary key is parsed through its string form so that it can be compared with
			// the Long ids in the list.
			boolean isSupplier = suppliers != null && suppliers.contains(Long.parseLong(entrysupplier.getPkValue().toString()));
			if (skipregistration && isSupplier){
				// 如果免报名参与投标
				return col;
			}
			DynamicObject supEnroll = col.getDynamicObject("supenroll");
			if (!skipregistration && supEnroll != null && isSupplier) {
				return col;
			}
		}
		return null;
	}

	@Override
	public void afterBindData(EventObject e) {
		// The entries are filtered before the winner fields and the button visibility are set, so
		// those two steps see only the partner's rows.
		super.afterBindData(e);
		setSupplierInfo(SUPQUOENTRY, "entrysupplier");
		setSupplierInfo(QUOENTRY, "quotesupplier");
		setWinSupplierInfo();
		setBtnVisible();
	}

	/**
	 *根据条件设置查看定标结果按钮的可见性。
	 *发布单状态为E或F，且当前商务伙伴下存在供应商在其供应商明细中的中标状态为B
	 */
	private void setBtnVisible(){
		// The button shows only if a partner supplier row has supentrywinstatus B and the
		// lowercased status is e or f; in every other case it is hidden.
		List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		String statusTabVal = getStatusTabVal();
		DynamicObjectCollection supquoentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(SUPQUOENTRY);
		boolean hasWinSupplier = false;
		for (DynamicObject row : supquoentry) {
			if (null != supIdList && supIdList.contains(row.getLong("entrysupplier.id")) && "B".equals(row.getString("supentrywinstatus"))) {
				hasWinSupplier = true;
				break;
			}
		}
		if(hasWinSupplier && ("e".equals(statusTabVal) || "f".equals(statusTabVal))){
			this.getView().setVisible(true, "bidresult");
		}else{
			this.getView().setVisible(false, "bidresult");
		}
	}

	/**
	 *根据定标确认是否开放供应商报项显示具体的中标供应商名称和中标价格。
	 */
	private void setWinSupplierInfo() {
		// Does nothing unless the bill is confirmed. Then, for each entryentity row whose
		// winsupplier is not one of the partner's suppliers, it clears winsupplier unless open3 is
		// set and clears winamount unless open4 is set.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		String bidstatus = dataEntity.getString("bidstatus");
		if (!BidStatusEnum.CONFIRMED.getVal().equals(bidstatus)) {
			//未定标确认时直接返回
			return;
		}
		boolean open3 = dataEntity.getBoolean("open3");
		boolean open4 = dataEntity.getBoolean("open4");
		DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		//获取当前商务伙伴下的供应商信息
		List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		for(int i = 0;i<entryentity.size();i++) {
			DynamicObject info = entryentity.get(i);
			long supplierId = info.getLong("winsupplier_id");
			// A null supplier list treats every row as belonging to another supplier, so both
			// fields can be cleared.
			if (null == supIdList || !supIdList.contains(supplierId)) {
				if(!open3) {
					this.getModel().setValue("winsupplier", null, i);
				}
				if(!open4) {
					this.getModel().setValue("winamount", null, i);
				}
			}
		}
	}

	/**
	 * 设置明细表的供应商管理方式。
	 */
	private void setSupplierInfo(String supEntryKey, String supProName) {
		// Rebuilds the entry named supEntryKey, keeping only rows whose supProName supplier
		// belongs to the current business partner, and renumbers seq from 1. For example, if rows
		// 1 and 3 of three rows match, two rows with seq 1 and 2 remain. An empty entry is left
		// untouched; if no row matches, the entry ends up empty.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject bidBill = model.getDataEntity(true);
		DynamicObjectCollection cols = bidBill.getDynamicObjectCollection(supEntryKey);
		if (cols.isEmpty()) {
			return;
		}
		DataEntityPropertyCollection entryProp = cols.getDynamicObjectType().getProperties();
		// 先找出偏平单据字段需要转换的基础资料字段集
		Set<String> allBaseFields = new HashSet<>(16);
		// Complex (base data) properties are written through their _id value, because the setter
		// needs the key rather than the loaded object.
		allBaseFields.addAll(entryProp.getComplexProperties(false)
				.stream()
				.map(x -> x.getName())
				.collect(Collectors.toList()));
		// The field names come from the first row alone and are reused for every kept row; the
		// containsKey check drops keys that are not properties of the entry.
		Map<String, Object> colMap = DynamicObjectUtil.plainObject2Map(cols.get(0));
		TableValueSetter ts = new TableValueSetter(new String[] {});
		// 当前商务伙伴下的供应商信息集
		List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		int i = 0;
		for (DynamicObject col : cols) {
			DynamicObject supplier = col.getDynamicObject(supProName);
			// contains compares the raw primary key object with the Long ids, so a match needs a
			// Long key.
			if ((supplier != null) && (supIdList != null && supIdList.contains(supplier.getPkValue()))) {
				for (Map.Entry<String, Object> entry : colMap.entrySet()) {
					if (entryProp.containsKey(entry.getKey())) {
						if (allBaseFields.contains(entry.getKey())) {
							// 如果是基础资料字段
							ts.set(entry.getKey(), col.get(entry.getKey() + "_id"), i);
						} else {
							ts.set(entry.getKey(), col.get(entry.getKey()), i);
						}
					}
				}
				// 添加序号字段
				ts.set("seq", i + 1, i);
				ts.set(supProName, supplier.getPkValue(), i);
				i++;
			}
		}
		// 删除原单据体所有明细
		model.deleteEntryData(supEntryKey);
		model.batchCreateNewEntryRow(supEntryKey, ts);
		// 重置数据变更状态
		model.setDataChanged(false);
	}
}
