// Stand-in for the vendor's AbstractBillImportEdit: export of a bill entry as an .xlsx template and import of it back.
package kd.scm.common.datahandle;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PriceProp;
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
 * through the bill toolbar "tbmain" is imported: each sheet line goes to the entry row with the same unique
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

    public String getEntryKey() {
        return "entryentity";
    }

    protected boolean isAddNew() {
        return true;
    }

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

    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
        List<String> columns = new ArrayList<>(excelData.getColumnKeyList());
        columns.removeIf(column -> findPro(column) == null);
        excelData.setColumnKeyList(columns);
    }

    /** Titles are the display names, "*" before mandatory ones (coloured too), "${key}" after when asked. */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        List<String> titles = new ArrayList<>();
        List<Integer> mustInput = new ArrayList<>();
        Map<String, String> mustMap = getMustInputProMap();
        List<String> columns = excelDataEntity.getColumnKeyList();
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            IDataEntityProperty pro = findPro(column);
            StringBuilder title = new StringBuilder();
            if (mustMap.containsKey(column)) {
                title.append('*');
                mustInput.add(i);
            }
            title.append(pro == null ? column : pro.getDisplayName().toString());
            if (excelDataEntity.isAddColumnKeyToHeader()) {
                title.append("${").append(column).append('}');
            }
            titles.add(title.toString());
        }
        excelDataEntity.setExcelHeader(titles);
        setColumnTitleColor(excelDataEntity, mustInput);
    }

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

    /** A cell of the template: base data by getBdPro, zero empty, yes/no, dates as text. */
    public Object getRowVal(DynamicObject col, String column, int index) {
        Object value = col.get(column);
        if (value instanceof DynamicObject) {
            String bdPro = getBdPro(column);
            return StringUtils.isBlank(bdPro) ? "" : ((DynamicObject) value).get(bdPro);
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            return d.signum() == 0 ? "" : d.setScale(getScale(col, column, index), RoundingMode.HALF_UP);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "AbstractBillImportEdit_4", RES)
                    : ResManager.loadKDString("否", "AbstractBillImportEdit_5", RES);
        }
        if (value instanceof Date) {
            String pattern = findPro(column) instanceof DateTimeProp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        return value == null ? "" : value;
    }

    protected String getBdPro(String column) {
        return "number";
    }

    /** Prices take the currency's price precision, amounts its amount precision, others 6. */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        IDataEntityProperty pro = findPro(column);
        DynamicObject currency = pro instanceof PriceProp || pro instanceof AmountProp ? getCurrency(rowIndex) : null;
        if (currency == null) {
            return 6;
        }
        return currency.getInt(pro instanceof PriceProp ? "priceprecision" : "amtprecision");
    }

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

    /** Column -> display name of the mandatory columns; none by default. */
    public Map<String, String> getMustInputProMap() {
        return new HashMap<>();
    }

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

    /** One cell turned into the field's value; null = leave the field as it is; problems go to msg. */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        IDataEntityProperty pro = findPro(column);
        if (pro == null) {
            return null;
        }
        String text = val == null ? "" : String.valueOf(val).trim();
        if (pro instanceof BasedataProp) {
            if (text.isEmpty()) {
                return 0L;
            }
            Object id;
            if (pro instanceof AssistantProp) {
                @SuppressWarnings("unchecked")
                Map<String, String> info = (Map<String, String>) assistantProMap.get(column);
                id = getAssistantBdVal(column, info.get("assistant_key"), Long.parseLong(info.get("assistant_type")), text);
            } else {
                id = getBdVal(column, (String) bdProMap.get(column), text);
            }
            if ("0".equals(String.valueOf(id))) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为“%2$s”的基础资料。", "AbstractBillImportEdit_13", RES),
                        pro.getDisplayName(), text)).append('\n');
            }
            return id;
        }
        if (text.isEmpty()) {
            if (getMustInputProMap().containsKey(column)) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。", "AbstractBillImportEdit_14", RES), pro.getDisplayName())).append('\n');
            }
            return null;
        }
        if (pro instanceof BooleanProp) {
            return getBooleanVal(pro, text, msg);
        }
        if (pro instanceof DecimalProp || pro instanceof IntegerProp || pro instanceof LongProp) {
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合数字格式。", "AbstractBillImportEdit_15", RES), pro.getDisplayName())).append('\n');
                return null;
            }
        }
        if (pro instanceof DateTimeProp) {
            return getLongDateVal(pro, text, msg);
        }
        if (pro instanceof DateProp) {
            return getDateVal(pro, text, msg);
        }
        return text;
    }

    protected Object getBooleanVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        String text = String.valueOf(val);
        if (ResManager.loadKDString("是", "AbstractBillImportEdit_4", RES).equals(text)) {
            return Boolean.TRUE;
        }
        if (ResManager.loadKDString("否", "AbstractBillImportEdit_5", RES).equals(text)) {
            return Boolean.FALSE;
        }
        msg.append(String.format(ResManager.loadKDString("属性“%1$s”只能输入是或者否。", "AbstractBillImportEdit_16", RES), pro.getDisplayName())).append('\n');
        return null;
    }

    protected Object getDateVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        return parseDate(pro, val, "yyyy-MM-dd", msg);
    }

    protected Object getLongDateVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        return parseDate(pro, val, "yyyy-MM-dd HH:mm:ss", msg);
    }

    private static Date parseDate(IDataEntityProperty pro, Object val, String pattern, StringBuilder msg) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(String.valueOf(val).trim());
        } catch (ParseException e) {
            msg.append(String.format(ResManager.loadKDString("属性“%1$s”不是合法的日期，格式：%2$s。", "AbstractBillImportEdit_17", RES), pro.getDisplayName(), pattern)).append('\n');
            return null;
        }
    }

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

    /** Key of each entry row (its unique column values) -> the row and its index. */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            String key = getGroupVal(rows.get(i), getUniqueColumnList());
            uniqueColumnColMap.put(key, rows.get(i));
            columnIndexMap.put(key, i);
        }
    }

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
