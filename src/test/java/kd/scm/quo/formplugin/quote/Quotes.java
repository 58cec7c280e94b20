/*
 * Builds the host scenarios shared by the quote tests and handles the Excel files that the tests
 * exchange with the page. open wraps the single-quoted RECORDS into a full scenario fixed to user
 * 71 of partner 5001 and a set clock, loads it into a fresh HostExample and opens the form; bill
 * opens one quote by pk. exported finds the workbook the page last handed over by scanning the
 * output. cells reads a workbook back as text, and workbook and change write new temporary .xlsx
 * files for upload, each marked for deletion when the JVM exits.
 */
package kd.scm.quo.formplugin.quote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import example.HostExample;

/**
 * Quotes of partner 5001 (1001 opened, taxtype 1, rows of turn 2 and a superseded row of turn 1; 1002 opened by hand,
 * taxtype 2, settlement currency; 1003 not opened) and partner 5002's 1004; tax rates 13 and 6 in force, 9 expired.
 */
final class Quotes {
    /**
     * Fragment shared by the current-turn rows (newest turn 2, entry status A); row 2004 carries
     * turn 1 and status B instead.
     */
    private static final String ROW2 = "'newestturns':'2','entrystatus':'A',";
    /**
     * Ends on the taxrateid key, so every use must be followed directly by a tax rate id; for
     * example, ROW + "11," points at bd_taxrate record 11.
     */
    private static final String ROW = "'unit':30,'quotecurr':1,'ispresent':false,'taxrateid':";
    /**
     * Single-quoted JSON without outer braces, which open wraps in 'records':{...}. The rate 9
     * record (id 13) has an expdate before the scenario clock, and HKD has enable '0'; the import
     * test relies on both. The import template marks price and taxrateid as must-input and qty as
     * not importable.
     */
    static final String RECORDS = "'bos_user':[{'id':71,'bizpartner':5001},{'id':72,'bizpartner':5002}],"
        + "'bd_currency':[{'id':1,'number':'CNY','priceprecision':4,'amtprecision':2,'enable':'1'},"
        + "{'id':2,'number':'USD','priceprecision':2,'amtprecision':2,'enable':'1'},{'id':3,'number':'HKD','enable':'0'}],"
        + "'bd_taxrate':[{'id':11,'taxrate':13,'enable':'1','activedate':'2020-01-01'},"
        + "{'id':12,'taxrate':6.00,'enable':'1','activedate':'2020-01-01','expdate':'2030-01-01'},"
        + "{'id':13,'taxrate':9,'enable':'1','activedate':'2020-01-01','expdate':'2023-12-31'}],"
        + "'bd_material':[{'id':10,'number':'M-001','modelnum':'1.2mm'},{'id':11,'number':'M-002'}],"
        + "'bos_importentry_template':[{'id':900,'templatetype':'IMPT_ENTRY','bizobject':'quo_quote','treeentryentity':["
        + "{'entitynumber':'price','isimport':true,'ismustinput':true},{'entitynumber':'taxprice','isimport':true},"
        + "{'entitynumber':'taxrateid','isimport':true,'ismustinput':true},{'entitynumber':'quotecurr','isimport':true},"
        + "{'entitynumber':'deliverdate','isimport':true},{'entitynumber':'ispresent','isimport':true},"
        + "{'entitynumber':'note','isimport':true},{'entitynumber':'qty','isimport':false}]}],"
        + "'quo_quote':[{'id':1001,'billno':'Q1','bizpartner':5001,'inquiryno':'INQ-1','curr':1,'taxtype':'1','supcurrtype':'2',"
        + "'billdate':'2024-06-01','billstatus':'C','opentype':'1','bizstatus':'B','materialentry':["
        + "{'id':2001," + ROW2 + "'material':10,'qty':100," + ROW + "11,'taxrate':13,'price':10,'taxprice':11.3,'deliverdate':'2024-07-01','note':'n1'},"
        + "{'id':2002," + ROW2 + "'material':10,'qty':50," + ROW + "11,'taxrate':13,'price':9,'taxprice':10.17},"
        + "{'id':2003," + ROW2 + "'material':11,'qty':20," + ROW + "12,'taxrate':6,'price':20,'taxprice':21.2,'exrate':7.1},"
        + "{'id':2004,'material':11,'qty':20," + ROW + "12,'taxrate':6,'price':21,'taxprice':22.26004,'newestturns':'1','entrystatus':'B'}]},"
        + "{'id':1002,'billno':'Q2','bizpartner':5001,'inquiryno':'INQ-2','curr':1,'taxtype':'2','supcurrtype':'1','billstatus':'B',"
        + "'opentype':'2','bizstatus':'B','materialentry':[{'id':2011," + ROW2 + "'material':10,'qty':10," + ROW + "11,'price':10,'taxrate':13}]},"
        + "{'id':1003,'billno':'Q3','bizpartner':5001,'inquiryno':'INQ-3','opentype':'2','bizstatus':'A','materialentry':[]},"
        + "{'id':1004,'billno':'Q4','bizpartner':5002,'inquiryno':'INQ-1','opentype':'1','bizstatus':'B','materialentry':[]}]";

