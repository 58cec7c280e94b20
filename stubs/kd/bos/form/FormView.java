// Stand-in for the host platform's form view: builds a page from its metadata, runs its plug-ins' events and
// records what the page shows (notifications, messages, confirm boxes, forms shown, returned data, closing).
package kd.bos.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OperationResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FormView implements IFormView, IClientViewProxy {
    private static int pageSeq;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<String> log;
    private final String pageId = "page" + (++pageSeq);
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private JSONObject meta;
    private BillModel model;
    private DynamicObjectCollection listRows;
    private Object returnData;
    private boolean closed;
    private boolean binding;
    private OperationStatus status;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.log = parent == null ? new ArrayList<>() : parent.log;
        this.list = parameter instanceof ListShowParameter;
    }

    /** The host opens a form (a list for a ListShowParameter); a cancelled preOpenForm leaves it closed. */
    public static FormView open(FormShowParameter p, IFormView parent) {
        FormView v = new FormView(p, (FormView) parent);
        v.start();
        return v;
    }

    private void start() {
        String formId = parameter.getFormId();
        meta = EntityMetadataCache.getDataEntityType(formId).getMeta();
        if (parameter.getFormName() == null) {
            parameter.setFormName(meta.optString("name", formId));
        }
        if (parameter.getAppId() == null && parent != null) {
            parameter.setAppId(parent.parameter.getAppId());
        }
        model = new BillModel(EntityMetadataCache.getDataEntityType(meta.optString("entity", formId)),
            this::firePropertyChanged);
        JSONArray classes = meta.optJSONArray(list ? "listPlugins" : "plugins");
        for (Object cls : classes == null ? new JSONArray() : classes) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor()
                    .newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new KDException("cannot create plug-in " + cls + ": " + e);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            closed = true;
            record("not opened " + formId + ": " + pre.getCancelMessage());
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (list) {
            for (AbstractFormPlugin p : plugins) {
                p.afterBindData(e);
            }
            refreshList();
        } else {
            if (pk != null && !"0".equals(String.valueOf(pk))) {
                model.load(pk);
                for (AbstractFormPlugin p : plugins) {
                    if (p instanceof AbstractBillPlugIn) {
                        ((AbstractBillPlugIn) p).afterLoadData(e);
                    }
                }
            } else {
                // As the host: values set while the new data is made fire no propertyChanged.
                model.beginInit();
                for (AbstractFormPlugin p : plugins) {
                    p.afterCreateNewData(e);
                }
                model.endInit();
            }
            for (AbstractFormPlugin p : plugins) {
                p.afterBindData(e);
            }
        }
        if (parent != null && !closed) {
            parent.children.add(this);
        }
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    /** A list's rows: the list plug-ins' filters and order, then their data provider (or the plain one). */
    private void refreshList() {
        ListShowParameter lp = (ListShowParameter) parameter;
        SetFilterEvent fe = new SetFilterEvent();
        fe.getQFilters().addAll(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            fe.getQFilters().add(lp.getListFilterParameter().getFilter());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(fe);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider()
            : new ListDataProvider();
        provider.init(model.getDataEntityType().getName(), fe.getQFilters(), fe.getOrderBy());
        listRows = provider.getData(0, -1);
    }

    // ---- what the host does on the page (the example runner calls these) ----

    /** A click on an item of a toolbar (or on another control: the plug-ins' click). */
    public void click(String key) {
        Toolbar bar = toolbarOf(key);
        Object control = bar == null ? getControl(key) : null;
        if (control != null && !(control instanceof Toolbar)) {
            for (AbstractFormPlugin p : plugins) {
                p.click(new EventObject(control));
            }
            return;
        }
        String barKey = bar != null ? bar.getKey() : list ? "toolbarap" : "tbmain";
        String op = bar != null ? bar.getOperationKey(key) : key;
        List<AbstractFormPlugin> hearers = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p.getItemClickKeys().contains(key) || p.getItemClickKeys().contains(barKey)
                || "tbmain".equals(barKey) && p instanceof AbstractBillPlugIn
                || "toolbarap".equals(barKey) && p instanceof AbstractListPlugin) {
                hearers.add(p);
            }
        }
        Object source = bar != null ? bar : this;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, op);
        for (AbstractFormPlugin p : hearers) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            record("click " + key + " cancelled");
            return;
        }
        ItemClickEvent click = new ItemClickEvent(source, key, op);
        for (AbstractFormPlugin p : hearers) {
            p.itemClick(click);
        }
        if (op != null && !op.isEmpty() && !closed) {
            invokeOperation(op);
        }
    }

    private Toolbar toolbarOf(String itemKey) {
        JSONObject defs = meta.optJSONObject("controls");
        for (Object k : defs == null ? new ArrayList<>() : defs.keySet()) {
            Object c = getControl(k.toString());
            if (c instanceof Toolbar && ((Toolbar) c).getOperationKey(itemKey) != null) {
                return (Toolbar) c;
            }
        }
        return null;
    }

    /** The user answers the newest open confirm box. */
    public void answer(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new KDException("no confirm box is open");
        }
        ConfirmCallBackListener l = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(l.getCallBackId(), result);
        for (AbstractFormPlugin p : plugins) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /** Opens a base data field's lookup: the filters the plug-ins set decide the records offered (their pks). */
    public List<Object> f7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty prop = model.getDataEntityType().findProperty(fieldKey);
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, lp);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(lp.getListFilterParameter().getQFilters());
        for (QFilter f : new QFilter[] {edit.getQFilter(), lp.getListFilterParameter().getFilter()}) {
            if (f != null) {
                filters.add(f);
            }
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(lp.getBillFormId(), "id", filters.toArray(new QFilter[0]))) {
            if (!pks.contains(r.get("id"))) {
                pks.add(r.get("id"));
            }
        }
        List<String> shown = new ArrayList<>();
        for (QFilter f : filters) {
            shown.add(f.toString());
        }
        record("f7 " + fieldKey + ": filters " + shown + ", offers " + lp.getBillFormId() + " " + pks);
        return pks;
    }

    /** A list opens one of its bills: the list plug-ins' beforeShowBill, then the bill is shown. */
    public void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(parameter.getFormId());
        p.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        showForm(p);
    }

    public void record(String line) {
        log.add(line);
    }

    public List<String> getLog() {
        return log;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** Values as the runner prints them: base data by pk, maps sorted, dates and decimals plain. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            // A row of an attachment field shows its file.
            DynamicObject d = (DynamicObject) v;
            return String.valueOf(d.getDataEntityType().getProperty("fbasedataid") != null ? d.get("fbasedataid_id") : d.getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Map) {
            Map<String, String> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), text(e.getValue()));
            }
            return m.toString();
        }
        if (v instanceof Collection) {
            List<String> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(text(o));
            }
            return l.toString();
        }
        if (v instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) v));
        }
        return String.valueOf(v);
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    /** A control the metadata names, else the grid of an entry or the editor of a field; null when the form lacks it. */
    private Control createControl(String key) {
        JSONObject defs = meta.optJSONObject("controls");
        Object def = defs == null ? null : defs.opt(key);
        JSONObject cmeta = def instanceof JSONObject ? (JSONObject) def : null;
        String type = cmeta != null ? cmeta.optString("type") : def != null ? def.toString() : null;
        if (type == null && list) {
            type = "billlistap".equals(key) ? "BillList" : "toolbarap".equals(key) ? "Toolbar" : null;
        }
        if (type == null) {
            IDataEntityProperty p = model.getDataEntityType().findProperty(key);
            type = p == null ? null : p instanceof EntryProp && !(p instanceof AttachmentProp) ? "EntryGrid"
                : p instanceof BasedataProp ? "BasedataEdit" : "FieldEdit";
        }
        if (type == null) {
            return null;
        }
        Control c = newControl(type);
        c.init(this, key, cmeta);
        return c;
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Label":
                return new Label();
            case "EntryGrid":
                return new EntryGrid();
            case "CountDown":
                return new CountDown();
            case "TreeView":
                return new TreeView();
            case "Tab":
                return new Tab();
            case "Toolbar":
                return new Toolbar();
            case "Container":
                return new Container();
            case "BasedataEdit":
                return new BasedataEdit();
            case "FieldEdit":
                return new FieldEdit();
            case "RichTextEditor":
                return new RichTextEditor();
            case "AttachmentPanel":
                return new AttachmentPanel();
            case "Image":
                return new Image();
            case "BillList":
                return new BillList();
            default:
                return new Control();
        }
    }

    /**
     * Only IPageCache and IClientViewProxy are served in this stub, and any other service type
     * gives null, where the platform's view provides many more services.
     */
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : type == IClientViewProxy.class ? type.cast(this)
            : null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        record("returned from " + parameter.getFormId() + ": " + text(data));
    }

    @Override
    public void returnDataToParent(Object data) {
        setReturnData(data);
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("message: " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        confirms.add(listener);
        record("confirm " + listener.getCallBackId() + " (" + options + "): " + msg + (detail == null ? "" : " / " + detail));
    }

    /** Records the form shown and opens it for real when its metadata exists (a host error shows on it). */
    @Override
    public void showForm(FormShowParameter p) {
        StringBuilder s = new StringBuilder("form shown: " + p.getFormId());
        if (p instanceof BillShowParameter) {
            s.append(" pk ").append(text(((BillShowParameter) p).getPkId())).append(' ')
                .append(((BillShowParameter) p).getStatus());
        }
        s.append(p instanceof ListShowParameter ? " list" : "").append(' ').append(text(p.getCustomParams()));
        boolean known = EntityMetadataCache.exists(p.getFormId());
        record(known ? s.toString() : s + " (no metadata: not opened)");
        if (known) {
            try {
                open(p, this);
            } catch (KDException e) {
                record("error: " + e.getMessage());
            }
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        invokeOperation(operationKey, OperateOption.create());
    }

    /** beforeDoOperation; unless cancelled the operation ("refresh" reloads, "save" stores), then afterDoOperation. */
    @Override
    public void invokeOperation(String operationKey, OperateOption option) {
        AbstractOperate op = new AbstractOperate(operationKey, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operation " + operationKey + " cancelled");
            return;
        }
        if (closed) {
            return;
        }
        // Only refresh and save change data in this stub, and any other key only runs the plug-in
        // events and the service plug-in, where the platform carries out the operation as the
        // form's metadata defines it.
        if ("refresh".equals(operationKey) && list) {
            refreshList();
        } else if ("refresh".equals(operationKey) && !"0".equals(String.valueOf(model.getPKValue()))) {
            model.load(model.getPKValue());
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).afterLoadData(e);
                }
            }
            for (AbstractFormPlugin p : plugins) {
                p.afterBindData(e);
            }
        } else if ("save".equals(operationKey)) {
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            model.setDataChanged(false);
            record("saved " + model.getDataEntityType().getName() + " " + text(model.getPKValue()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, new OperationResult(runServicePlugIn(op)));
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
    }

    /** The operation's service plug-in ("operations" in the metadata) on the bill or the selected bills; false when it fails. */
    private boolean runServicePlugIn(AbstractOperate op) {
        JSONObject ops = meta.optJSONObject("operations");
        if (ops == null || !ops.has(op.getOperateKey())) {
            return true;
        }
        String entity = model.getDataEntityType().getName();
        List<DynamicObject> data = new ArrayList<>();
        Object[] pks = list ? ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()
            : new Object[] {model.getPKValue()};
        for (Object pk : pks) {
            DynamicObject bill = "0".equals(String.valueOf(pk)) ? model.getDataEntity() : BusinessDataServiceHelper.loadSingle(pk, entity);
            if (bill != null) {
                data.add(bill);
            }
        }
        try {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(ops.getString(op.getOperateKey()))
                .getDeclaredConstructor().newInstance();
            p.setOption(op.getOption());
            p.beginOperationTransaction(new BeginOperationTransactionArgs(data.toArray(new DynamicObject[0])));
            return true;
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create operation plug-in " + ops.getString(op.getOperateKey()) + ": " + e);
        } catch (KDException e) {
            record("error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enable.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            this.enable.put(k + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    /** The host binds the whole page again: a list reads its rows anew, then the plug-ins' afterBindData (not re-entered). */
    @Override
    public void updateView() {
        if (binding || closed) {
            return;
        }
        binding = true;
        try {
            if (list) {
                refreshList();
            }
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : plugins) {
                p.afterBindData(e);
            }
        } finally {
            binding = false;
        }
    }

    /**
     * This does nothing in this stub, where the platform's view sends the named control's current
     * value or state to the client again.
     */
    @Override
    public void updateView(String key) {
    }

    /** Closes the page; a child shown with a CloseCallBack tells that plug-in of its parent, with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        record("closed " + parameter.getFormId());
        if (parent == null) {
            return;
        }
        parent.children.remove(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null) {
            for (AbstractFormPlugin p : parent.plugins) {
                if (p.getPluginName().equals(cb.getPluginName())) {
                    p.closedCallBack(new ClosedCallBackEvent(cb.getActionId(), returnData));
                }
            }
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The status a plug-in set, else the one the bill was opened with. */
    public OperationStatus getStatus() {
        return status != null || !(parameter instanceof BillShowParameter) ? status
            : ((BillShowParameter) parameter).getStatus();
    }

    /**
     * The URL is only logged in this stub, where the platform's view has the client open it.
     */
    @Override
    public void openUrl(String url) {
        record("url opened: " + url);
    }

    /**
     * No loading mask is shown or logged in this stub, where the platform's view covers the page
     * with one until hideLoading is called.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }
}
