// Stand-in for the host platform's ListShowParameter: opens the list of an entity, with filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String formId) {
        billFormId = formId;
    }

    /** The list is the list of its bill form. */
    @Override
    public String getFormId() {
        return super.getFormId() != null ? super.getFormId() : billFormId;
    }
}
