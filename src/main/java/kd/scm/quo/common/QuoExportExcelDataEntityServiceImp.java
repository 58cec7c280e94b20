/*
 * Turns a collection of quote tool detail rows into an ExcelDataEntity. Columns are first built
 * from the row type's properties and handed to the caller's handler. Keys and titles are then read
 * back from the list as the handler left it. Each row becomes one line of converted cell values,
 * in key order.
 */
package kd.scm.quo.common;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * Export of the quote tool's detail rows: one column per field of the rows (key and display name),
 * which the caller's handler may drop, rename and reorder; titles are the column names as the handler
 * left them, cells the row values (base data by name, a tax rate by its rate).
 */
public class QuoExportExcelDataEntityServiceImp implements IExcelDataEntityService {

    @Override
    public ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, ?> columnHandler) {
        List<ControlAp<?>> columns = new ArrayList<>();
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            // Entry properties are nested row collections and cannot fill one cell, so they get no
            // column.
            if (!(property instanceof EntryProp)) {
                LocaleString name = property.getDisplayName();
                // When a property has no display name, its key is also used as its title.
                columns.add(new ControlAp<Object>(property.getName(),
                    name == null ? new LocaleString(property.getName()) : name));
            }
        }
        // The handler changes the list in place and its return value is ignored. Keys and titles
        // are read only after it runs, so its drops, renames and reorders show in both.
        columnHandler.apply(columns);
        List<String> keys = new ArrayList<>(columns.size());
        List<String> titles = new ArrayList<>(columns.size());
        for (ControlAp<?> column : columns) {
            keys.add(column.getKey());
            titles.add(column.getName().getLocaleValue());
        }
        List<List<Object>> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            List<Object> line = new ArrayList<>(keys.size());
            for (String key : keys) {
                // Cells follow the key order, so each line lines up with the header.
                line.add(cellValue(row.get(key)));
            }
            data.add(line);
        }
        ExcelDataEntity excel = new ExcelDataEntity();
        excel.setColumnKeyList(keys);
        excel.setExcelHeader(titles);
        excel.setDataList(data);
        return excel;
    }

    private static Object cellValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject base = (DynamicObject) value;
            if ("bd_taxrate".equals(base.getDataEntityType().getName())) {
                // A tax rate stored as 13.000000 is written as "13".
                return base.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
            }
            Object name = base.get("name");
            // The name may itself be a LocaleString, which is why the call recurses. Base data
            // without a name falls back to its primary key.
            return cellValue(name != null ? name : base.getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat keeps internal state
            // and is not safe to share between threads.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        // An empty collection, and a number not entered yet (zero), give an empty cell.
        if (value instanceof Collection || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
            return null;
        }
        return value;
    }
}
