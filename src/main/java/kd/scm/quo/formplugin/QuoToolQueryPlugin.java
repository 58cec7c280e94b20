/*
 * Query dialog that returns its criteria to the parent view. When the bar_query operation runs,
 * confirm copies selected header fields into a map, renames some keys and reduces base-data values
 * to primary keys. It then passes the map back to the parent and closes the dialog. The purorg
 * picker is limited to the organizations the current user is permitted for in quo_inquiry.
 */
package kd.scm.quo.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 查询页面
 * 
 */
public class QuoToolQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap","bar_query" });
		BasedataEdit purorg = this.getView().getControl("purorg");
		purorg.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key, not the toolbar item click, decides when the dialog confirms.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("bar_query".equals(operateKey)) {
			this.confirm();
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	private void confirm() {
		HashMap<String, Object> returnData = new HashMap<>();
		DataEntityPropertyCollection propertiesentity = this.getModel().getDataEntity().getDataEntityType()
				.getProperties();
		// Fields not listed in the switch are left out of the returned map.
		for (IDataEntityProperty iDataEntityProperty : propertiesentity) {
			String nameKey = iDataEntityProperty.getName();
			Object value = this.getModel().getValue(nameKey);
			switch (nameKey) {
			case "material":
			case "supplier":
				// Base-data values are sent as primary keys; an empty field is sent as null.
				returnData.put(nameKey, value == null ? null : ((DynamicObject) value).getPkValue());
				break;
			case "purorg":
				// The purchase org is returned under the key "org", not under its field name.
				returnData.put("org", value == null ? null : ((DynamicObject) value).getPkValue());
				break;
			case "enddate":
				// The end date is passed through DateUtil.getFormatEndDate before it is returned.
				returnData.put(nameKey, value == null ? null : DateUtil.getFormatEndDate((Date) value));
				break;
			case "inquiryno":
				// The inquiry number is returned under the key "billno".
				returnData.put("billno", value);
				break;
			case "inquirytitle":
				returnData.put(nameKey, value);
				break;
			case "goodsprice":
			case "monthnum":
				returnData.put(nameKey, value);
				break;
			default:
				break;
			}
		}
		// The data is returned before the view closes, so the parent receives it while the dialog
		// is still open.
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();

		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if ("purorg".equals(name)) {
			// Gets the organizations on which the current user holds the given permission item for
			// quo_inquiry in the quo application.
			HasPermOrgResult permOrgsResult = PermissionServiceHelper.getAllPermOrgs(
					Long.valueOf(RequestContext.get().getUserId()), "quo", "quo_inquiry", "47150e89000000ac");
			// Users with permission on all organizations see the picker unfiltered; others see
			// only the listed org ids.
			if (!permOrgsResult.hasAllOrgPerm()) {
				List<Long> permOrgs = permOrgsResult.getHasPermOrgs();
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", permOrgs));
			}
		}

	}
}
