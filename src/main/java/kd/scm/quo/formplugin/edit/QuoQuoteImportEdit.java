/*
 * Converts the quotation's material entry rows to and from spreadsheet cells for the bill
 * import/export flow. On export, setColumn and removeUnValidColumnKey fix the column list,
 * setExcelHeader writes titles with '*' marks, and getRowVal turns each row value into cell text.
 * On import, validateImportData refuses the sheet when ladder pricing is on, groupEntryData keys
 * the rows of the newest turn by entry id, and getVal converts each cell by property type and
 * appends any errors to msg. No rows are added, and afterImport reruns the price calculation on
 * every row. The required-field map and the per-column scales are each cached on first use.
 */
package kd.scm.quo.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.datahandle.AbstractBillImportEdit;
import kd.scm.common.datahandle.DataImportSheetHandler;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * 报价单—数据导入插件
 */
public class QuoQuoteImportEdit extends AbstractBillImportEdit {
    private static final Log log = LogFactory.getLog(QuoQuoteImportEdit.class);

    @Override
    protected boolean validateImportData(DataImportSheetHandler handler) {
        // The ladder price flag is checked before the base validation, so with "1" nothing of the
        // sheet is validated or imported.
        Object openladder = getModel().getValue("openladder");
        if ("1".equals(openladder)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前报价单启用阶梯价，不允许引入报价信息。", "QuoQuoteImportEdit_16",
                            "scm-quo-formplugin", new Object[0]));
            return false;
        }

        return super.validateImportData(handler);
    }

    /**
     * Used for entry lookups, for the grid control in afterImport, and as the prefix of the key
     * that getMustInputProMap removes.
     */
    public String getEntryKey() {
        return "materialentry";
    }

    /**
     * Converts one imported cell for the given column and row index, appending errors to msg. Each
     * call queries the import templates again through getIsImportPros.
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
        List<String> proList = this.getIsImportPros();
        IDataModel model = getModel();
        //无税单价 含税单价 字段设置是否可编辑
        String taxType = model.getDataEntity().getString("taxtype");
        // Only one price column is taken from the sheet. For taxtype "2" taxprice is dropped and
        // price is imported; for any other taxtype price is dropped and taxprice is imported,
        // matching getCalPro.
        proList.removeIf(property -> "2".equals(taxType) ? "taxprice".equals(property) : "price".equals(property));
        String supCurrType = model.getDataEntity().getString("supcurrtype");
        // With supcurrtype "1" the quote currency column is never imported.
        if ("1".equals(supCurrType)) {
            proList.removeIf(property -> "quotecurr".equals(property));
        }
        // Columns not marked importable return null here, before the required-field check, so they
        // never raise a "must input" error.
        if (!proList.contains(column)) {
            return null;
        }
        // Remembers that the column is basedata, so an empty result can become 0L at the end.
        boolean isBd = false;
        Object returnVal = val;
        IDataEntityProperty pro = findPro(column);
        if (pro instanceof BasedataProp) {
            isBd = true;
            //辅助资料处理
            if (pro instanceof AssistantProp) {
                // assistantProMap comes from the base class; a column missing from it is skipped
                // as not importable.
                Map<String, String> assistantMap = (Map) assistantProMap.get(column);
                if (null == assistantMap) {
                    return null;
                }
                // 字段的值为空，则直接返回空
                if (val == null || StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    String assistantType = assistantMap.get("assistant_type");
                    String assistantKey = assistantMap.get("assistant_key");
                    // assistant_type is read as a long and passed with assistant_key to the base
                    // lookup.
                    returnVal = getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
                }
            } else {
                //基础资料处理
                String bdKey = bdProMap == null ? null : (String) bdProMap.get(column);
                // Without a basedata key in bdProMap the cell is ignored rather than reported.
                if (null == bdKey) {
                    return null;
                }
                // 字段的值为空，则直接返回空
                if (val == null || StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    // taxrateid and quotecurr go to the overrides of getBdVal below; other columns
                    // use the base lookup.
                    returnVal = getBdVal(column, bdKey, val);
                }
            }
            // A lookup that finds nothing returns 0 (getCurrItem and getTaxItem start from 0L).
            // For example, a quotecurr cell whose code matches no enabled currency gives 0, and
            // the raw cell text is put in the message.
            if ("0".equals(String.valueOf(returnVal))) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为“%2$s”的基础资料。",
                        "QuoQuoteImportEdit_0", "scm-quo-formplugin", new Object[0]), pro.getDisplayName(), val));
                msg.append('\n');
            }
        } else if (pro instanceof BooleanProp) {
            returnVal = getBooleanVal(pro, val, msg);
        } else if (pro instanceof DecimalProp) {
            // A blank numeric cell is read as "0", so decimal columns return zero and never reach
            // the required-field check as null.
            String decimalValStr = (val == null || String.valueOf(val).trim().length() <= 0) ? "0" : String.valueOf(val);
            try {
                // Text such as "12,5" or "abc" throws NumberFormatException here and is reported
                // in the catch block.
                BigDecimal decimalVal = new BigDecimal(decimalValStr);
                //控制小数位数
                if (pro instanceof PriceProp) {
                    // A negative price gets an error but is still returned as the parsed value
                    // below.
                    if (decimalVal.compareTo(BigDecimal.ZERO) < 0) {
                        msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能为负数。",
                                "QuoQuoteImportEdit_4", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
                        msg.append('\n');
                    } else {
                        // The scale comes from getScale with no row object; it is cached per
                        // column, so the first row's currency decides the precision for every row.
                        int priceprecision = this.getScale(null, column, index);
                        // Fraction digits are counted without trailing zeros. With precision 2,
                        // "12.3400" and "12.000" pass, while "12.345" is rejected. A value without '.',
                        // such as "1E+3", skips the check. The parsed value is still returned
                        // after an error is appended.
                        String[] split = decimalValStr.split("\\.");
                        if (split.length == 2) {
                            BigDecimal decimal = new BigDecimal(split[1]);
                            if (decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].replaceAll("0+$", "").length() > priceprecision) {
                                msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数。",
                                        "QuoQuoteImportEdit_5", "scm-quo-formplugin", new Object[0]), pro.getDisplayName(), priceprecision));
                                msg.append('\n');
                            }
                        }
                    }
                } else if (pro instanceof AmountProp) {
                    //单据金额
                }
                // Amounts and other decimals are returned as parsed, with no scale or sign check.
                returnVal = decimalVal;
            } catch (NumberFormatException e) {
                // On a format error returnVal keeps the raw cell text, which is not null, so no
                // required-field message follows.
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式。",
                        "QuoQuoteImportEdit_6", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
                msg.append('\n');
                log.error("属性{}数据格式不符合小数格式", pro.getDisplayName(), e);
            }
        } else if (pro instanceof DateProp) {
            // Plain date columns use the yyyy-MM-dd parser, and date-time columns use the long
            // format.
            returnVal = getDateVal(pro, val, msg);
        } else if (pro instanceof DateTimeProp) {
            returnVal = getLongDateVal(pro, val, msg);
        }
        //必填的值为空
        if (null == returnVal) {
            // A required empty field is reported only while msg has no text yet, so an earlier
            // message in the same builder suppresses it.
            Map<String, String> mustInputProMap = this.getMustInputProMap();
            if (null != mustInputProMap.get(column) && msg.length() == 0) {
                IDataEntityProperty prop = getModel().getDataEntityType().findProperty(column);
                if (null != prop) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。",
                            "QuoQuoteImportEdit_9", "scm-quo-formplugin", new Object[0]), pro.getDisplayName())).append('\n');
                }
            } else if (isBd) {
                // An empty basedata value becomes 0L when the column is not required or when an
                // earlier error was already recorded.
                returnVal = 0L;
            }
        }
        return returnVal;
    }

    /**
     * Parses a date-time cell; blank input returns null with no message.
     */
    protected Object getLongDateVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        if (val == null || String.valueOf(val).trim().isEmpty()) {
            return null;
        }
        String str = String.valueOf(val).trim();
        // '.', '|' and '/' separators are turned into '-', so a cell such as yyyy/MM/dd HH:mm:ss
        // parses like the dashed form.
        String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        df.setLenient(false);
        try {
            return df.parse(newStr);
        } catch (ParseException e) {
            msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss。",
                    "QuoQuoteImportEdit_8", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
            msg.append('\n');

            log.error("属性{}数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", pro.getDisplayName(), e);
        }
        // Reached only after a parse error, with the message already appended.
        return null;
    }

    /**
     * 获取日期属性的值
     *
     * @param pro
     * @param val
     * @param msg
     * @return
     */
    protected Object getDateVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        // Same separator rewrite and strict parse as getLongDateVal. parse(String) stops after the
        // date, so trailing text such as a time part is ignored.
        if (val != null && !String.valueOf(val).trim().isEmpty()) {
            String str = String.valueOf(val).trim();
            String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            df.setLenient(false);

            try {
                return df.parse(newStr);
            } catch (ParseException e) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd。",
                        "QuoQuoteImportEdit_7", "scm-quo-formplugin", new Object[0]), new Object[]{pro.getDisplayName()}));
                msg.append('\n');
                log.error("属性{}数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", pro.getDisplayName(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches the whole cell text against the localized yes/no words. Anything else, including a
     * null cell (read as "null"), appends an error and returns the original value unchanged.
     */
    protected Object getBooleanVal(IDataEntityProperty pro, Object val, StringBuilder msg) {
        if (ResManager.loadKDString("是", "QuoQuoteImportEdit_1",
                "scm-quo-formplugin", new Object[0]).equals(String.valueOf(val))) {
            return Boolean.TRUE;
        } else if (ResManager.loadKDString("否", "QuoQuoteImportEdit_2",
                "scm-quo-formplugin", new Object[0]).equals(String.valueOf(val))) {
            return Boolean.FALSE;
        } else {
            msg.append(String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否。",
                    "QuoQuoteImportEdit_3", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
            msg.append('\n');
        }
        return val;
    }

    @Override
    protected void addComment(Map<String, String> commentMap) {
        // Adds input hints for the tax rate (a percentage such as 13) and the currency code
        // columns on top of the base comments.
        super.addComment(commentMap);
        commentMap.put("taxrateid", ResManager.loadKDString("请输入税率值，示例： 税率百分之13，填写13。",
                "QuoQuoteImportEdit_10", "scm-quo-formplugin", new Object[0]));
        commentMap.put("quotecurr", ResManager.loadKDString("请输入币别编码，示例：CNY/USD/HKD。",
                "QuoQuoteImportEdit_11", "scm-quo-formplugin", new Object[0]));
    }

    /**
     * Holds the required fields. It is built on the first getMustInputProMap call and not reset
     * anywhere in this class.
     */
    private Map<String, String> mustInputProMap = null;

    /**
     * 获取到当前模板必填的字段
     */
    public Map<String, String> getMustInputProMap() {
        // Built once, so the taxtype at the first call decides which price key is removed. For
        // taxtype "2" the key removed is "materialentry.taxprice"; otherwise it is
        // "materialentry.price".
        if (null == mustInputProMap) {
            // 1. 根据模板查询到必填的字段
            mustInputProMap = getMustInputValByTemplate();
            // 2. 排除不可编辑的字段
            StringBuilder proKey = new StringBuilder();
            proKey.append(this.getEntryKey());
            proKey.append('.');
            proKey.append(getUnEditablePriceProByTaxType());
            mustInputProMap.remove(proKey.toString());
        }
        return mustInputProMap;
    }

    /**
     * 根据模板查询到当前单据的必填字段
     *
     * @return
     */
    private Map<String, String> getMustInputValByTemplate() {
        // Each result row is one field entry of an IMPT_ENTRY template for quo_quote. Required
        // entries are keyed by field number, and the value is the field's zh_CN display name.
        Map<String, String> mustInputValMap = new HashMap<>(8);

        QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
        filter.and("bizobject", "=", "quo_quote");
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template",
                "id,treeentryentity.entitynumber entitynumber,treeentryentity.ismustinput ismustinput", filter.toArray());
        if (templates.isEmpty()) {
            return mustInputValMap;
        }
        for (DynamicObject template : templates) {
            if (template.getBoolean("ismustinput")) {
                String entityNumber = template.getString("entitynumber");
                IDataModel model = this.getModel();
                // Display names are read from the first material entry row's type, so an empty
                // entry makes get(0) throw.
                String entityName = model.getEntryEntity("materialentry").get(0).getDataEntityType().getProperties().get(entityNumber).getDisplayName().getLocaleValue_zh_CN();
                mustInputValMap.put(entityNumber, entityName);
            }
        }
        return mustInputValMap;
    }

    /**
     * 根据不同的纳税类型，无税单价（price）与含税单价（taxprice）只能输入一个, 另一个在导入时默认0，后面根据汇率与税率计算
     * 不可编辑的明细字段
     */
    private String getUnEditablePriceProByTaxType() {

        // 税类型
        String taxType = this.getModel().getDataEntity().getString("taxtype");
        // Gives the opposite price field to the one imported in getVal. It is the field whose
        // required mark getMustInputProMap drops.
        StringBuilder proKey = new StringBuilder();
        // 纳税类型为2时含税单价不可编辑，否则无税单价不可编辑
        if ("2".equals(taxType)) {
            proKey.append("taxprice");
        } else {
            proKey.append("price");
        }
        return proKey.toString();
    }

    protected boolean isAddNew() {
        // 不允许添加新的行
        return false;
    }

    /**
     * 获取到导入的时候允许导入的字段
     */
    private List<String> getIsImportPros() {
        // Collects the importable field numbers from every matching template, so duplicates are
        // possible. With no template the list is empty and getVal ignores every column.
        List<String> proList = new ArrayList<>();
        QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
        filter.and("bizobject", "=", "quo_quote");
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template",
                "id,treeentryentity.entitynumber entitynumber,treeentryentity.isimport isimport", filter.toArray());
        if (templates.isEmpty()) {
            return proList;
        }
        for (DynamicObject template : templates) {
            if (template.getBoolean("isimport")) {
                proList.add(template.getString("entitynumber"));
            }
        }
        return proList;
    }

    /**
     * Shared calculator that afterImport applies to each row.
     */
    private MultCurrencyCalImpl cal = new MultCurrencyCalImpl();

    @Override
    protected void afterImport() {
        super.afterImport();
        // Each row is selected in the grid before proChanged runs for the price field from
        // getCalPro. An exception stops the loop, leaving later rows uncalculated, and is only
        // logged.
        EntryGrid grid = getControl(this.getEntryKey());
        try {
            IDataModel model = this.getModel();
            String calPro = this.getCalPro();
            int rowCount = model.getEntryRowCount(this.getEntryKey());
            for (int i = 0; i < rowCount; i++) {
                grid.selectRows(i, true);
                cal.proChanged(this.getModel(), this.getEntryKey(), calPro);
            }
        } catch (Exception e) {
            BizLog.log("after import error:" + e.getMessage());
        }
        // Cleared after every import, even when the recalculation failed.
        notNewPurListIdColMap.clear();
    }

    @Override
    protected String getGroupVal(DynamicObject col, String pro) {
        // Gives the row id as the entryid group value. It matches the id that getRowVal exports,
        // so a returned sheet maps back to the same row.
        if ("entryid".equals(pro)) {
            return String.valueOf(col.get("id"));
        }
        return super.getGroupVal(col, pro);

    }

    // 不是最新版本的采购清单行时的数据
    public Map<String, DynamicObject> notNewPurListIdColMap = new HashMap<>(8);

    /**
     * 根据不同的纳税类型，获取导入后用于联动计算的单价字段
     */
    private String getCalPro() {
        IDataModel model = this.getModel();
        String taxType = model.getDataEntity().getString("taxtype");
        String calPro = "";
        // Returns the price field that getVal imports for this tax type, so the recalculation
        // starts from the imported value.
        if ("2".equals(taxType)) {
            calPro = "price";
        } else {
            calPro = "taxprice";
        }
        return calPro;
    }

    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        super.addUniqueColumn(uniqueColumnList);
        // entryid joins the base unique columns, so rows are matched by the exported entry id.
        uniqueColumnList.add("entryid");
    }

    @Override
    protected Object getBdVal(String column, String bdKey, Object val) {
        // Tax rate and currency cells hold a rate value and a currency code rather than a basedata
        // number, so they get their own lookups.
        if (column.equals("taxrateid")) {
            return this.getTaxItem(val, bdKey);
        }
        if (column.equals("quotecurr")) {
            return this.getCurrItem(val, bdKey);
        }
        return super.getBdVal(column, bdKey, val);
    }

    /**
     * Finds an enabled record of bdKey by exact number. It returns 0L when none matches, which
     * getVal reports as missing basedata.
     */
    private Object getCurrItem(Object val, String bdKey) {
        Object currItemId = 0L;
        QFilter filter = new QFilter("number", "=", val);
        filter.and(new QFilter("enable", "=", "1"));//1为有效
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{filter});
        if (null != obj) {
            currItemId = obj.get("id");
        }
        return currItemId;
    }

    /**
     * 获取税率的值
     *
     * @param val
     * @param bdKey
     * @return
     */
    private Object getTaxItem(Object val, String bdKey) {
        // The cell must be numeric: "13" becomes 13 and is compared with the taxrate field.
        // Non-numeric text is logged and returns 0L.
        Object taxItemId = 0L;
        try {
            val = new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            log.error("获取税率值异常", e);
            return taxItemId;
        }
        IDataModel model = this.getModel();
        Date billDate = (Date) model.getValue("billdate");
        // A rate applies when it became active on or before the bill date and either has no expiry
        // or expires after that date.
        QFilter activeQfilter = new QFilter("activedate", "<=", billDate);
        QFilter expQfilter = new QFilter("expdate", ">", billDate);
        expQfilter = QFilter.isNull("expdate").or(expQfilter);
        QFilter dataQFilter = expQfilter.and(activeQfilter);
        QFilter filter = new QFilter("taxrate", "=", val);
        filter.and(new QFilter("enable", "=", "1"));//1为有效
        filter.and(dataQFilter);
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{filter});
        if (null != obj) {
            taxItemId = obj.get("id");
        }
        return taxItemId;
    }

    /**
     * 需要额外增加两列：entryid分录ID，materialmodel规格型号
     */
    @Override
    protected void setColumn(ExcelDataEntity excelData) {
        // Adds the entry id and material model columns after the base columns, then drops unwanted
        // ones.
        super.setColumn(excelData);
        List<String> isExportProList = new ArrayList<>(excelData.getColumnKeyList());
        isExportProList.add("entryid");
        isExportProList.add("materialmodel");
        excelData.setColumnKeyList(isExportProList);
        // 去掉不需要导出的字段
        this.removeUnValidColumnKey(excelData);
    }

    /**
     * Produces the exported text for one cell. entryid gives the row id, materialmodel gives the
     * material's modelnum ("" without a material), and other columns are formatted by value type.
     */
    public Object getRowVal(DynamicObject col, String column, int index) {
        Object val = "";
        Object columnVal = null;
        if ("entryid".equals(column)) {
            val = col.getLong("id");
        } else if ("materialmodel".equals(column)) {
            DynamicObject material = col.getDynamicObject("material");
            if (null == material) {
                return "";
            }
            val = material.get("modelnum");
        } else {
            try {
                columnVal = col.get(column);
            } catch (Exception e) {
                // A failed read is only logged, and the cell exports as "".
                BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s。",
                        "QuoQuoteImportEdit_12", "scm-quo-formplugin", new Object[0]), e.getMessage()));
            }
            if (columnVal == null) {
                val = "";
            } else if (null != columnVal && columnVal instanceof DynamicObject) {
                // The tax rate exports as its plain rate so it can be typed back. For example,
                // 13.000000 becomes "13", matching getTaxItem's input.
                if (column.equals("taxrateid")) {
                    val = ((DynamicObject) columnVal).getBigDecimal("taxrate");
                    val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
                } else {
                    String bdPro = this.getBdPro(column);
                    // Other basedata exports the field named by getBdPro; FlexProp columns give ""
                    // there and export blank.
                    val = StringUtils.isBlank(bdPro) ? "" : ((DynamicObject) columnVal).get(this.getBdPro(column));
                }
            } else if (columnVal instanceof BigDecimal) {
                val = this.transBigDecimal((BigDecimal) columnVal, col, column, index);
            } else if (columnVal instanceof Boolean) {
                val = this.transBoolean((Boolean) columnVal);
            } else if (columnVal instanceof Date) {
                IDataEntityProperty pro = findPro(column);
                val = this.transDate(pro, (Date) columnVal);
            } else {
                val = columnVal;
            }
        }
        return val;
    }

    /**
     * 转换bigDecimal类型数据
     *
     * @param col
     * @param columnVal
     * @return
     */
    private Object transBigDecimal(BigDecimal columnVal, DynamicObject col, String column, int index) {
        // Zero exports as a blank cell, which getVal reads back as zero. Other values are rounded
        // half up to the column scale; 12.345 with scale 2 gives 12.35.
        if (columnVal.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        }
        return columnVal.setScale(this.getScale(col, column, index), RoundingMode.HALF_UP);
    }

    /**
     * 转换时间数据
     *
     * @param pro
     * @param columnVal
     * @return
     */
    private Object transDate(IDataEntityProperty pro, Date columnVal) {
        if (pro instanceof DateTimeProp) {
            // Date-time columns use the property's own format; plain dates use yyyy-MM-dd, the
            // pattern getDateVal parses.
            return ((DateTimeProp) pro).getDateFormat().format(columnVal);
        }
        return DateUtil.date2str(columnVal, "yyyy-MM-dd");
    }

    /**
     * 转换掉boolean值
     *
     * @param columnVal
     * @return
     */
    private String transBoolean(Boolean columnVal) {
        // Uses the same resource keys as getBooleanVal, so exported booleans import back
        // unchanged.
        if (columnVal) {
            return ResManager.loadKDString("是", "QuoQuoteImportEdit_1",
                    "scm-quo-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("否", "QuoQuoteImportEdit_2",
                    "scm-quo-formplugin", new Object[0]);
        }
    }

    /**
     * 单据的价格精度
     */
    public Map<String, Integer> proScaleMap = new HashMap<>(8);

    /**
     * 控制字段精度：单价取币别单价精度，金额取币别金额精度
     *
     * @param col
     * @param column
     * @return
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        // The first result for a column is cached and reused for every row, so later rows'
        // currencies are not consulted.
        Integer cacheScale = proScaleMap.get(column);
        if (null != cacheScale) {
            return cacheScale;
        }
        // Six places apply to non-price, non-amount columns and to rows without a currency.
        int scale = 6;// 默认6位
        IDataEntityProperty pro = findPro(column);
        // 获取精度
        if (pro instanceof PriceProp) {
            // 报价单单价精度
            DynamicObject currency = this.getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("priceprecision");
            }
        } else if (pro instanceof AmountProp) {
            // 报价单金额精度
            DynamicObject currency = this.getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("amtprecision");
            }
        }
        proScaleMap.put(column, scale);
        return scale;
    }

    /**
     * 设置模板时，不需要导出的字段
     *
     * @param excelData
     */
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
        // Keeps entryid and materialmodel, drops columns with no property on the bill, then drops
        // a fixed list of result, confirmation and computed columns.
        IDataModel model = this.getModel();
        List<String> needRemoveColumn = new ArrayList<>();
        for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
            String column = excelData.getColumnKeyList().get(i);
            if ("entryid".equals(column) || "materialmodel".equals(column)) {
                continue;
            }
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            if (null == pro) {
                needRemoveColumn.add(column);
            }
        }
        // 不需要导出的字段
        needRemoveColumn.add("entryquotation");
        needRemoveColumn.add("amount");
        needRemoveColumn.add("taxrate");
        needRemoveColumn.add("tax");
        needRemoveColumn.add("taxamount");
        needRemoveColumn.add("result");
        needRemoveColumn.add("cfmqty");
        needRemoveColumn.add("cfmtaxrate");
        needRemoveColumn.add("cfmprice");
        needRemoveColumn.add("cfmtaxprice");
        needRemoveColumn.add("cfmtaxrateid");
        needRemoveColumn.add("cfmnote");
        needRemoveColumn.add("entrystatus");
        if (needRemoveColumn.size() == 0) {
            return;
        }
        List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        newColumnKeyList.removeAll(needRemoveColumn);
        // distinct removes repeated keys and keeps the first occurrence in its original position.
        newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
        excelData.setColumnKeyList(newColumnKeyList);
    }

    /**
     * 按照ID进行分组
     *
     * @param uniqueColumnColMap
     * @param columnIndexMap
     */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        // Only rows of the highest turn are matched. A blank newestturns counts as 1, and an empty
        // entry makes Collections.max throw.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(this.getEntryKey());
        List<Integer> turnsList = new ArrayList<>();
        for (DynamicObject row : rows) {
            String newestturns = row.getString("newestturns");
            turnsList.add(Integer.valueOf(StringUtils.isBlank(newestturns) ? "1" : newestturns));
        }
        // With turns 1, 2 and 2 the maximum is 2, so only the second and third rows are keyed.
        Integer maxTurns = Collections.max(turnsList);
        List<String> uniqueColumnList = getUniqueColumnList();
        int rowIndex = 0;
        DynamicObjectCollection cols = this.getModel().getEntryEntity(this.getEntryKey());
        for (DynamicObject col : cols) {
            String turnsValue = col.getString("newestturns");
            Integer newestturns = Integer.valueOf(StringUtils.isBlank(turnsValue) ? "1" : turnsValue);
            if (newestturns.equals(maxTurns)) {
                String valStr = getGroupVal(col, uniqueColumnList);
                uniqueColumnColMap.put(valStr, col);
                columnIndexMap.put(valStr, rowIndex);
            }
            // rowIndex counts every row, so the stored index is the row's real position even when
            // earlier rows are skipped.
            rowIndex++;
        }
    }

    /**
     * 设置导出模板表头字段 为必录字段添加*号标识。
     *
     * @param excelDataEntity
     * @param model
     * @throws IOException
     */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        // Builds one title per column, collecting the indexes to be coloured as required.
        List<String> columnTitleList = new ArrayList<>();
        int columnIndex = 0;
        List<Integer> mustInputIndexList = new ArrayList<>();
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = excelDataEntity.getColumnKeyList().get(i);
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            StringBuilder headTitleSb = new StringBuilder();
            if (null != pro) {
                String taxType = model.getDataEntity().getString("taxtype");
                // The '*' goes on the price column that getVal imports: taxprice for taxtype 1 or
                // 3, price for taxtype 2.
                if (("1".equals(taxType) || "3".equals(taxType)) && "taxprice".equals(column)) {
                    headTitleSb.append('*');
                    mustInputIndexList.add(columnIndex);
                }
                if ("2".equals(taxType) && "price".equals(column)) {
                    headTitleSb.append('*');
                    mustInputIndexList.add(columnIndex);
                }
                //税率标记为必填
                if ("taxrateid".equals(column)) {
                    // The tax rate column is coloured as required but gets no '*' in its title.
                    mustInputIndexList.add(columnIndex);
                }
                headTitleSb.append(pro.getDisplayName());
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    // Appends the field key in "${...}" so the column can be matched by key.
                    headTitleSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitleSb.toString());
                // columnIndex advances only for columns that get a title, so coloured indexes stay
                // aligned with columnTitleList.
                columnIndex++;
            } else if (column.equals("entryid")) {
                // The entry id title is marked and coloured because import matches rows by it.
                headTitleSb.append(ResManager.loadKDString("*(勿改勿删)", "QuoQuoteImportEdit_13", "scm-quo-formplugin", new Object[0]));
                mustInputIndexList.add(columnIndex);
                headTitleSb.append(ResManager.loadKDString("报价单分录ID", "QuoQuoteImportEdit_14", "scm-quo-formplugin", new Object[0]));
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitleSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitleSb.toString());
                columnIndex++;
            } else if (column.equals("materialmodel")) {
                headTitleSb.append(ResManager.loadKDString("规格型号", "QuoQuoteImportEdit_15", "scm-quo-formplugin", new Object[0]));
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitleSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitleSb.toString());
                columnIndex++;
            }
        }
        excelDataEntity.setExcelHeader(columnTitleList);
        // Colours the titles at the collected indexes.
        this.setColumnTitleColor(excelDataEntity, mustInputIndexList);
    }

    /**
     * 获取单据属性的基础资料值
     *
     * @param column
     * @return
     */
    protected String getBdPro(String column) {
        // Chooses the basedata field that getRowVal exports: "number" for non-basedata, "" for
        // FlexProp, the number property otherwise, and the display property for entryrcvorg. A
        // basedata property without that property also gives "".
        String bdMatchPro = "number"; // 编号
        IDataEntityProperty pro = findPro(column);
        if (pro instanceof BasedataProp) {
            if (pro instanceof FlexProp) { // 配置化自定义基础资料的取值方式不同
                return "";
            }
            IDataEntityProperty numbProp = ((BasedataProp) pro).getNumbProp();
            if (pro.getName().equals("entryrcvorg")) {
                numbProp = ((BasedataProp) pro).getDispProp();
            }
            bdMatchPro = (numbProp != null ? numbProp.getName() : "");
        }
        return bdMatchPro;
    }


}