    private Quotes() {
    }

    /** Loads the records for user 71 of partner 5001 and opens the form ("open" is the scenario's open object). */
    static HostExample open(String open) {
        HostExample h = new HostExample();
        // Every single quote becomes a double quote, so no value in a scenario may contain an
        // apostrophe.
        h.load(("{'records':{" + RECORDS + "},'user':71,'bizPartner':5001,'now':'2024-06-03 09:30:00','open':" + open + "}")
            .replace('\'', '"'));
        h.open();
        return h;
    }

    static HostExample bill(long pk) {
        // The pk is spliced in unquoted, so HostExample.value receives an integer and hands it on
        // as a Long.
        return open("{'form':'quo_quote','pk':" + pk + "}");
    }

    /** The path of the newest workbook the page handed over. */
    static String exported(HostExample h) {
        // Scans all output so far and keeps the last match, so after several exports the newest
        // path wins; null is returned when nothing was opened.
        Matcher m = Pattern.compile("url opened: (\\S+)").matcher(h.output());
        String path = null;
        while (m.find()) {
            path = m.group(1);
        }
        return path;
    }

    /** A workbook whose row 0 holds "name${key}" titles for the keys, then the lines (null = no cell). */
    static String workbook(String[] keys, String[]... lines) throws Exception {
        // Each call makes a new temporary file, so earlier workbooks remain readable.
        File f = File.createTempFile("quoimport", ".xlsx");
        f.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.createSheet();
            // r runs up to lines.length inclusive: sheet row 0 holds the titles and sheet row r
            // holds lines[r - 1]. Each line needs at least keys.length entries, so four lines of
            // six values for six keys give sheet rows 1 to 4.
            for (int r = 0; r <= lines.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < keys.length; c++) {
                    // Titles are just t${key}; only the part inside ${} names the column.
                    String v = r == 0 ? "t${" + keys[c] + "}" : lines[r - 1][c];
                    // A null leaves the cell absent, as the 2003 line without a tax rate shows,
                    // where the import reports that the rate is required.
                    if (v != null) {
                        row.createCell(c).setCellValue(v);
                    }
                }
            }
            wb.write(out);
        }
        return f.getPath();
    }

    /** The workbook's cells as text, row by row, "|" between cells (blank cells empty). */
    static String[] cells(String path) throws Exception {
        // WorkbookFactory detects the format from the stream, so both xls and xlsx exports can be
        // read.
        try (InputStream in = new FileInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
            Sheet s = wb.getSheetAt(0);
            String[] rows = new String[s.getLastRowNum() + 1];
            for (int r = 0; r < rows.length; r++) {
                StringBuilder b = new StringBuilder();
                // Every row is read out to the title row's width, so trailing blank cells still
                // give empty fields, as in "21.0|22.26|6|CNY||否||2004|". Cell.toString renders a
                // numeric cell as a double, which is why a price of 10 reads 10.0.
                for (int c = 0; c < s.getRow(0).getLastCellNum(); c++) {
                    Cell cell = s.getRow(r).getCell(c);
                    b.append(c == 0 ? "" : "|").append(cell == null ? "" : cell.toString());
                }
                rows[r] = b.toString();
            }
            return rows;
        }
    }

    /** Sets the cell of that row under the "${key}" title and saves the workbook as a new file. */
    static String change(String path, int row, String key, String value) throws Exception {
        // Writes to a fresh file instead of over path, so the result can be passed to change
        // again, as the export test does for tax price and then tax rate.
        File f = File.createTempFile("quoimport", ".xlsx");
        f.deleteOnExit();
        try (InputStream in = new FileInputStream(path); Workbook wb = WorkbookFactory.create(in);
                OutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.getSheetAt(0);
            for (Cell title : s.getRow(0)) {
                // Every title column ending in ${key} is set. createCell replaces any cell already
                // there, and the given row must already exist in the sheet.
                if (title.getStringCellValue().endsWith("${" + key + "}")) {
                    s.getRow(row).createCell(title.getColumnIndex()).setCellValue(value);
                }
            }
            wb.write(out);
        }
        return f.getPath();
    }
}
