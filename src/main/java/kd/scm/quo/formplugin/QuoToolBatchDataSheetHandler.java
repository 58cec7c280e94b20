package kd.scm.quo.formplugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Reads the first sheet of an uploaded quote tool workbook (.xlsx): row index -> column index ->
 * cell text. Blank cells and rows are left out; the rows kept are numbered one after another.
 */
public class QuoToolBatchDataSheetHandler {

    private final String filePath;

    public QuoToolBatchDataSheetHandler(String filePath) {
        this.filePath = filePath;
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new FileInputStream(filePath); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> cells = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        cells.put(cell.getColumnIndex(), text);
                    }
                }
                if (!cells.isEmpty()) {
                    rows.put(rows.size(), cells);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取引入文件失败：%s", "QuoToolBatchDataSheetHandler_0",
                "scm-quo-formplugin"), e.getMessage()));
        }
        return rows;
    }
}
