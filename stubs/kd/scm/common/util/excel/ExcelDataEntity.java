// Stand-in for the vendor's ExcelDataEntity: what an .xlsx export holds (columns, header, comments, rows).
package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelDataEntity {
    private String fileName = "export.xlsx";
    private List<String> columnKeyList = new ArrayList<>();
    private List<String> excelHeader;
    private boolean addColumnKeyToHeader = true;
    private Map<String, String> commentMap = new HashMap<>();
    private List<Integer> titleColorIndexes = new ArrayList<>();
    private List<List<Object>> dataList = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    /** Header titles end with "${key}" so an import finds each column's field again. */
    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    /** Titles, one per column; when null the column keys are written. */
    public List<String> getExcelHeader() {
        return excelHeader;
    }

    public void setExcelHeader(List<String> excelHeader) {
        this.excelHeader = excelHeader;
    }

    /** Column key -> note on its header cell. */
    public Map<String, String> getCommentMap() {
        return commentMap;
    }

    public void setCommentMap(Map<String, String> commentMap) {
        this.commentMap = commentMap;
    }

    /** Header columns shown in the mandatory colour. */
    public List<Integer> getTitleColorIndexes() {
        return titleColorIndexes;
    }

    public void setTitleColorIndexes(List<Integer> titleColorIndexes) {
        this.titleColorIndexes = titleColorIndexes;
    }

    /** One list of cell values per data line, in column order. */
    public List<List<Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<Object>> dataList) {
        this.dataList = dataList;
    }
}
