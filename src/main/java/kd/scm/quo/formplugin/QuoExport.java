/*
 * Moves a form's quotation entry to and from Excel. export writes every row of the given entry to
 * a workbook through QuoExportExcelDataEntityServiceImp. It drops columns listed in a fixed set or
 * tied to the tax type, and titles each kept column as name#key. parseImportData reads such a
 * sheet back: it finds columns by the key after '#', looks up the inquiry bill number and tax-rate
 * ids, and returns one JSON object per data row. Both paths share the model, view, entry key and
 * tax type given to the constructor.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.quo.common.QuoExportExcelDataEntityServiceImp;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @description 询价供应商 我要报价 导出
 */
public class QuoExport{

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Separator between the display name and the field key in each exported header, and the marker
     * parseImportData splits on to locate columns.
     */
    private static final String PARTITION = "#";

    private IDataModel model;
    private IFormView view;
    //引入分录
    private String entryentity;
    //税类型
    private String taxType;


    /**
     * Only stores the references. The entry key must name an entry on the model's data entity, and
     * taxType decides which price column is exported.
     */
    public QuoExport(IDataModel model, IFormView view, String entryentity, String taxType){
        this.model = model;
        this.view = view;
        this.entryentity = entryentity;
        this.taxType = taxType;
    }

    public void export() {
        int rowcount = this.model.getEntryRowCount(entryentity);
        // The whole entry collection goes to the wrapper, so every row is exported.
        DynamicObjectCollection rows = this.model.getDataEntity().getDynamicObjectCollection(entryentity);
        int[] selectRows = new int[rowcount];
        for (int i = 0; i < rowcount; i += 1) {
            selectRows[i] = i;
        }
        try {
            List<String> mustInputsPros = new ArrayList(2);
            mustInputsPros.add("taxprice");
            mustInputsPros.add("price");
            Set<String> noNeedExportProps = getNoNeedExportProps();
            // With taxType "1" or "3", taxprice is kept and price is hidden; with "2" it is the
            // reverse; any other value keeps both columns.
            if ("1".equals(taxType)
                    || "3".equals(taxType)) {
                // 单价列不导出，含税单价列导出
                noNeedExportProps.add("price");
            }
            if ("2".equals(taxType)) {
                // 含税单价列不导出，单价列导出
                noNeedExportProps.add("taxprice");
            }
            IExcelDataEntityService service = this.getExcelDataEntityService();
            // The callback edits the column list in place and returns null; the service then
            // writes the remaining columns in their new order.
            ExcelDataEntity excelDataEntity = service.wrapExcelDataEntity(rows, (items) -> {
                Iterator<ControlAp<?>> iterator = items.iterator();
                //备注、分录id 需导出到列表最后
                ControlAp<?>[] endList = new ControlAp[2];
                while (iterator.hasNext()) {
                    ControlAp item = (ControlAp) iterator.next();
                    // A column is dropped when its key is listed in the set, is null, or contains
                    // an underscore with "id" as the second part; for example, "material_id"
                    // splits into material and id.
                    boolean isNotNeed = noNeedExportProps.contains(item.getKey())
                            || item.getKey() == null
                            || item.getKey().split("_").length > 1 && "id".equals(item.getKey().split("_")[1]);
                    if (isNotNeed) {
                        //不导出的列移除，备注和分录id留待放到最后
                        if ("note".equals(item.getKey())) {
                            // Dropped columns are removed from their position. note and entryid
                            // are renamed and held in endList so they are appended last, note
                            // before entryid.
                            item.setName(new LocaleString(MessageFormat.format("{0}{1}{2}{3}", item.getName().getLocaleValue(), "", QuoExport.PARTITION, item.getKey())));
                            endList[0] = item;
                        } else if ("entryid".equals(item.getKey())) {
                            // entryid is the column parseImportData uses to match sheet rows back
                            // to entry rows, so its header carries the "not allowed to modify"
                            // suffix.
                            item.setName(new LocaleString(MessageFormat.format("{0}{1}{2}{3}", item.getName().getLocaleValue(), ResManager.loadKDString("(不允许修改)","QuoToolBatchImportPlugin_4", "scm-quo-formplugin"), QuoExport.PARTITION, item.getKey())));
                            endList[1] = item;
                        }
                        iterator.remove();
                        continue;
                    } else {
                        // A kept column's header becomes its name followed by # and its key, so
                        // the key survives the round trip through Excel.
                        item.setName(new LocaleString(MessageFormat.format("{0}{1}{2}{3}", item.getName().getLocaleValue(), "", QuoExport.PARTITION, item.getKey())));
                    }
                }
                //将备注、分录id放到最后
                for (ControlAp<?> entityItem : endList) {
                    if (entityItem != null) {
                        items.add(entityItem);
                    }
                }
                return null;
            });
            excelDataEntity.setFileName(ResManager.loadKDString("我要报价.xlsx","QuoToolBatchImportPlugin_2", "scm-quo-formplugin"));
            ExcelUtil.exportExcel(this.view, excelDataEntity);
        } catch (Exception e) {
            // Any failure while building or exporting is shown as the exception message inside the
            // localized failure text; it is not passed on to the caller.
            view.showMessage(String.format(ResManager.loadKDString("导出失败。%1$s","QuoToolBatchImportPlugin_3", "scm-quo-formplugin")
                    , e.getMessage()));
        }
    }

