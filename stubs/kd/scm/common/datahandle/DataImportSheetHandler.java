// Stand-in for the vendor's DataImportSheetHandler: reads the first sheet of an uploaded .xlsx (Apache POI) as text cells.
package kd.scm.common.datahandle;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class DataImportSheetHandler {
    private final Map<Integer, Map<Integer, String>> rows = new TreeMap<>();

    /** Sheet row index -> (column index -> cell text); rows and cells without text are left out. */
    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }

    /** Reads the file (a path, or a file: URL) into getRows(). */
    public void read(String path) throws IOException {
        File file = path.startsWith("file:") ? new File(java.net.URI.create(path)) : new File(path);
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> cells = new TreeMap<>();
                for (Cell cell : row) {
                    String text = textOf(cell);
                    if (text != null && !text.trim().isEmpty()) {
                        cells.put(cell.getColumnIndex(), text.trim());
                    }
                }
                if (!cells.isEmpty()) {
                    rows.put(row.getRowNum(), cells);
                }
            }
        }
    }

    private static String textOf(Cell cell) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            default:
                return null;
        }
    }
}
