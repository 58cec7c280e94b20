/*
 * Drives the reply form for a quotation notice. The notice id arrives as the "billId" custom
 * parameter, and each handler reloads that notice from quo_notice through getNoticeBill. The
 * suppliers a user may pick are the notice's invited suppliers, minus those that already replied,
 * minus those not linked to the current user. This list presets the default supplier on a new form
 * and filters the supplier F7. On the "affirm" operation the form values are checked, attachments
 * are moved out of temporary storage, a row is added to the notice's reply entry and the notice is
 * saved before the form closes.
 */
package kd.scm.quo.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * Registers itself as its own F7 listener, so beforeF7Select runs when the supplier field's lookup
 * opens.
 */
public class QuoAnnouncementReplyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Reply entry on quo_notice; a row here carrying a supplier1 marks that supplier as already
     * answered.
     */
    private static final String REPLYENTRY = "replyentity";

    /**
     * Entry on quo_notice listing the invited suppliers, each row holding a supplier field.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String REPLYTIME = "replytime";

    private static final String REPLYNAME = "replyname";

    private static final String REPLYTEXT = "replytext";

    /**
     * Resource project passed to ResManager.loadKDString for every message on this form.
     */
    private static final String SYSTEMTYPE = "scm-quo-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a billId there is no notice, so no defaults are set.
        DynamicObject bill = this.getNoticeBill();
        if (bill == null)
            return;
        IDataModel model = this.getModel();
        List<Long> supplierList = getSupplierScope(bill);
        // Only the first eligible supplier is preselected. When none remain the field stays empty
        // and affirm later stops on the missing-supplier check.
        if (!supplierList.isEmpty()) {
            model.setValue("supplier", supplierList.get(0));
        }
        Date now = TimeServiceHelper.now();
        model.setValue(REPLYTIME, now);
        // Reply time and replier come from the server clock and the logged-in user, and
        // setReplyInfo copies them unchanged into the reply row.
        model.setValue(REPLYNAME, RequestContext.get().getUserId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            // The null check covers layouts that have no supplier control.
            supplier.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject bill = this.getNoticeBill();
        if (bill == null)
            return;
        List<Long> supplierList = getSupplierScope(bill);
        // With an empty list no filter is added, so the F7 then shows its unfiltered list.
        if (!supplierList.isEmpty()) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", supplierList));
        }
    }

    /**
     * Builds the supplier ids the current user may reply for, in invitation order. Example:
     * invited A, B and C; a reply row exists for B; the user is linked to A, C and D. B is removed
     * as already replied, D was never invited, and the result is A, C.
     */
    private List<Long> getSupplierScope(DynamicObject noticeBill) {
        DynamicObjectCollection supEntrys = noticeBill.getDynamicObjectCollection(ENTRYENTITY);
        List<Long> supplierListForFilter = new ArrayList<>(supEntrys.size());
        for (DynamicObject supEntry : supEntrys) {
            // 用于F7 供应商过滤，已回复的供应商不再展示
			DynamicObject supplier = supEntry.getDynamicObject("supplier");
			Long pkValue = (Long) supplier.getPkValue();
			supplierListForFilter.add(pkValue);
		}
        
        DynamicObjectCollection replyEntrys = noticeBill.getDynamicObjectCollection(REPLYENTRY);
        for (DynamicObject replyEntry : replyEntrys) {
			DynamicObject supplier1 = replyEntry.getDynamicObject("supplier1");
			if (supplier1 != null) {
				Long supplier1PkValue = (Long) supplier1.getPkValue();
				// Because the id is a boxed Long, List.remove(Object) is called, not remove(int).
				// It drops only the first matching id, so a supplier invited twice keeps its
				// second copy.
				supplierListForFilter.remove(supplier1PkValue);
			}
		}

        // 供应商拓展，根据当前用户筛选关联的供应商
        List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Keeps only ids that also appear among the current user's business-partner suppliers.
        supplierListForFilter.removeIf(supplier -> !supplierList.contains(supplier));
        return supplierListForFilter;

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // Only the "affirm" operation is handled; any other operation passes through.
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        if ("affirm".equals(operateKey)) {
            IPageCache cache = getView().getService(IPageCache.class);
            // A non-blank cache value under this page's id means an attachment upload is still
            // running, so the reply is refused until it finishes.
            String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
            boolean notBlank = StringUtils.isNotBlank(uploadingAttJson);
            if (notBlank) {
                getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。",
                        "QuoAnnouncementReplyPlugin_4", SYSTEMTYPE, new Object[0]));
                return;
            }

            IFormView view = this.getView();
            DynamicObject bill = this.getNoticeBill();
            IDataModel model = this.getModel();
            Object supplier = model.getValue("supplier");
            if (supplier == null) {
                // 提示“企业名称不能为空”
                view.showMessage(ResManager.loadKDString("企业名称不能为空。",
                        "QuoAnnouncementReplyPlugin_1", SYSTEMTYPE, new Object[0]));
                return;
            }

            // Checks run in this order: supplier, then reply text. The first failure shows a
            // message and returns before anything is saved.
            if ("".equals(model.getValue(REPLYTEXT).toString().trim())) {
                // 提示“答复说明不能为空”
                view.showMessage(ResManager.loadKDString("答复说明不能为空。",
                        "QuoAnnouncementReplyPlugin_2", SYSTEMTYPE, new Object[0]));
                return;
            }

            if (bill != null) {
                try {
                    // A KDException while moving attachments stops the whole reply: nothing is
                    // saved and the form stays open so the file can be uploaded again.
                    this.setReplyInfo(bill, supplier, model);
                } catch (KDException e) {
                    view.showMessage(ResManager.loadKDString("附件已失效，请重新上传。",
                            "QuoAnnouncementReplyPlugin_5", SYSTEMTYPE, new Object[0]));
                    return;
                }
                // 保存
                SaveServiceHelper.save(bill.getDynamicObjectType(), new Object[] {bill});
            }
            // 提示“答复成功”
            view.showMessage(ResManager.loadKDString("答复成功。",
                    "QuoAnnouncementReplyPlugin_3", SYSTEMTYPE, new Object[0]));
            // 关闭页面
            view.close();
        }
    }

    /**
     * Adds one reply row to the in-memory notice; the caller must save the notice afterwards. seq
     * is the row count after addNew, so with two earlier replies the new row gets 3.
     */
    private void setReplyInfo(DynamicObject bill, Object supplier, IDataModel model) {
        DynamicObjectCollection replyEntrys = bill.getDynamicObjectCollection(REPLYENTRY);
        DynamicObject dynamicObject = replyEntrys.addNew();
        dynamicObject.set("supplier1", supplier);
        dynamicObject.set(REPLYNAME, model.getValue(REPLYNAME));
        dynamicObject.set(REPLYTEXT, model.getValue(REPLYTEXT));
        dynamicObject.set(REPLYTIME, model.getValue(REPLYTIME));
        dynamicObject.set("seq", replyEntrys.size());
        DynamicObjectCollection attachment = (DynamicObjectCollection) this.getModel().getValue("attachment");
        // Attachments are moved to the file service before being set on the row, so the saved row
        // points at permanent urls rather than temporary ones.
        this.persistAttachmentField(attachment);
        // 附件
        dynamicObject.set("attachment", attachment);
    }

    /**
     * Loads a fresh copy of the notice on each call, with its header fields and both entries that
     * getSupplierScope and setReplyInfo read. Returns null when the form was opened without
     * billId.
     */
    private DynamicObject getNoticeBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object billId = param.get("billId");
        if (billId == null)
            return null;

        // 查询询报价通知
        QFilter qFilter = new QFilter("id", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields("quo_notice", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_notice", REPLYENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_notice", ENTRYENTITY, false);
        return BusinessDataServiceHelper.loadSingle("quo_notice", selectFields, new QFilter[] {qFilter});
    }

    /**
     * Moves temporary upload urls to the file service and records the new url in two places: the
     * attachment objects held by the form model, and the stored bd_attachment records with the
     * same ids. In both places pageid is cleared and tempfile is set to 1.
     */
    private void persistAttachmentField(DynamicObjectCollection attachment) throws KDException {
        Map<Long, String> attToUrlMap = new HashMap<>(attachment.size());
        for (DynamicObject att : attachment) {
            DynamicObject fbasedataid = att.getDynamicObject("fbasedataid");
            String tempUrl = fbasedataid.getString("url");
            // 上传附件是临时文件，需要保存到文件服务中
            if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains("tempfile/download.do?configKey")) {
                String url = AttachmentFieldServiceHelper.saveTempToFileService(fbasedataid.getString("url"),
                        fbasedataid.getPkValue(), String.valueOf(fbasedataid.get("name")));
                fbasedataid.set("url", url);
                attToUrlMap.put(fbasedataid.getLong("id"), url);
                fbasedataid.set("pageid", "");
                fbasedataid.set("tempfile", 1);
            }
        }
        // Skipped when no attachment was temporary, which avoids an empty in-filter query and
        // save.
        if (attToUrlMap.size() > 0) {
            DynamicObject[] atts = BusinessDataServiceHelper.load(
                    "bd_attachment", "url,pageid,tempfile", new QFilter[] {new QFilter("id", "in", attToUrlMap.keySet())});
            for (DynamicObject att : atts) {
                String url = attToUrlMap.get(att.getLong("id"));
                att.set("url", url);
                att.set("pageid", "");
                att.set("tempfile", 1);
            }
            SaveServiceHelper.save(atts);
        }
    }
}