    /**
     * Fixed keys hidden from the export. A new set is built on each call, so export can add the
     * tax-dependent price key without affecting later exports.
     */
    private Set<String> getNoNeedExportProps() {
        Set<String> noNeedExportProps = new HashSet(32);
        noNeedExportProps.add("quotecurr");
        noNeedExportProps.add("minorderqty");
        noNeedExportProps.add("purleadday");
        noNeedExportProps.add("newprice");
        noNeedExportProps.add("minprice");
        noNeedExportProps.add("maxprice");
        noNeedExportProps.add("refprice");
        noNeedExportProps.add("taxtype");
        noNeedExportProps.add("materialname");
        noNeedExportProps.add("goods");
        noNeedExportProps.add("goodsname");
        noNeedExportProps.add("goodsmodel");
        noNeedExportProps.add("goodsdesc");
        noNeedExportProps.add("quoteqty");
        noNeedExportProps.add("id");
        noNeedExportProps.add("srcentryid");
        noNeedExportProps.add("taxrate");
        noNeedExportProps.add("entryid");
        noNeedExportProps.add("exrate");
        noNeedExportProps.add("material");
        noNeedExportProps.add("prbillno");
        noNeedExportProps.add("newestturns");
        noNeedExportProps.add("entryquotation");
        return noNeedExportProps;
    }

    private IExcelDataEntityService getExcelDataEntityService() {
        return new QuoExportExcelDataEntityServiceImp();
    }

