// Stand-in for the vendor's IExcelDataEntityService: builds export data from entry rows.
package kd.scm.common.service;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

public interface IExcelDataEntityService {
    /** columnHandler gets the mutable column list (remove, rename, append) before the data is built. */
    ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, ?> columnHandler);
}
