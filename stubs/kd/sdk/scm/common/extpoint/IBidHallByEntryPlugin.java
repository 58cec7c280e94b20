// Stand-in for the vendor SDK's IBidHallByEntryPlugin: extension point called after the by-entry bid hall bound its data.
package kd.sdk.scm.common.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public interface IBidHallByEntryPlugin {
    void bidHallByEntry(IFormView view, DynamicObject bidBill, String appId);
}