    /**
     * Row 0 is the title row and data rows start at index 1. With only a title row, or no rows, an
     * empty array is returned.
     */
    protected JSONArray parseImportData(QuoToolBatchDataSheetHandler handler) {
        JSONArray ja = new JSONArray();
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        if (rows.size() > 1) {
            List<Long> entryIds = new ArrayList();
            int entryIdInx = -1;
            int priceInx = -1;
            int noteInx = -1;
            int seqIdx = -1;
            int taxrateidIdx = -1;
            Map<Integer, String> titleRow = rows.get(0);
            Iterator<Map.Entry<Integer, String>> titleIterator = titleRow.entrySet().iterator();

            // 标题格式为 名称#字段标识，按字段标识定位列
            while (titleIterator.hasNext()) {
                Map.Entry<Integer, String> entry = titleIterator.next();
                // Titles without '#' are ignored, so a column whose header was edited loses its
                // key.
                if (entry.getValue() != null && entry.getValue().split("#").length > 1) {
                    String colName = entry.getValue().split("#")[1];
                    if ("entryid".equals(colName)) {
                        entryIdInx = entry.getKey();
                    }

                    if ("price".equals(colName)) {
                        priceInx = entry.getKey();
                    }

                    // price and taxprice share one index. If both columns exist, whichever comes
                    // later in the title iteration wins.
                    if ("taxprice".equals(colName)) {
                        priceInx = entry.getKey();
                    }

                    if ("note".equals(colName)) {
                        noteInx = entry.getKey();
                    }

                    if ("seq".equals(colName)) {
                        seqIdx = entry.getKey();
                    }

                    if ("taxrateid".equals(colName)) {
                        taxrateidIdx = entry.getKey();
                    }
                }
            }

            // An entryid column and a price column are both required; without either the user sees
            // an error notification and gets an empty array.
            if (entryIdInx != -1 && priceInx != -1) {
                Iterator<Map.Entry<Integer, Map<Integer, String>>> rowIterator = rows.entrySet().iterator();

                while (rowIterator.hasNext()) {
                    Map.Entry<Integer, Map<Integer, String>> row = rowIterator.next();
                    if (row.getKey() > 0 && entryIdInx > -1) {
                        String val = row.getValue().get(entryIdInx);
                        if (val != null) {
                            // Entry id cells must hold whole numbers, since Long.valueOf parses
                            // them.
                            entryIds.add(Long.valueOf(val));
                        }
                    }
                }

                // One query finds the inquiry that owns any of these entry ids. Its billno is put
                // on every output object, so the whole sheet is treated as one inquiry. If no
                // inquiry is found, the array stays empty.
                DynamicObject quoteDyn = QueryServiceHelper.queryOne("quo_inquiry", "billno", new QFilter[]{new QFilter("materialentry.id", "in", entryIds)});
                if (quoteDyn != null) {
                    String inquiryNo = quoteDyn.getString("billno");

                    // Rows are read by index from 1 to size-1, which assumes the row keys run
                    // without gaps.
                    for (int i = 1; i < rows.size(); ++i) {
                        JSONObject jo = new JSONObject();
                        Map<Integer, String> row = rows.get(i);
                        if (row != null) {
                            String price = row.get(priceInx);
                            String entryid = row.get(entryIdInx);
                            Long taxrateid = (Long) this.getTaxItem(row.get(taxrateidIdx), "bd_taxrate");
                            // A row with no entry id is only logged with its index and produces no
                            // object.
                            if (null == entryid) {
                                String msg = String.format(ResManager.loadKDString("第%d行分录id为空。","QuoToolBatchImportPlugin_7", "scm-quo-formplugin"), i);
                                this.log.error(msg);
                            } else {
                                jo.put("inquiryNo", inquiryNo);
                                // A missing price becomes an empty string. A missing seq or note
                                // stays null, and a missing tax rate becomes 0.
                                jo.put("quoprice", price == null ? "" : price);
                                jo.put("entryid", entryid);
                                jo.put("seq", row.get(seqIdx));
                                jo.put("note", row.get(noteInx));
                                jo.put("taxrateid", taxrateid);
                                ja.add(jo);
                            }
                        }
                    }
                }

                return ja;
            } else {
                this.view.showErrorNotification(ResManager.loadKDString("引入文件有误，请联系管理员处理。","QuoToolBatchImportPlugin_6", "scm-quo-formplugin"));
                return ja;
            }
        } else {
            return ja;
        }
    }

    /**
     * Maps a tax-rate cell to the id of an enabled bd_taxrate record with that rate; for example,
     * "13" becomes BigDecimal 13 and is queried with enable "1". Returns 0L when no record
     * matches, or when the text is not a number. A missing cell arrives as null, String.valueOf
     * turns it into "null", and BigDecimal parsing fails.
     */
    private Object getTaxItem(Object val, String bdKey) {
        Object taxItemId = 0L;

        try {
            val = new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            return taxItemId;
        }

        QFilter filter = new QFilter("taxrate", "=", val);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[]{filter});
        if (null != obj) {
            taxItemId = obj.get("id");
        }

        return taxItemId;
    }
}
