// Stand-in for the vendor's ICal: recalculation of an entry row after a field change.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {
    void proChanged(IDataModel model, String entryKey, String propertyName);
}
