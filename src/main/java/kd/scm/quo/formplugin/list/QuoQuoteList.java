/*
 * Quotation list plugin that adds an effective-quote filter to the list query and stops unaudit
 * when any selected quote still holds a material entry that is not the latest quote; the other
 * hooks only call the parent plugin.
 */
package kd.scm.quo.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BillFormUtil;
import kd.scm.quo.common.QuoCommonUtil;

/**
 * @desc 询价报价列表插件
 */
public class QuoQuoteList extends QuoCoreListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);

    }

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);

        // The effective-quote filter is added after whatever filters the parent plugin already
        // placed in this list.
        List<QFilter> qFilterList = e.getQFilters();

        // 仅显示有效报价
        qFilterList.add(QuoCommonUtil.getEffectiveQuoteFilter());
    }



    /**
     * Runs before a toolbar item acts; only the "unaudit" key is checked, and every other item
     * passes through.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("unaudit".equals(evt.getOperationKey())) {
            // 选中的报价单存在非最新报价分录时禁止反审核
            IFormView view = this.getView();

            List<String> entryKeyList = new ArrayList<>();
            entryKeyList.add("materialentry");
            // Loads the selected quotes together with their materialentry rows, so that each
            // entry's status can be read below.
            DynamicObject[] quoteBills = BillFormUtil.getMultiSelectData(view, "quo_quote", entryKeyList);

            for (DynamicObject quoteBill : quoteBills){
                DynamicObjectCollection materialentries = quoteBill.getDynamicObjectCollection("materialentry");
                for (DynamicObject materialentry : materialentries) {
                    String entrystatus = materialentry.getString("entrystatus");
                    // Entry status "B" is the case the tip calls not the latest quote. The first
                    // such entry in any selected bill cancels the click for the whole batch and
                    // ends the scan.
                    if ("B".equals(entrystatus)){
                        this.getView().showTipNotification(ResManager.loadKDString("非本次最新报价，不允许反审核。", "QuoQuoteList_1", "scm-quo-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
            }

        }
    }

}
