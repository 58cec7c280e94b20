/*
 * Drives the quote bill edit page ("quo_quote"), checking whether the bill may be opened,
 * submitted or unaudited, and running batch fill of the material entry. Before an existing bill
 * opens, its row is queried and run through the effective-quote filter, and opening is cancelled
 * if nothing passes. Submit is cancelled when any stored material entry row has a status other
 * than "A", and unaudit is refused when a reloaded row has status "B". Batch fill validates first:
 * it fills at once when validation returns no message, otherwise it asks the user to confirm and
 * validates again in confirmCallBack before calling batchFillQuoteRow.
 */
package kd.scm.quo.formplugin.edit;

import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractQuoBillPlugIn;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.soucore.entity.QuoteMaterialBatchInfo;
import kd.scm.soucore.entity.ValidateInfo;
import kd.scm.soucore.helper.QuoteBatchFillQuoteInfoHelper;

public class QuoQuoteEdit extends AbstractQuoBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        // 关闭 setRowDataByNumberAutoAddRow 标识
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow","false");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object param = e.getSource();
        if (param instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter)param).getPkId();
            // A null pkId means a new bill is being opened, so the opening check is skipped.
            if (pkId != null) {
                /*打开单据前先判断该单据是否已开标
                 1、未开标，则取消打开，并提示不能查看当前报价单；
                 2、已开标，则打开；*/

                QFilter qFilter = QuoCommonUtil.getEffectiveQuoteFilter();
                // Only the single row with this id is read (limit 1), and the effective-quote
                // filter is applied in memory on the next step rather than in this query.
                DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "quo_quote", "bizpartner,origin,billstatus,opentype,bizstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(pkId)))}, null, 1);
                Throwable rowsError = null;

                try {
                    DataSet filter = rows.filter(qFilter.tryConvertToAlgoExpression());
                    Throwable filterError = null;

                    try {
                        // The count is taken after filtering, so zero means the bill failed the
                        // effective-quote condition, or the id matched no row, and in both cases
                        // opening is cancelled.
                        int originCount = filter.count("origin", true);
                        if (originCount == 0) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("询价单未开标，不能查看当前报价单。", "QuoQuoteEdit_3", "scm-quo-formplugin", new Object[0]));
                        }
                    } catch (Throwable ex) {
                        filterError = ex;
                        throw ex;
                    } finally {
                        // Each DataSet is closed in its own finally block, inner before outer; a
                        // close failure during an earlier error is added as suppressed so the
                        // first error is the one rethrown.
                        if (filter != null) {
                            if (filterError != null) {
                                try {
                                    filter.close();
                                } catch (Throwable closeError) {
                                    filterError.addSuppressed(closeError);
                                }
                            } else {
                                filter.close();
                            }
                        }

                    }
                } catch (Throwable ex) {
                    rowsError = ex;
                    throw ex;
                } finally {
                    if (rows != null) {
                        if (rowsError != null) {
                            try {
                                rows.close();
                            } catch (Throwable closeError) {
                                rowsError.addSuppressed(closeError);
                            }
                        } else {
                            rows.close();
                        }
                    }

                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        switch(operateKey) {
            case "delete":
                // Marking the model unchanged before delete keeps unsaved edits from being treated
                // as pending changes while the delete runs.
                model.setDataChanged(false);
                break;
            case "submit":
                // Entry statuses are read from the database by the bill's key, not from the page
                // model, so rows changed since the page loaded are also checked.
                DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "quo_quote", "materialentry.entrystatus", new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getPkValue())}, null);
                Throwable dsError = null;

                try {
                    // One row is enough to cancel: statuses A, A, B cancel the submit, while all A
                    // let it go on; the tip and refresh below still run only once.
                    ds.forEach((row) -> {
                        if (!"A".equals(row.getString("materialentry.entrystatus"))) {
                            e.setCancel(true);
                        }

                    });
                    if (e.isCancel()) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前报价单物料明细分录存在异常状态，请检查是否已经有新的报价信息。", "QuoQuoteEdit_2", "scm-quo-formplugin", new Object[0]));
                        // The refresh reloads the bill so the user sees the stored entry statuses
                        // that blocked the submit.
                        this.getView().invokeOperation("refresh");
                    }
                } catch (Throwable ex) {
                    dsError = ex;
                    throw ex;
                } finally {
                    if (ds != null) {
                        if (dsError != null) {
                            try {
                                ds.close();
                            } catch (Throwable closeError) {
                                dsError.addSuppressed(closeError);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }
                break;
            case "audit":
                this.getView().invokeOperation("refresh");
                break;
            case "batchfill":
                // Validation works on the current model and the material entry grid and returns
                // the rows to fill together with an optional warning message.
                ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.validateBatchFillQuoteInfo(model, (EntryGrid)this.getView().getControl("materialentry"), "materialentry");
                if (!validateInfo.isSuccess()) {
                    this.getView().showTipNotification(validateInfo.getMessageInfo());
                } else {
                    // With no warning the fill runs at once and the method returns; a warning
                    // opens an OK/Cancel box whose callback id "batchFillQuoteRow" is handled in
                    // confirmCallBack.
                    if (validateInfo.getMessage() == null || validateInfo.getMessage().isEmpty()) {
                        this.batchFillQuoteRow(validateInfo.getData());
                        return;
                    }

                    this.getView().showConfirm(validateInfo.getMessageInfo(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("batchFillQuoteRow"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Copies the properties collected from the reference row onto the target rows, then
     * recalculates the multi-currency amounts and the cost in that order. The current row index is
     * read before updateView and selected again afterwards so the focused row stays selected in
     * the grid. Null data does nothing.
     */
    private void batchFillQuoteRow(QuoteMaterialBatchInfo data) {
        if (data != null) {
            List<IDataEntityProperty> iDataEntityProperties = QuoteBatchFillQuoteInfoHelper.collectBatchFillQuoteInfoProperties(data.getReferenceRow(), true);
            QuoteBatchFillQuoteInfoHelper.batchFillQuoteInfo(this.getModel(), iDataEntityProperties, "materialentry", data, "");
            DynamicObject quobill = this.getModel().getDataEntity(true);
            Cal4MultCurrencyObj cal4MultCurrencyObj = new Cal4MultCurrencyObj();
            cal4MultCurrencyObj.reCalBill(quobill, "materialentry");
            Cal4MultCurrencyObj.calCost(quobill, "materialentry");
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
            this.getView().updateView();
            EntryGrid entryGrid = this.getView().getControl("materialentry");
            entryGrid.selectRows(currentRowIndex);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both contacter and supplier call beforeF7Select, but only the contacter lookup gets an
        // extra filter; supplier goes to the default branch.
        BasedataEdit contacter = this.getView().getControl("contacter");
        contacter.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The cast expects the F7 to open as a list, whose filter parameter receives the
        // business-partner filter.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch(fieldKey) {
            case "contacter":
                showParameter.getListFilterParameter().getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
                break;
            default:
                break;
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("unaudit".equals(evt.getOperationKey())) {
            // The bill is refreshed before the check, so the statuses tested are the reloaded
            // ones; the first row with status "B" cancels unaudit and ends the loop.
            this.getView().invokeOperation("refresh");
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("materialentry");
            for (DynamicObject entry : entryCol) {
                if ("B".equals(entry.getString("entrystatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("非本次最新报价，不允许反审核。", "QuoQuoteEdit_1", "scm-quo-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to the batch fill box acts. Validation is run again on the current
        // model and grid selection, and the fill runs only when this result succeeds and carries
        // non-null data.
        if ("batchFillQuoteRow".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.validateBatchFillQuoteInfo(model, (EntryGrid)this.getView().getControl("materialentry"), "materialentry");
            if (!validateInfo.isSuccess()) {
                this.getView().showTipNotification(validateInfo.getMessageInfo());
            } else if (validateInfo.getData() != null) {
                this.batchFillQuoteRow(validateInfo.getData());
            }
        }

    }
}
