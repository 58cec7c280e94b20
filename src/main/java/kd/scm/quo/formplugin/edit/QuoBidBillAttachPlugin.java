/*
 * Runs a dialog where the current business partner's suppliers submit or withdraw attachments and
 * a remark on their supplier rows of a quo_bidbill. The bill id comes from the custom parameter
 * bidBillId. afterCreateNewData copies the matching supquoentry rows into the dialog entry
 * "entryentity". propertyChanged keeps a semicolon-joined list of file names in filename and
 * filename_tag. On submit or btcancel, beforeDoOperation writes the dialog rows back to a freshly
 * loaded bill, or clears them, then saves and passes the operation key to the parent view. The
 * dialog closes unless an error path returns first.
 */
package kd.scm.quo.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商附件提交插件。
 */
public class QuoBidBillAttachPlugin extends AbstractBillPlugIn {

	/**
	 * Only the attachment field is handled, and each change's row index picks the dialog row to
	 * rewrite. For example, files a.pdf and b.doc give "a.pdf;b.doc;", with a trailing separator.
	 * An emptied attachment list clears filename but leaves filename_tag as it was.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			if ("attachment".equals(name)) {
				int rowIndex = changeData.getRowIndex();
				Object newValue = changeData.getNewValue();
				DynamicObjectCollection attachments = (DynamicObjectCollection) newValue;
				if (attachments.isEmpty()) {
					getModel().setValue("filename", null, rowIndex);
				} else {
					StringBuilder stringBuilder = new StringBuilder();
					for (DynamicObject object : attachments) {
						String fileName = object.getString("fbasedataid.name");
						stringBuilder.append(fileName).append(";");
					}
					getModel().setValue("filename", stringBuilder.toString(), rowIndex);
					getModel().setValue("filename_tag", stringBuilder.toString(), rowIndex);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The opener supplies this id, and a null result from loadSingle means no rows are added
		// and the view is not refreshed.
		Object billId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
		// 当前商务伙伴下的供应商信息集
		List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
		// 清空列表数据
		getModel().deleteEntryData("entryentity");
		// 加载单据数据
		DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "quo_bidbill",
				"id,supquoentry.entrysupplier,supquoentry.supremark,supquoentry.attachment");
		if (info != null) {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			// i counts only the rows added to the dialog, so it is the dialog row index that
			// setEnable needs, not the position in supquoentry.
			int i = 0;
			// 拼接供应商附件明细数据
			DynamicObjectCollection supquoentry = info.getDynamicObjectCollection("supquoentry");
			for (DynamicObject dynamicObject : supquoentry) {
				// Rows of suppliers outside the current business partner are skipped, so the
				// dialog only ever shows the user's own suppliers.
				if (supplierIds.contains(dynamicObject.getLong("entrysupplier_id"))) {
					DynamicObject dialogRow = entryentity.addNew();
					dialogRow.set("supplier", dynamicObject.get("entrysupplier"));
					dialogRow.set("attachment", dynamicObject.get("attachment"));
					dialogRow.set("remark", dynamicObject.get("supremark"));
					DynamicObjectCollection attachments = dynamicObject.getDynamicObjectCollection("attachment");
					if (!attachments.isEmpty()) {
						// A row that already has attachments is locked for editing, so changing a
						// submitted row requires a withdrawal first.
						this.getView().setEnable(Boolean.FALSE, i, new String[] { "attachment" });
						this.getView().setEnable(Boolean.FALSE, i, new String[] { "remark" });
						// btnok is set again for every added row, so the last added row decides
						// it: disabled if that row has files, enabled if it has none.
						this.getView().setEnable(Boolean.FALSE, new String[] { "btnok" });
						StringBuilder stringBuilder = new StringBuilder();
						for (DynamicObject object : attachments) {
							String fileName = object.getString("fbasedataid.name");
							stringBuilder.append(fileName).append(";");
						}
						dialogRow.set("filename", stringBuilder.toString());
						dialogRow.set("filename_tag", stringBuilder.toString());
					} else {
						this.getView().setEnable(Boolean.TRUE, new String[] { "btnok" });
					}
					i++;
				}
			}

			// Refreshes the form so the added rows and the per-row enable states become visible.
			this.getView().updateView();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		AbstractOperate source = (AbstractOperate) e.getSource();
		String operateKey = source.getOperateKey();
		// Only these two operations write back to the bill; any other operation, or a missing
		// bill, just closes the dialog.
		if ("btcancel".equals(operateKey) || "submit".equals(operateKey)) {
			Object billId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
			DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "quo_bidbill",
					"id,bidstatus,supquoentry.entrysupplier,supquoentry.supremark,supquoentry.attachment");
			if (info != null) {
				// 判断单据是否在提交前已经发生变化
				String bidstatus = info.getString("bidstatus");
				// The status is read from the stored bill rather than the dialog, so a bill whose
				// status changed while the dialog was open is rejected.
				if (BidStatusEnum.BIDDING.getVal().equals(bidstatus)
						|| BidStatusEnum.EVALUATING.getVal().equals(bidstatus)) {
					// 获取界面上的供应商和附件数据
					Map<Long, DynamicObject> map = new HashMap<>();
					DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
							.getDynamicObjectCollection("entryentity");
					// The map is keyed by supplier id; if a supplier appears twice in the dialog,
					// its first row wins.
					for (DynamicObject dynamicObject : entryentity) {
						DynamicObject entry = map.get(dynamicObject.getLong("supplier_id"));
						if (entry == null) {
							map.put(dynamicObject.getLong("supplier_id"), dynamicObject);
						}
					}
					// 拼接供应商附件明细数据
					DynamicObjectCollection supquoentry = info.getDynamicObjectCollection("supquoentry");
					// 统计所有被移除的附件Id
					boolean flag = false;
					// flag records whether the bill must be saved, and attachIds collects the
					// attachment records to delete on withdrawal.
					if (supquoentry != null && !supquoentry.isEmpty()) {
						List<Object> attachIds = new ArrayList<>();
						for (DynamicObject entry : supquoentry) {
							DynamicObject dynamicObject = map.get(entry.getLong("entrysupplier_id"));

							if (dynamicObject != null) {
								if ("submit".equals(operateKey)) {
									DynamicObjectCollection attachment = dynamicObject
											.getDynamicObjectCollection("attachment");
									// On submit, the bill row takes the dialog's attachment
									// collection and remark. flag becomes true only if at least
									// one matched row has files.
									entry.set("attachment", attachment);
									entry.set("supremark", dynamicObject.get("remark"));
									if (!attachment.isEmpty()) {
										flag = true;
									}
									this.getView().getParentView().setReturnData("submit");
								} else if ("btcancel".equals(operateKey)) {
									// On withdrawal, the existing attachment keys are gathered
									// before the field is cleared, so they can still be deleted
									// afterwards.
									DynamicObjectCollection attachment = entry
											.getDynamicObjectCollection("attachment");
									for (DynamicObject object : attachment) {
										attachIds.add(object.getPkValue());
									}
									entry.set("supremark", "");
									entry.set("attachment", null);
									flag = true;
									IFormView parentView = this.getView().getParentView();
									if (parentView != null) {
										parentView.setReturnData("btcancel");
									}
								}
							}
						}
						// Attachment records are deleted before the bill is saved. A withdrawal
						// that found no attachments shows an error and returns without closing the
						// dialog.
						if (attachIds.size() > 0) {
							AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds("quo_bidbill",
									"t_pur_bidbillsupplier_att", attachIds.toArray());
						} else if ("btcancel".equals(operateKey)) {
							// 提交附件成功后才允许撤回。
							this.getView().showErrorNotification(
									ResManager.loadKDString("提交附件成功后才允许撤回。", "QuoBidBillAttachPlugin_1",
											"scm-quo-formplugin", new Object[0]));
							return;
						}
					}
					// 保存数据
					if (flag) {
						// Saving happens only when flag is set; a submit with no files at all
						// shows an error and leaves the dialog open.
						SaveServiceHelper.save(new DynamicObject[] { info });
					} else if ("submit".equals(operateKey)) {
						// 请上传附件后再提交。
						this.getView().showErrorNotification(ResManager.loadKDString("请上传附件后再提交。",
								"QuoBidBillAttachPlugin_2", "scm-quo-formplugin", new Object[0]));
						return;
					}
				} else {
					// 竞价发布单不是竞价中或评标中无法进行附件提交或撤销操作。
					this.getView().showTipNotification(ResManager.loadKDString("竞价发布单不是竞价中或评标中无法进行附件提交或撤销操作。",
							"QuoBidBillAttachPlugin_0", "scm-quo-formplugin", new Object[0]));
					// Cancelling the operation and returning keeps the dialog open after the tip.
					e.setCancel(true);
					return;
				}
			}
		}
		// 关闭页面。
		this.getView().close();
	}
}
