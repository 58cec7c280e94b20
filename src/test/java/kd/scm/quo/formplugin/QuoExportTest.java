/*
 * Drives the quote tool's Excel export and re-import through a HostExample session. export clicks
 * barexport and reads the file path from the shown output, upload hands a path to the tbmain
 * control, titles reads back the header row, and xlsx writes any grid of strings to a temporary
 * workbook. The first test exports, clears the model, and re-imports the same file, so the
 * restored values can only come from the file. The second test feeds hand-built sheets to check
 * each per-row refusal, and then a sheet that has no entry-ID column at all.
 */
package kd.scm.quo.formplugin;

import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.detail;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.model;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.open;
import static kd.scm.quo.formplugin.QuoToolBatchPluginTest.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import example.HostExample;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

// The quote tool's export/import file (QuoExport, joined into QuoToolBatchPlugin: barexport and the tbmain upload).
class QuoExportTest {

    private static String export(HostExample h) {
        String shown = h.step("{'click': 'barexport'}");
        assertTrue(shown.contains("url opened: "), shown);
        // 12 is the length of "url opened: ", so the substring starts at the path itself.
        return shown.substring(shown.indexOf("url opened: ") + 12).trim();
    }

    private static String upload(HostExample h, String path) {
        return h.step(JSONObject.fromObject("{'control': 'tbmain'}").element("upload", path));
    }

    private static List<String> titles(String path) throws IOException {
        List<String> titles = new ArrayList<>();
        // Reads only the first row of the first sheet, and every header cell must hold text for
        // getStringCellValue to succeed.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(path))) {
            for (Cell cell : wb.getSheetAt(0).getRow(0)) {
                titles.add(cell.getStringCellValue());
            }
        }
        return titles;
    }

    /**
     * Each array becomes one row and every cell is written as a string, so numbers arrive as text
     * and an empty array leaves an empty row.
     */
    private static String xlsx(String[]... lines) throws IOException {
        File file = File.createTempFile("quotetool", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < lines[r].length; c++) {
                    row.createCell(c).setCellValue(lines[r][c]);
                }
            }
            wb.write(out);
        }
        return file.getPath();
    }

    @Test
    void exportThenParseSameFile() throws IOException {
        HostExample h = open(scenario("INQ-001"));
        model(h).setValue("taxprice", new BigDecimal("113"), 0);
        model(h).setValue("note", "含运费", 0);
        String file = export(h);
        assertTrue(file.endsWith("我要报价.xlsx"));
        // Each header is the shown title, then '#', then the field key; the last column carries
        // the entry ID.
        assertEquals(Arrays.asList("序号#seq", "询价单号#billno", "物料名称#materialnametext", "物料描述#materialdesc", "计量单位#unit",
            "询价数量#qty", "含税单价#taxprice", "税率#taxrateid", "收货组织#entryrcvorg", "上轮报价#latestprice", "备注#note",
            "分录ID(不允许修改)#entryid"), titles(file));

        // Clearing the price and note means that row 0 can only get its values back from the
        // exported file.
        model(h).setValue("taxprice", null, 0);
        model(h).setValue("note", null, 0);
        String shown = upload(h, file);
        // Only row 0 was priced, so the other two data rows are reported as missing a tax price.
        assertTrue(shown.contains("第【2】行含税报价为空。") && shown.contains("第【3】行含税报价为空。"), shown);
        JSONObject line = JSONArray.fromObject(h.view().getPageCache().get("importData")).getJSONObject(0);
        assertEquals("{\"inquiryNo\":\"INQ-001\",\"quoprice\":\"113\",\"entryid\":\"1001\",\"seq\":\"1\",\"note\":\"含运费\",\"taxrateid\":1}",
            line.toString());
        // At the 13% rate, 113 tax-inclusive gives 113 / 1.13 = 100 as the net price on the next
        // line.
        assertEquals(0, new BigDecimal("113").compareTo(detail(h).get(0).getBigDecimal("taxprice")));
        assertEquals(0, new BigDecimal("100").compareTo(detail(h).get(0).getBigDecimal("price")));
        assertEquals("含运费", detail(h).get(0).getString("note"));

        // With taxtype1 "2" the export offers the net price column instead of the tax-inclusive
        // one.
        model(h).setValue("taxtype1", "2");
        List<String> extax = titles(export(h));
        assertTrue(extax.contains("单价#price") && !extax.contains("含税单价#taxprice"), extax.toString());
    }

    @Test
    void importChecks() throws IOException {
        HostExample h = open(scenario("INQ-001"));
        // 256 characters is one more than the 255-character note limit that the message reports.
        char[] longNote = new char[256];
        Arrays.fill(longNote, 'x');
        String shown = upload(h, xlsx(new String[] {"序号#seq", "含税单价#taxprice", "税率#taxrateid", "备注#note", "分录ID#entryid"},
            new String[] {"1", "113.456", "13", "ok", "1001"},
            new String[] {"2", "12元", "9", "", "1002"},
            new String[] {"3", "53", "6", new String(longNote), "1003"},
            new String[] {"5", "7", "13", "", ""},
            new String[] {}, // a blank line: the line after it still counts
            new String[] {"4", "9", "13", "", "9999"}));
        for (String msg : new String[] {"第1行含税报价【113.456】超过结算币别的精度【2】。", "第【2】行含税报价【12元】包含特殊字符、空格、英文或汉字。",
            "第2行的税率值在系统中不存在。", "第3行备注长度超过最大长度255。", "Excel中第[4]行没匹配到数据。"}) {
            assertTrue(shown.contains(msg), msg + " in " + shown);
        }
        // The precision overrun is reported, yet 113.456 is still written to row 0.
        assertEquals(0, new BigDecimal("113.456").compareTo(detail(h).get(0).getBigDecimal("taxprice")));
        // Row 2's "12元" is refused, so its tax price stays zero.
        assertEquals(0, detail(h).get(1).getBigDecimal("taxprice").signum());
        assertEquals(0, new BigDecimal("46.90").compareTo(detail(h).get(2).getBigDecimal("price")));
        assertEquals(2L, detail(h).get(2).getLong("taxrateid_id"));
        // The over-long note is not applied and row 3 keeps an empty note.
        assertEquals("", model(h).getValue("note", 2));
        assertEquals(1, JSONArray.fromObject(h.view().getPageCache().get("importData")).size());

        h = open(scenario("INQ-001"));
        shown = upload(h, xlsx(new String[] {"含税单价#taxprice", "备注#note"}, new String[] {"113", "ok"}));
        // A sheet without the entry-ID column is refused as a whole: importData stays empty and no
        // row is priced.
        assertTrue(shown.contains("error: 引入文件有误，请联系管理员处理。"), shown);
        assertEquals("[]", h.view().getPageCache().get("importData"));
        assertEquals(0, detail(h).get(0).getBigDecimal("taxprice").signum());
    }
}
