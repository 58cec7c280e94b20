// Stand-in for the vendor's OpenFormUtil: opens a bill by primary key or a filtered list from a view.
package kd.scm.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {
    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Object arg6, Object arg7) {
        OperationStatus opStatus = status == null ? OperationStatus.VIEW : OperationStatus.valueOf(status.name());
        view.showForm(BillFormUtil.assembleShowBillFormParam(formId, showType, opStatus, pkId, null, null));
    }

    public static void openListPage(IFormView view, String formId, ShowType showType, Object arg4, QFilter filter, Object arg6) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
    }
}
