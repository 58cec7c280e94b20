// Stand-in for the host platform's OperationStatus: view or edit state of a form.
package kd.bos.bill;

public enum OperationStatus {
    /**
     * Only VIEW and EDIT here, unlike the host enum, which also has ADDNEW.
     */
    VIEW, EDIT
}
