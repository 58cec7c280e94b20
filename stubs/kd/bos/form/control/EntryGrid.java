// Stand-in for the host platform's EntryGrid: an entry's grid with row selection and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selected = new int[0];

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** With flag the row joins the selection, else it replaces it. */
    public void selectRows(int row, boolean flag) {
        selectRows(flag ? IntStream.concat(Arrays.stream(selected), IntStream.of(row)).distinct().toArray() : new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selected = rows.clone();
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(getEntryKey(), focusRow);
    }

    public int[] getSelectRows() {
        return selected.clone();
    }

    public String getEntryKey() {
        return meta.optString("entryKey", key);
    }

    /** One editor per column: metadata "columns" if given, else every field of the entry. */
    public List<FieldEdit> getFieldEdits() {
        List<String> keys = new ArrayList<>();
        if (meta.has("columns")) {
            for (Object k : meta.getJSONObject("columns").keySet()) {
                keys.add((String) k);
            }
        } else {
            for (IDataEntityProperty p : view.getModel().getEntryEntity(getEntryKey()).getDynamicObjectType()
                .getProperties()) {
                keys.add(p.getName());
            }
        }
        List<FieldEdit> edits = new ArrayList<>();
        for (String k : keys) {
            Object c = view.getControl(k);
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The host clicks a row: it becomes the selected and current row. */
    public void clickRow(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The host clicks a cell. */
    public void clickCell(String fieldKey, int row) {
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The host clicks a hyperlink cell. */
    public void clickHyperLink(String fieldKey, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row));
        }
    }
}
