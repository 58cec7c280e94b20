/*
 * Base edit plugin for quotation bills. Unless the form was opened from workflow, it refuses to
 * open a bill when the current user lacks a fixed query permission. It keeps the material entry
 * grid's selection on the row being edited and passes every field change to a shared calculator.
 * It defaults the business partner on new bills. After binding it switches the status tab to the
 * key formed from getStatusTabVal() plus "tab", which subclasses override to pick the tab.
 */
package kd.scm.quo.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.plugin.AbstractQuoBillPlugIn;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class QuoCoreEditPlugin extends AbstractQuoBillPlugIn {

    /**
     * Static, so one calculator instance serves every form of this plugin; each call hands it the
     * current model, entry key and changed field.
     */
    private static ICal cal = new CalImpl();

    /**
     * 打开单据前判断是否有查询权限，没有则取消打开。
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
	super.preOpenForm(e);
	// A custom SOURCE parameter equal to "WF" marks a workflow open, and then the form opens
	// without the permission check.
	String source = (String) e.getFormShowParameter().getCustomParam("SOURCE");
	if ("WF".equals(source)) {//从工作流打开时不校验查询权限
	    return;
	}
	long userId = RequestContext.get().getCurrUserId();
	String entityNum = e.getFormShowParameter().getFormId();
	String entityName = e.getFormShowParameter().getFormName();
	// Checks one fixed permission item for this form id; on false the open is cancelled and the
	// message names the bill by its display name.
	boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(userId, "SE7/UZFDVIE", entityNum, "47150e89000000ac");
	if (!hasSpecificPerm) {//没有查询权限时取消打开
	    e.setCancel(true);
	    e.setCancelMessage(String.format(ResManager.loadKDString("您没有%s单据的查询权限。", "QuoCoreEditPlugin_0", "scm-quo-formplugin", new Object[0]), entityName));
	}

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
	String propertyName = e.getProperty().getName();
	IDataModel model = this.getModel();
	for (ChangeData changeData : e.getChangeSet()) {
	    int rowIndex = changeData.getRowIndex();
	    // When a changed row is not the grid's current row, that row is selected, e.g. a change on
	    // row 3 while row 0 is current selects row 3; a negative row index is skipped.
	    int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
	    if (rowIndex >= 0 && currentRowIndex != rowIndex && "materialentry".equals(changeData.getDataEntity().getDataEntityType().getName())) {
		EntryGrid grid = this.getControl("materialentry");
		grid.selectRows(rowIndex, true);
	    }

	    // Runs once per entry in the change set, so a batch of N row changes gives N calculator
	    // calls with the same property name.
	    cal.proChanged(model, "materialentry", propertyName);
	    switch (propertyName) {
		case "deliverymaterial":
		    break;
		default:
	    }
	}
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection bizPartners = BizPartnerUtil.getBizPartners();
        // Uses the first business partner returned, or 0 when the list is null or empty.
        this.getModel().setValue("bizpartner", bizPartners != null && bizPartners.size() > 0 ? bizPartners.get(0).getLong("bizpartner") : 0L);
    }


    @Override
    public void registerListener(EventObject e) {
	super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //切换至状态选项卡
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
        // Clears the dirty flag after binding so the bill counts as unchanged once it is shown.
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns the prefix of the status tab key, e.g. "a" selects "atab"; the empty default gives
     * just "tab".
     */
    protected String getStatusTabVal() {
        return "";
    }

}
