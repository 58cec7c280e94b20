/*
 * Loads an uploaded quote tool workbook through the inherited reader and exposes its rows under
 * new consecutive keys.
 */
package kd.scm.quo.formplugin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.datahandle.DataImportSheetHandler;

/**
 * Reads the first sheet of an uploaded quote tool workbook (.xlsx) as DataImportSheetHandler does; the rows
 * kept are numbered one after another.
 */
public class QuoToolBatchDataSheetHandler extends DataImportSheetHandler {

    public QuoToolBatchDataSheetHandler(String filePath) {
        try {
            read(filePath);
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取引入文件失败：%s", "QuoToolBatchDataSheetHandler_0",
                "scm-quo-formplugin"), e.getMessage()));
        }
    }

    @Override
    public Map<Integer, Map<Integer, String>> getRows() {
        Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();
        for (Map<Integer, String> cells : super.getRows().values()) {
            // Keys run 0, 1, 2 in the inherited iteration order, whatever keys the inherited map
            // used. The map is rebuilt on every call.
            rows.put(rows.size(), cells);
        }
        return rows;
    }
}
