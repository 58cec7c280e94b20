/*
 * Drives a batch-quote tool tab on the quote form. Clicking a detail_entryentity row gathers the
 * rows that match it through QuoteBatchFillQuoteInfoHelper. On success it shows tabpageap7 and
 * rebuilds entryentity as one row, copied from the reference row into the "5"-suffixed twin
 * fields, with qty replaced by the summed quantity. Edits to price5, taxprice5 or taxrate5 there
 * recompute the sibling price fields, with a page-cache flag stopping the plugin's own setValue
 * calls from re-entering. After a successful batchfill, row 0 of entryentity becomes the reference
 * that the helper writes back into the detail rows.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.soucore.entity.QuoteMaterialBatchInfo;
import kd.scm.soucore.entity.SubjectMatterPriceBuilder;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.entity.ValidateInfo;
import kd.scm.soucore.helper.MultiCurrencyHelper;
import kd.scm.soucore.helper.QuoteBatchFillQuoteInfoHelper;
import kd.scm.soucore.helper.SubjectMatterCalculateHelper;

/**
 * 批量报价工具插件
 * 
 */
public class QuoToolBatchQuotePlugin extends AbstractQuoFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener {
	/**
	 * Suffix of the tool-tab field keys (price5, taxprice5, quotecurr5).
	 */
	private static final String SUFFIX = "5";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "tbmain" });
		EntryGrid grid = this.getView().getControl("detail_entryentity");
		// Row clicks on the detail grid reach entryRowClick, which is what fills the tool tab used
		// by the other handlers.
		grid.addRowClickListener(this);
		((BasedataEdit) this.getControl("quotecurr5")).addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// The toolbatch_change flag guards against re-entry: the setValue calls below fire
		// propertyChanged again for price5 or taxprice5, and those nested calls find the flag set
		// and do nothing, so the prices do not keep recalculating each other.
		String toolbatch_change = this.getPageCache().get("toolbatch_change");
		if (StringUtils.isBlank(toolbatch_change)) {
			this.getPageCache().put("toolbatch_change", "1");
			for (ChangeData changeData : changeSet) {
				int rowIndex = changeData.getRowIndex();

				// Net price was edited, so the tax-inclusive price is derived from it using the
				// row's tax rate.
				if ("price5".equalsIgnoreCase(name)) {
					SubjectMatterPriceInfo priceInfo = this.getSubjectMatterPriceInfo(name, changeData, rowIndex,
							SUFFIX);
					SubjectMatterCalculateHelper.calTaxPriceByPrice(priceInfo);

					this.getModel().setValue("taxprice5", priceInfo.getTaxPrice(), rowIndex);
				} else if ("taxrate5".equals(name)) {
					SubjectMatterPriceInfo priceInfo = this.getSubjectMatterPriceInfo(name, changeData, rowIndex,
							SUFFIX);
					SubjectMatterCalculateHelper.calPriceByTaxRate(priceInfo);

					this.getModel().setValue("taxprice5", priceInfo.getTaxPrice(), rowIndex);
					this.getModel().setValue("price5", priceInfo.getPrice(), rowIndex);
				} else if ("taxprice5".equals(name)) {
					SubjectMatterPriceInfo priceInfo = this.getSubjectMatterPriceInfo(name, changeData, rowIndex,
							SUFFIX);
					SubjectMatterCalculateHelper.calPriceByTaxPrice(priceInfo);

					this.getModel().setValue("price5", priceInfo.getPrice(), rowIndex);
				}
				// Clearing the flag lets the next user edit be handled; if it stayed set, every
				// later change to these fields would be ignored.
				this.getPageCache().remove("toolbatch_change");
			}
		}

	}


	/**
	 * 取得详情价格方法
	 *
	 * @param propertyName
	 * @param changeData
	 * @param rowIndex
	 * @param suffix
	 * @return
	 */
	private SubjectMatterPriceInfo getSubjectMatterPriceInfo(String propertyName, ChangeData changeData, int rowIndex,
			String suffix) {
		// The changed field comes from the change's new value, with null taken as zero. The other
		// two values come from the row of entryentity at rowIndex. Tax rate and tax rate id are
		// always read from the fixed 5 fields, whatever suffix is.
		String taxtype = this.getModel().getDataEntity(true).getString("taxtype1");
		SubjectMatterPriceBuilder builder = SubjectMatterPriceInfo.builder();
		DynamicObject row = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
				.get(rowIndex);
		BigDecimal price = row.getBigDecimal("price" + suffix);
		BigDecimal taxprice = row.getBigDecimal("taxprice" + suffix);
		if ("price5".equals(propertyName)) {
			builder.price(changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue())
					.taxPrice(taxprice).taxRateId(row.getLong("taxrateid5_id"))
					.taxRate(row.getBigDecimal("taxrate5"));
		} else if ("taxprice5".equals(propertyName)) {
			builder.taxPrice(changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue())
					.price(price).taxRateId(row.getLong("taxrateid5_id")).taxRate(row.getBigDecimal("taxrate5"));
		} else if ("taxrate5".equals(propertyName)) {
			builder.taxRate(changeData.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal) changeData.getNewValue())
					.price(price).taxPrice(taxprice).taxRateId(row.getLong("taxrateid5_id"));
		}
		// Rounding scale is taken from the quote currency on the row, and the header field
		// taxtype1 is passed as the tax type.
		builder.priceScale(row.getInt("quotecurr5.priceprecision")).taxType(taxtype);
		return builder.build();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only a successful batchfill triggers the write-back; a null operation result skips it
		// like a failure.
		if (afterDoOperationEventArgs.getOperationResult() != null
				&& afterDoOperationEventArgs.getOperationResult().isSuccess() && "batchfill".equals(operateKey)) {
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("detail_entryentity");
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			// 多行明细
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("detail_entryentity");
			// 收集重复物料及数量信息
			ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.collectDuplicateMaterialQtyInfo(rows,currentRowIndex,"",dataEntity.getString("turns1"));
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
			// Row 0 of entryentity serves as the reference row, so nothing is filled when the tool
			// tab holds no row.
			if (validateInfo.isSuccess() && validateInfo.getData() != null && !dynamicObjectCollection.isEmpty()) {
				DynamicObject dynamicObject = dynamicObjectCollection.get(0);
				DynamicObject row = rows.get(currentRowIndex);
				// Puts the currently selected detail row into the fill map under its entryid,
				// replacing any entry with the same key.
				validateInfo.getData().getQuoteMaterialBatchInfoMap().put(row.getString("entryid"), row);
				DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
				
				validateInfo.getData().setReferenceRow(dynamicObject);
				// The tool row's properties and SUFFIX are passed so the helper can pair them with
				// the detail fields, the reverse of the mapping in createBatchFillData.
				QuoteBatchFillQuoteInfoHelper.batchFillQuoteInfo(this.getModel(), properties, "detail_entryentity", validateInfo.getData(), SUFFIX);
				// The helper changed the model directly, so the grid is refreshed to show the new
				// values.
				this.getView().updateView("detail_entryentity");
			}
		}
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {
		int rowIndex = evt.getRow();
		EntryGrid inquiryGrid = (EntryGrid) evt.getSource();

		if ("detail_entryentity".equals(inquiryGrid.getEntryKey())) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			// 多行明细
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("detail_entryentity");
			// 收集重复物料及数量信息
			ValidateInfo<QuoteMaterialBatchInfo> validateInfo = QuoteBatchFillQuoteInfoHelper.collectDuplicateMaterialQtyInfo(rows,rowIndex,"",dataEntity.getString("turns1"));
			// The tab is shown only when collection succeeds and the clicked index is inside the
			// detail rows.
			if (validateInfo.isSuccess() && rowIndex < rows.size()) {
				this.getView().setVisible(true, "tabpageap7");
				createBatchFillData(validateInfo.getData());
				Tab tabap1 = this.getView().getControl("tabap1");
				tabap1.activeTab("tabpageap7");
			} else {
				// Otherwise any old tool row is removed and the tab hidden, so stale values from
				// an earlier click are never shown.
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.deleteEntryData("entryentity");
				this.getView().setVisible(false, "tabpageap7");
			}
			
		}

	}

	/**
	 * 创建明细页面数据
	 * @param batchInfo
	 */
	private void createBatchFillData(QuoteMaterialBatchInfo batchInfo) {
		DynamicObjectCollection  dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing tool rows are cleared first, so the setter below leaves exactly one row.
		model.deleteEntryData("entryentity");
		TableValueSetter vs = new TableValueSetter();
		List<IDataEntityProperty> entityProperties = QuoteBatchFillQuoteInfoHelper.collectBatchFillQuoteInfoProperties(batchInfo.getReferenceRow(), true);
		Map<String, DynamicObject> quoteMaterialBatchInfoMap = batchInfo.getQuoteMaterialBatchInfoMap();
		// Quantities of every row in the map are summed; for example, rows with qty 10, 5 and 2
		// give 17, which goes into the qty twin field.
		BigDecimal qty=BigDecimal.ZERO;
		for (Map.Entry<String, DynamicObject> materialBatchInfo : quoteMaterialBatchInfoMap.entrySet()) {
			DynamicObject value = materialBatchInfo.getValue();
			BigDecimal bigDecimal = value.getBigDecimal("qty");
			qty=qty.add(bigDecimal);
		}
		for(IDataEntityProperty iDataEntityProperty:entityProperties) {
			String name = iDataEntityProperty.getName();
			// Maps a detail field to its tool twin, for example material_id to material5_id and
			// price to price5; a name that starts with "_id" takes the else branch.
			if(name.indexOf("_id")>0) {
				name=name.replace("_id", "5_id");
			}else {
				name=name+"5";
			}
			IDataEntityProperty twinProperty = properties.get(name);
			// Detail fields with no twin in entryentity are skipped.
			if(twinProperty!=null) {
				if ("qty".equals(iDataEntityProperty.getName())) {
					// All values go into row index 0 of the setter.
					vs.set(twinProperty.getName(),qty,0);  
				}else {
					vs.set(twinProperty.getName(),iDataEntityProperty.getValue(batchInfo.getReferenceRow()),0);  
				}
			}
		}
		model.batchCreateNewEntryRow("entryentity", vs);
	}

	/**
	 * 收集重复物料及数量信息
	 * @param rows
	 * @param rowIndex
	 * @return
	 */
	private BigDecimal collectDuplicateMaterialQtyInfo(DynamicObjectCollection rows,int rowIndex) {
		// Returns null when rowIndex is past the end, the row is null, or no other row matches;
		// otherwise it returns the summed quantity.
		if (rowIndex < rows.size()) {
			boolean multiple = false;
			// 当前行
			DynamicObject row = rows.get(rowIndex);
			if (row != null) {
				// 当前行物料数量
				BigDecimal qty = row.getBigDecimal("qty");
				for (int i = 0; i < rows.size(); i++) {
					if (i != rowIndex) {
						DynamicObject row2 = rows.get(i);
						long materialId2 = row2.getLong("material_id");
						long materialId1 = row.getLong("material_id");
						// A material id of 0 (no material) never counts as a match.
						if (materialId2 == materialId1 && materialId2 != 0l) {
							// The unit must also match. For example, rows (A, kg, 3), (A, kg, 4)
							// and (A, g, 5) with row 0 clicked give 3 + 4 = 7.
							if (Objects.equals(row2.getLong("unit_id"), row.getLong("unit_id"))) {
								qty = qty.add(row2.getBigDecimal("qty"));
								multiple = true;
							}
						}
					}
				}
				if (multiple) {
					return qty;
				}
			}
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("quotecurr5".equals(name)) {
			DynamicObject curr = this.getModel().getDataEntity().getDynamicObject("curr1");
			DynamicObject exchtype = this.getModel().getDataEntity().getDynamicObject("exchtype1");
			// The currency picker is filtered only when both the header currency and exchange type
			// are set; otherwise it stays unfiltered.
			if (exchtype != null && curr != null) {
				Date rateDate = this.getModel().getDataEntity().getDate("ratedate1");
				QFilter currencyFilter = MultiCurrencyHelper.getCurrencyFilter(exchtype, curr, rateDate);
				beforeF7SelectEvent.addCustomQFilter(currencyFilter);
			}
		}

	}

}
