// Stand-in for the vendor's BillFormUtil: show parameters for bills and dynamic forms, tabs, and the bills selected in a list.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null) {
            tab.activeTab(tabPageKey);
        }
    }

    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> params, Object closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(params);
        if (closeCallBack instanceof CloseCallBack) {
            parameter.setCloseCallBack((CloseCallBack) closeCallBack);
        }
        return parameter;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    // The bills selected in the list (control "billlistap"), with their head fields and the given entries.
    public static DynamicObject[] getMultiSelectData(IFormView listView, String entity, List<String> entryKeys) {
        BillList list = listView.getControl("billlistap");
        if (list == null) {
            return new DynamicObject[0];
        }
        List<DynamicObject> bills = new ArrayList<>();
        String selectFields = DynamicObjectUtil.getSelectfields(entity, false);
        for (String entryKey : entryKeys) {
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, entity, entryKey, false);
        }
        for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity, selectFields);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    // The first selected bill, or null when none is selected.
    public static DynamicObject getSelectData(IFormView listView, String entity, List<String> entryKeys) {
        DynamicObject[] bills = getMultiSelectData(listView, entity, entryKeys);
        return bills.length == 0 ? null : bills[0];
    }
}
