// Stand-in for the vendor's AbstractBillImportEdit: export of a bill entry as an .xlsx template and import of it back.
package kd.scm.common.datahandle;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

/**
 * Operation "exportentry" writes the entry as an .xlsx template (titles end with "${key}"); a file uploaded
 * through the bill toolbar "tbmain" (its item bar_importentry) is imported: each sheet line goes to the entry row with the same unique
 * column values (or a new row when isAddNew()).
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {
    public static final String OP_EXPORT = "exportentry";
    private static final String RES = "scm-common-datahandle";
    private static final Pattern KEY = Pattern.compile("\\$\\{([^}]+)\\}");

    /** Column -> {"assistant_type": group id text ("0" = any), "assistant_key": assistant data entity}. */
    protected Map<String, Object> assistantProMap = new HashMap<>();
    /** Column -> base data entity. */
    protected Map<String, Object> bdProMap = new HashMap<>();
    private List<String> uniqueColumns;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getControl("tbmain");
        if (toolbar != null) {
            toolbar.addUploadListener(this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (OP_EXPORT.equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            exportEntry();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            importEntry(String.valueOf(urls[0]));
        }
    }

    public abstract String getEntryKey();

    protected abstract boolean isAddNew();

    // ---------------------------------------------------------------- export

    private void exportEntry() {
        ExcelDataEntity data = new ExcelDataEntity();
        String billNo = getModel().getDataEntity().getString("billno");
        data.setFileName((StringUtils.isBlank(billNo) ? "" : billNo + "_") + getEntryKey() + ".xlsx");
        setColumn(data);
        try {
            setExcelHeader(data, getModel());
        } catch (IOException e) {
            getView().showErrorNotification(e.getMessage());
            return;
        }
        Map<String, String> comments = new HashMap<>();
        addComment(comments);
        data.setCommentMap(comments);
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            List<Object> line = new ArrayList<>();
            for (String column : data.getColumnKeyList()) {
                line.add(getRowVal(rows.get(i), column, i));
            }
            data.getDataList().add(line);
        }
        ExcelUtil.exportExcel(getView(), data);
    }

    /**
     * The entry fields the bill's import template (bos_importentry_template) marks importable, in its order;
     * without a template every field of the entry (not id, seq, entries, attachments). Then removeUnValidColumnKey.
     */
    protected void setColumn(ExcelDataEntity excelData) {
        List<String> columns = new ArrayList<>();
        QFilter template = new QFilter("templatetype", "=", "IMPT_ENTRY");
        template.and("bizobject", "=", getModel().getDataEntityType().getName());
        DynamicObjectCollection fields = QueryServiceHelper.query("bos_importentry_template",
                "treeentryentity.entitynumber entitynumber,treeentryentity.isimport isimport", template.toArray());
        for (DynamicObject field : fields) {
            if (field.getBoolean("isimport") && findPro(field.getString("entitynumber")) != null
                    && !columns.contains(field.getString("entitynumber"))) {
                columns.add(field.getString("entitynumber"));
            }
        }
        for (IDataEntityProperty pro : entryType().getProperties()) {
            String name = pro.getName();
            if (fields.isEmpty() && !(pro instanceof EntryProp) && !(pro instanceof AttachmentProp) && !"id".equals(name)
                    && !"seq".equals(name) && !name.endsWith("_id")) {
                columns.add(name);
            }
        }
        excelData.setColumnKeyList(columns);
        removeUnValidColumnKey(excelData);
    }

    protected abstract void removeUnValidColumnKey(ExcelDataEntity excelData);

    protected abstract void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException;

    protected void setColumnTitleColor(ExcelDataEntity excelData, List<Integer> columnIndexes) {
        excelData.setTitleColorIndexes(new ArrayList<>(columnIndexes));
    }

    /** Notes on the header cells: how base data, yes/no and date columns are filled in. */
    protected void addComment(Map<String, String> commentMap) {
        for (IDataEntityProperty pro : entryType().getProperties()) {
            String note = null;
            if (pro instanceof BasedataProp) {
                note = ResManager.loadKDString("请输入编码。", "AbstractBillImportEdit_0", RES);
            } else if (pro instanceof BooleanProp) {
                note = ResManager.loadKDString("请输入是或者否。", "AbstractBillImportEdit_1", RES);
            } else if (pro instanceof DateTimeProp) {
                note = ResManager.loadKDString("格式：yyyy-MM-dd HH:mm:ss", "AbstractBillImportEdit_2", RES);
            } else if (pro instanceof DateProp) {
                note = ResManager.loadKDString("格式：yyyy-MM-dd", "AbstractBillImportEdit_3", RES);
            }
            if (note != null) {
                commentMap.put(pro.getName(), note);
            }
        }
    }

    public abstract Object getRowVal(DynamicObject col, String column, int index);

    protected abstract String getBdPro(String column);

    public abstract int getScale(DynamicObject col, String column, int rowIndex);

    /** The row's currency (first bd_currency field holding one), else the head's. */
    protected DynamicObject getCurrency(int rowIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        DynamicObject currency = rowIndex >= 0 && rowIndex < rows.size() ? currencyOf(rows.get(rowIndex)) : null;
        return currency != null ? currency : currencyOf(getModel().getDataEntity());
    }

    private static DynamicObject currencyOf(DynamicObject obj) {
        for (IDataEntityProperty pro : obj.getDynamicObjectType().getProperties()) {
            if (pro instanceof BasedataProp && "bd_currency".equals(((BasedataProp) pro).getBaseEntityId())
                    && obj.get(pro.getName()) instanceof DynamicObject) {
                return (DynamicObject) obj.get(pro.getName());
            }
        }
        return null;
    }

    public abstract Map<String, String> getMustInputProMap();

    // ---------------------------------------------------------------- import

    private void importEntry(String path) {
        DataImportSheetHandler handler = new DataImportSheetHandler();
        try {
            handler.read(path);
        } catch (IOException | RuntimeException e) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("引入文件读取失败：%s", "AbstractBillImportEdit_6", RES), e.getMessage()));
            return;
        }
        if (!validateImportData(handler)) {
            return;
        }
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        Map<Integer, String> columns = columnKeys(rows.get(0));
        for (String column : columns.values()) {
            IDataEntityProperty pro = findPro(column);
            if (pro instanceof AssistantProp) {
                Map<String, String> info = new HashMap<>();
                info.put("assistant_type", "0");
                info.put("assistant_key", ((AssistantProp) pro).getBaseEntityId());
                assistantProMap.put(column, info);
            } else if (pro instanceof BasedataProp) {
                bdProMap.put(column, ((BasedataProp) pro).getBaseEntityId());
            }
        }
        List<String> unique = getUniqueColumnList();
        Map<String, DynamicObject> uniqueColumnColMap = new HashMap<>();
        Map<String, Integer> columnIndexMap = new HashMap<>();
        if (!unique.isEmpty()) {
            groupEntryData(uniqueColumnColMap, columnIndexMap);
        }
        IDataModel model = getModel();
        StringBuilder errors = new StringBuilder();
        int ok = 0;
        int failed = 0;
        for (Map.Entry<Integer, Map<Integer, String>> line : rows.entrySet()) {
            if (line.getKey() == 0) {
                continue;
            }
            Map<Integer, String> cells = line.getValue();
            Integer index = null;
            if (!unique.isEmpty()) {
                List<String> keyParts = new ArrayList<>();
                for (String column : unique) {
                    keyParts.add(cellOf(cells, columns, column));
                }
                index = columnIndexMap.get(String.join("|", keyParts));
            }
            String lineNo = String.format(ResManager.loadKDString("第%d行：", "AbstractBillImportEdit_7", RES), line.getKey() + 1);
            if (index == null && !isAddNew()) {
                errors.append(lineNo).append(ResManager.loadKDString("没有匹配的分录行，不允许新增分录。", "AbstractBillImportEdit_8", RES)).append('\n');
                failed++;
                continue;
            }
            int rowIndex = index != null ? index : model.getEntryRowCount(getEntryKey());
            StringBuilder lineMsg = new StringBuilder();
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> column : columns.entrySet()) {
                StringBuilder msg = new StringBuilder();
                String cell = cells.get(column.getKey());
                Object value = getVal(column.getValue(), rowIndex, cell == null ? "" : cell, msg);
                lineMsg.append(msg);
                if (value != null && findPro(column.getValue()) != null) {
                    values.put(column.getValue(), value);
                }
            }
            if (lineMsg.length() > 0) {
                errors.append(lineNo).append(lineMsg);
                failed++;
                continue;
            }
            if (index == null) {
                TableValueSetter setter = new TableValueSetter();
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    setter.set(v.getKey(), v.getValue(), 0);
                }
                ((AbstractFormDataModel) model).batchCreateNewEntryRow(getEntryKey(), setter);
            } else {
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    model.setValue(v.getKey(), v.getValue(), index);
                }
            }
            ok++;
        }
        if (errors.length() > 0) {
            getView().showMessage(String.format(ResManager.loadKDString("引入完成：成功%1$d行，失败%2$d行。", "AbstractBillImportEdit_9", RES), ok, failed),
                    errors.toString(), MessageTypes.Default);
        } else {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("引入成功，共%d行。", "AbstractBillImportEdit_10", RES), ok));
        }
        afterImport();
    }

    /** The sheet needs a header row with "${key}" titles holding every unique column, and data lines. */
    protected boolean validateImportData(DataImportSheetHandler handler) {
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        Map<Integer, String> columns = columnKeys(rows.get(0));
        if (columns.isEmpty() || !columns.values().containsAll(getUniqueColumnList())) {
            getView().showTipNotification(ResManager.loadKDString("引入文件不是本单的引入模板，请先引出模板。", "AbstractBillImportEdit_11", RES));
            return false;
        }
        if (rows.size() < 2) {
            getView().showTipNotification(ResManager.loadKDString("引入文件没有数据。", "AbstractBillImportEdit_12", RES));
            return false;
        }
        return true;
    }

    protected void afterImport() {
        getView().updateView(getEntryKey());
    }

    protected abstract Object getVal(String column, int index, Object val, StringBuilder msg);

    /** Id of the base data record whose number is the cell text; 0L when none. */
    protected Object getBdVal(String column, String bdKey, Object val) {
        if (bdKey == null) {
            return 0L;
        }
        DynamicObject found = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{new QFilter("number", "=", String.valueOf(val))});
        return found == null ? 0L : found.get("id");
    }

    /** Id of the assistant data record (of that group unless 0) whose number is the cell text; 0L when none. */
    protected Object getAssistantBdVal(String column, String assistantKey, long assistantType, Object val) {
        QFilter filter = new QFilter("number", "=", String.valueOf(val));
        if (assistantType != 0L) {
            filter.and("group", "=", assistantType);
        }
        DynamicObject found = QueryServiceHelper.queryOne(assistantKey, "id", new QFilter[]{filter});
        return found == null ? 0L : found.get("id");
    }

    // ---------------------------------------------------------------- matching lines to rows

    protected void addUniqueColumn(List<String> uniqueColumnList) {
    }

    protected List<String> getUniqueColumnList() {
        if (uniqueColumns == null) {
            uniqueColumns = new ArrayList<>();
            addUniqueColumn(uniqueColumns);
        }
        return uniqueColumns;
    }

    protected abstract void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap);

    protected String getGroupVal(DynamicObject row, List<String> uniqueColumns) {
        List<String> parts = new ArrayList<>();
        for (String column : uniqueColumns) {
            parts.add(getGroupVal(row, column));
        }
        return String.join("|", parts);
    }

    /** The text a template cell holds for this row and column. */
    protected String getGroupVal(DynamicObject row, String column) {
        Object value = row.get(column);
        if (value instanceof DynamicObject) {
            String bdPro = getBdPro(column);
            return String.valueOf(StringUtils.isBlank(bdPro) ? ((DynamicObject) value).getPkValue() : ((DynamicObject) value).get(bdPro));
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }

    protected IDataEntityProperty findPro(String column) {
        return entryType().getProperty(column);
    }

    private DynamicObjectType entryType() {
        return getModel().getEntryEntity(getEntryKey()).getDynamicObjectType();
    }

    private static Map<Integer, String> columnKeys(Map<Integer, String> header) {
        Map<Integer, String> keys = new TreeMap<>();
        if (header != null) {
            for (Map.Entry<Integer, String> title : header.entrySet()) {
                Matcher m = KEY.matcher(title.getValue());
                if (m.find()) {
                    keys.put(title.getKey(), m.group(1));
                }
            }
        }
        return keys;
    }

    private static String cellOf(Map<Integer, String> cells, Map<Integer, String> columns, String column) {
        for (Map.Entry<Integer, String> c : columns.entrySet()) {
            if (c.getValue().equals(column)) {
                String text = cells.get(c.getKey());
                return text == null ? "" : text;
            }
        }
        return "";
    }
}
