// Stand-in for the vendor's ExcelUtil: writes an ExcelDataEntity as .xlsx (Apache POI) and hands the file to the view.
package kd.scm.common.util.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

public class ExcelUtil {

    /**
     * Row 0 holds the titles (mandatory ones in red, notes as cell comments), then one row per data line.
     * Numbers other than Long are numeric cells; Long (ids) and the rest are text. The file goes to a new
     * folder under the system temp dir and its path to view.openUrl.
     */
    public static void exportExcel(IFormView view, ExcelDataEntity data) {
        List<String> keys = data.getColumnKeyList();
        List<String> titles = data.getExcelHeader() != null ? data.getExcelHeader() : keys;
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Sheet1");
            CellStyle must = wb.createCellStyle();
            Font red = wb.createFont();
            red.setColor(IndexedColors.RED.getIndex());
            must.setFont(red);
            CreationHelper helper = wb.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Row head = sheet.createRow(0);
            for (int i = 0; i < titles.size(); i++) {
                Cell cell = head.createCell(i);
                cell.setCellValue(titles.get(i));
                if (data.getTitleColorIndexes().contains(i)) {
                    cell.setCellStyle(must);
                }
                String note = i < keys.size() ? data.getCommentMap().get(keys.get(i)) : null;
                if (note != null) {
                    ClientAnchor anchor = helper.createClientAnchor();
                    anchor.setCol1(i);
                    anchor.setCol2(i + 3);
                    anchor.setRow1(0);
                    anchor.setRow2(4);
                    Comment comment = drawing.createCellComment(anchor);
                    comment.setString(helper.createRichTextString(note));
                    cell.setCellComment(comment);
                }
            }
            for (int r = 0; r < data.getDataList().size(); r++) {
                Row row = sheet.createRow(r + 1);
                List<Object> values = data.getDataList().get(r);
                for (int c = 0; c < values.size(); c++) {
                    Object value = values.get(c);
                    if (value instanceof Number && !(value instanceof Long)) {
                        row.createCell(c).setCellValue(new BigDecimal(value.toString()).doubleValue());
                    } else if (value != null && !"".equals(value)) {
                        row.createCell(c).setCellValue(String.valueOf(value));
                    }
                }
            }
            Path file = Files.createTempDirectory("kdexcel").resolve(data.getFileName());
            try (OutputStream out = Files.newOutputStream(file)) {
                wb.write(out);
            }
            view.openUrl(file.toString());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
