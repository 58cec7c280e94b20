/*
 * Restricts a notice's supplier and reply entries to the suppliers linked to the current user and
 * controls the reply action. When the supplier scope is "2" and the app is not "tnd",
 * afterBindData marks the user's supplier rows with reply status "3" and saves the notice. It then
 * trims both entries to those suppliers and hides the reply button once every listed supplier has
 * replied. The reply operation checks the stored bill status before opening the "quo_notice_reply"
 * modal. Closing that modal reloads the bill, and the filtering runs again.
 */
package kd.scm.quo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 采购公告平台答复标签页表单插件
 * 
 */
public class QuoNoticeReplyPlugin extends AbstractFormPlugin {
   
	private static Log logger = LogFactory.getLog(QuoNoticeReplyPlugin.class);
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		String supscope = (String) model.getValue("supscope");
		// Reply controls appear only for supplier scope "2" and are always hidden when the page is
		// opened from the "tnd" app.
		if(!"2".equals(supscope) || "tnd".equals(getView().getFormShowParameter().getAppId())) {
			getView().setVisible(Boolean.FALSE, "replybutton");
			getView().setVisible(Boolean.FALSE, "reply_info");
		} else {
			// Runs before the entries are trimmed, so its save sees the full supplier entry rather
			// than only the current user's rows.
			this.updateReplyStatus();
			this.setSupplierInfo();
			this.setReplyInfo();
			this.judgeReply();
		}
		
		
		
	}
	
	/**
	 * Compares distinct reply suppliers with the remaining supplier rows. For example, two
	 * supplier rows with two replies from the same supplier give a set size of 1, which is less
	 * than 2, so the button stays visible. An empty reply entry also keeps it visible.
	 */
	private void judgeReply() {
		
		DynamicObjectCollection replyEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("replyentity");
		DynamicObjectCollection supplierEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		boolean replyFlag = true;
		if (replyEntrys.size()!=0) {
			Set<Long> supplierIdSet = new HashSet<>();
			for (DynamicObject supEntry : replyEntrys) {
				DynamicObject supplier = supEntry.getDynamicObject("supplier1");
				Long supplierId = (Long)supplier.getPkValue();
				supplierIdSet.add(supplierId);
			}
			if(supplierIdSet.size()<supplierEntrys.size()) {
				replyFlag = false;
			}
		}
		else {
			replyFlag = false;
		}
		if(replyFlag) {
			getView().setVisible(Boolean.FALSE, "replybutton");
		}
		
	}
	
	private void updateReplyStatus() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
    	List<Long> supIdList = getSupplierIds();
    	// Execution continues after hiding the controls, so the entity is still saved without any
    	// row changes.
    	if(supIdList.isEmpty()) {
			getView().setVisible(Boolean.FALSE, "replybutton");
			getView().setVisible(Boolean.FALSE, "reply_info");
		}
    	// Trims supIdList in place to the suppliers listed on the stored notice, so the loop below
    	// marks only those rows.
    	getTargetSupIdList(supIdList);
    	for (DynamicObject dynamicObject : entryentity) {
    		DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
    		if(supIdList.contains(supplier.getLong("id"))) {
    			dynamicObject.set("replystatus", "3");
    		}
		}
		// Persists the whole model entity, including the reply status changes above.
		SaveServiceHelper.save(new DynamicObject[] {dataEntity});
	}
	
	/**
	 * Any failure is logged, and an empty list is returned, which hides the reply controls and
	 * leaves the trimmed entries empty.
	 */
	private List<Long> getSupplierIds() {
		List<Long> supIdList = new ArrayList<>();
		try {
			supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		}catch (Exception e) {
			logger.error("notice reply error info : "+e.getMessage());
		}
		return supIdList;
	}
	
	private void getTargetSupIdList(List<Long> supIdList) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		QFilter qFilter = new QFilter("id","=",dataEntity.getLong("id"));
		// Reads the supplier entry from the database rather than from the model, so the comparison
		// uses the saved notice scope.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("quo_notice",
                "entryentity,entryentity.supplier",new QFilter[] { qFilter });
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
		ArrayList<Long> idList = new ArrayList<>(entryentity.size());
		for (DynamicObject supEntry : entryentity) {
			DynamicObject supplier = supEntry.getDynamicObject("supplier");
			idList.add(supplier.getLong("id"));
		}
		//移除公告范围内不存在的供应商
		supIdList.removeIf(id -> !idList.contains(id));
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		if("reply".equals(operateKey)) {
			String currentStatus = queryStatus();
			// The status is read fresh from the database, so a stale page cannot reply. The
			// comparison ignores case, and a missing notice gives null and is rejected.
			if(!"C".equalsIgnoreCase(currentStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前公告目前不是可答复状态。", "QuoNoticeReplyPlugin_0", "scm-quo-formplugin", new Object[0]));
				return;
			}
			 Map<String, Object> paramMap = new HashMap<>(1);
			 paramMap.put("billId", this.getModel().getDataEntity().getPkValue());
			 // The "noticeReply" action id is what closedCallBack uses to rebuild the entries.
			 this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("quo_notice_reply", paramMap, new CloseCallBack(this, "noticeReply"), ShowType.Modal));
		}
	}
	
	private String queryStatus() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Long billid = dataEntity.getLong("id");
		QFilter qFilter = new QFilter("id", "=", billid);
		DynamicObject quoNotice = BusinessDataServiceHelper.loadSingle("quo_notice", "billstatus", new QFilter[]{qFilter});
		return quoNotice == null ? null : quoNotice.getString("billstatus");
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
		IFormView view = this.getView();
		BillModel model = (BillModel) this.getModel();
		// Reloading restores the untrimmed entries from the database. That is why the entries are
		// filtered again below, and why judgeReply runs for any callback.
		model.load(model.getPKValue());
		String actionId = closedCallBackEvent.getActionId();
		if ("noticeReply".equals(actionId)) {
			setSupplierInfo();
			setReplyInfo();
			view.updateView("replyentity");
		}
		judgeReply();
	}
	

	private void setSupplierInfo() {
		
		setEntryBySupplier("entryentity", "supplier");
	}
	
	private void setReplyInfo() {
		setEntryBySupplier("replyentity", "supplier1");
	}

	/**
	 * Rebuilds an entry with only the rows whose supplier belongs to the current user. It copies
	 * each property listed for the entry type, renumbers seq from 1 and sets the supplier by
	 * primary key. For example, rows for suppliers A, B and C with the user owning B give a single
	 * row with seq 1. With no matching supplier the entry is left empty.
	 */
	private void setEntryBySupplier(String entryName, String supplierName) {
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		DynamicObjectCollection cols = bill.getDynamicObjectCollection(entryName);
		TableValueSetter ts = new TableValueSetter(new String[0]);
		List<Long> supIdList = getSupplierIds();
		if (!cols.isEmpty()) {
			List<String> propertiesEntity = DynamicObjectUtil
					.getEntryentityProperties(((EntryProp) model.getDataEntityType().findProperty(entryName))
							.getDynamicCollectionItemPropertyType());
			int i = 0;
			DataEntityPropertyCollection properties = cols.getDynamicObjectType().getProperties();
			for (DynamicObject col : cols) {
				DynamicObject supplier = col.getDynamicObject(supplierName);
				if (supplier != null && !supIdList.isEmpty()) {
					// 只保留当前用户对应供应商的分录
					
					if(supIdList.contains(supplier.getPkValue())) {
						for (IDataEntityProperty entityType : properties) {
							String proName = entityType.getName().toLowerCase();
							Object value = entityType.getValue(col);
							if (propertiesEntity.contains(proName)) {
								ts.set(proName, value, i);
							}
						}
						ts.set("seq", i + 1, i);
						ts.set(supplierName, supplier.getPkValue(), i);
						i++;
					}
				}
			}
		}
		// The entry is cleared and recreated from the setter. Marking the data unchanged keeps
		// this trimming from counting as a user edit.
		model.deleteEntryData(entryName);
		model.batchCreateNewEntryRow(entryName, ts);
		model.setDataChanged(false);
	}

}
