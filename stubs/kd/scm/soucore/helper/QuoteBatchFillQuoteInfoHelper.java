// Stand-in for the vendor's soucore QuoteBatchFillQuoteInfoHelper: copies one row's quote to the rows of the same material and unit.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.scm.soucore.entity.QuoteMaterialBatchInfo;
import kd.scm.soucore.entity.ValidateInfo;

public class QuoteBatchFillQuoteInfoHelper {
    /** The quote fields copied from the reference row. */
    private static final List<String> FILL_FIELDS = Arrays.asList("price", "taxprice", "taxrate", "taxrateid", "quotecurr",
            "exrate", "note", "minorderqty", "purleadday");

    /** The selected row is the reference; fails when none is selected, asks to confirm when other prices would be replaced. */
    public static ValidateInfo<QuoteMaterialBatchInfo> validateBatchFillQuoteInfo(IDataModel model, EntryGrid grid, String entryKey) {
        int[] selected = grid.getSelectRows();
        if (selected == null || selected.length == 0) {
            return fail(ResManager.loadKDString("请先选择一行分录作为批量填充的参照行。", "QuoteBatchFillQuoteInfoHelper_0", "scm-soucore-common"));
        }
        ValidateInfo<QuoteMaterialBatchInfo> info = collectDuplicateMaterialQtyInfo(model.getEntryEntity(entryKey), selected[0], "", null);
        if (!info.isSuccess()) {
            return info;
        }
        if (info.getData().getQuoteMaterialBatchInfoMap().size() < 2) {
            return fail(ResManager.loadKDString("没有与所选分录物料和单位相同的其他分录。", "QuoteBatchFillQuoteInfoHelper_4", "scm-soucore-common"));
        }
        DynamicObject ref = info.getData().getReferenceRow();
        for (DynamicObject row : info.getData().getQuoteMaterialBatchInfoMap().values()) {
            if (holdsOther(row, ref, "price") || holdsOther(row, ref, "taxprice")) {
                String msg = ResManager.loadKDString("相同物料的其他分录已有不同报价，确定用所选行的报价覆盖吗？", "QuoteBatchFillQuoteInfoHelper_1", "scm-soucore-common");
                return new ValidateInfo<>(true, info.getData(), msg, msg);
            }
        }
        return info;
    }

    /**
     * The row at rowIndex is the reference; the map holds it and the other rows with the same material and unit
     * (field names prefixed by prefix), not superseded, and of the given turn when both turns are known.
     */
    public static ValidateInfo<QuoteMaterialBatchInfo> collectDuplicateMaterialQtyInfo(DynamicObjectCollection rows, int rowIndex,
            String prefix, String turns) {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return fail(ResManager.loadKDString("请选择一行分录。", "QuoteBatchFillQuoteInfoHelper_2", "scm-soucore-common"));
        }
        DynamicObject ref = rows.get(rowIndex);
        long material = ref.getLong(prefix + "material_id");
        if (material == 0L) {
            return fail(ResManager.loadKDString("所选分录没有物料。", "QuoteBatchFillQuoteInfoHelper_3", "scm-soucore-common"));
        }
        QuoteMaterialBatchInfo data = new QuoteMaterialBatchInfo();
        data.setReferenceRow(ref);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String rowTurns = row.getString("newestturns");
            boolean otherTurn = StringUtils.isNotBlank(turns) && StringUtils.isNotBlank(rowTurns) && !turns.equals(rowTurns);
            if (i == rowIndex || !otherTurn && !"B".equals(row.getString("entrystatus"))
                    && row.getLong(prefix + "material_id") == material
                    && row.getLong(prefix + "unit_id") == ref.getLong(prefix + "unit_id")) {
                data.getQuoteMaterialBatchInfoMap().put(keyOf(row, i), row);
            }
        }
        return new ValidateInfo<>(true, data, null, null);
    }

    /** The reference row's quote fields; with withQty also its quantity and unit (shown, never copied). */
    public static List<IDataEntityProperty> collectBatchFillQuoteInfoProperties(DynamicObject referenceRow, boolean withQty) {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty prop : referenceRow.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (FILL_FIELDS.contains(name) || withQty && ("qty".equals(name) || "unit".equals(name))) {
                props.add(prop);
            }
        }
        return props;
    }

    /** Writes the reference row's value of each quote field (named field + suffix there) to every mapped row. */
    public static void batchFillQuoteInfo(IDataModel model, List<IDataEntityProperty> props, String entryKey,
            QuoteMaterialBatchInfo info, String suffix) {
        DynamicObject ref = info.getReferenceRow();
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            String target = StringUtils.isNotEmpty(suffix) && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
            if (!FILL_FIELDS.contains(target)) {
                continue;
            }
            Object value = ref.get(name);
            for (Map.Entry<String, DynamicObject> e : info.getQuoteMaterialBatchInfoMap().entrySet()) {
                int index = indexOf(entry, e.getValue(), e.getKey());
                if (index >= 0) {
                    model.setValue(target, value, index);
                } else {
                    e.getValue().set(target, value);
                }
            }
        }
    }

    private static boolean holdsOther(DynamicObject row, DynamicObject ref, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value != null && value.signum() != 0 && value.compareTo(ref.getBigDecimal(field) == null ? BigDecimal.ZERO : ref.getBigDecimal(field)) != 0;
    }

    private static String keyOf(DynamicObject row, int index) {
        String entryId = row.getString("entryid");
        if (StringUtils.isNotBlank(entryId)) {
            return entryId;
        }
        Object pk = row.getPkValue();
        return pk == null || "0".equals(String.valueOf(pk)) ? "#" + index : String.valueOf(pk);
    }

    private static int indexOf(DynamicObjectCollection entry, DynamicObject row, String key) {
        for (int i = 0; i < entry.size(); i++) {
            if (entry.get(i) == row) {
                return i;
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            if (!key.startsWith("#") && key.equals(keyOf(entry.get(i), i))) {
                return i;
            }
        }
        return -1;
    }

    private static ValidateInfo<QuoteMaterialBatchInfo> fail(String message) {
        return new ValidateInfo<>(false, null, null, message);
    }
}
