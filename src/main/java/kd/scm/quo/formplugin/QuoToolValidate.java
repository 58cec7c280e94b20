/*
 * Builds an error text for the quote rows, or an empty string when every row passes. Each row gets
 * a numbered prefix followed by messages for prices that are missing or not positive, a missing
 * quote currency, or a missing quote quantity. Which price checks apply depends on the model's
 * supcurrtype field and on the row's taxtype. A row with no message is left out, and each failing
 * row becomes one line after the tab title.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 校验要报表单数据信息
 * 
 */
public class QuoToolValidate {
	/**
	 * 验证要报信息
	 * 
	 * @param collection 实体集合
	 * @return 错误提示信息
	 */
	public static String validateQuoteInfo(DynamicObjectCollection collection, IDataModel model,String suffix) {
		// Row numbers in the messages start at 1.
		int rowCount = 1;
		DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
		StringBuilder content = new StringBuilder(ResManager.loadKDString("我要报价页签：", "QuoToolBatchPlugin_6",
				"scm-quo-formplugin", new Object[0]));
		// The title alone is kept so that, at the end, an unchanged builder can be recognised as
		// "no errors".
		String original = content.toString();
		StringBuilder contentRow = new StringBuilder();
		for (DynamicObject dynamicObject : collection) {
			// The row buffer is reused and reset for each row.
			contentRow.setLength(0);
			String headTitle = MessageFormat
					.format(ResManager.loadKDString("第{0}行", "QuoToolBatchPlugin_7", "scm-quo-formplugin", new Object[0]),
							rowCount);
			contentRow.append(headTitle);
			// supcurrtype is read from the model with suffix appended. A missing value becomes the
			// text "null" and is treated like any value other than "1" and "2".
			String supcurtype=String.valueOf(model.getValue("supcurrtype"+suffix));
			// Net and tax-inclusive price checks are skipped when supcurrtype is "1". The value
			// comes from the model, so every row gets the same decision.
			if(!"1".equals(supcurtype)) {
				DynamicProperty excludeTax = (DynamicProperty) properties.get("price");
				DynamicProperty includeTax = (DynamicProperty) properties.get("taxprice");
				validateMoney(dynamicObject, excludeTax, contentRow);
				validateMoney(dynamicObject, includeTax, contentRow);
			}
			DynamicProperty quotecurr=(DynamicProperty) properties.get("quotecurr");
			Object curr = quotecurr.getValue(dynamicObject);
			// With supcurrtype "2" a missing currency gets a message about the supplier payment
			// currency; any other value gets the generic empty-field message.
			if("2".equals(supcurtype)) {
				if(curr==null) {
					contentRow
					.append(ResManager.loadKDString("当前供应商付款币别没有定义，请与采购商联系，确定发票付款币别；",
							"QuoToolBatchPlugin_9", "scm-quo-formplugin", new Object[0]));
				}
			}else {
				if(curr==null) {
					contentRow
					.append(String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8",
							"scm-quo-formplugin", new Object[0]),quotecurr.getDisplayName()));
				}
			}
			DynamicProperty taxTypePro = (DynamicProperty) properties.get("taxtype");
			DynamicProperty taxPricePro = (DynamicProperty) properties.get("taxprice");
			DynamicProperty pricePro = (DynamicProperty) properties.get("price");
			DynamicProperty quoteQtyPro = (DynamicProperty) properties.get("quoteqty");
			Object taxType = taxTypePro.getValue(dynamicObject);
			// Tax types "1" and "3" require the tax-inclusive price, and type "2" requires the net
			// price.
			if ("1".equals(taxType) || "3".equals(taxType)) {
				Object taxPrice = taxPricePro.getValue(dynamicObject);
				// A value of zero or below counts as empty: for example, 0 and -1 are flagged,
				// while 0.01 passes.
				if (taxPrice == null || BigDecimal.ZERO.compareTo((BigDecimal) taxPrice) >= 0) {
					contentRow
							.append(String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8",
									"scm-quo-formplugin", new Object[0]), taxPricePro.getDisplayName()));
				}
			}
			if ("2".equals(taxType)) {
				Object price = pricePro.getValue(dynamicObject);
				if (price == null || BigDecimal.ZERO.compareTo((BigDecimal) price) >= 0) {
					contentRow.append(String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8",
							"scm-quo-formplugin", new Object[0]), pricePro.getDisplayName()));
				}
			}
			Object quoteQty = quoteQtyPro.getValue(dynamicObject);
			// Quote quantity is only checked for null, so zero passes.
			if (quoteQty == null) {
				contentRow
						.append(String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8",
								"scm-quo-formplugin", new Object[0]), quoteQtyPro.getDisplayName()));
			}
			// A row with messages differs from its bare title, and only such rows are added.
			if (!contentRow.toString().trim().equalsIgnoreCase(headTitle)) {
				// The last character, which is the closing punctuation of the final message, is
				// replaced with a newline so each failing row ends its own line.
				content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
			}
			rowCount++;
		}
		// If no row was added, the title is dropped as well, so the caller gets an empty string.
		if (original.equals(content.toString())) {
			content.setLength(0);
		}
		return content.toString();
	}

	/**
	 * Appends the empty-field message when the amount is null, zero or negative.
	 */
	private static void validateMoney(DynamicObject dynamicObject, DynamicProperty property,
			StringBuilder contentRow) {
		Object money = property.getValue(dynamicObject);
		if (money == null || BigDecimal.ZERO.compareTo((BigDecimal) money) >= 0) {
			contentRow.append(String.format(ResManager.loadKDString("%1$s为空。", "QuoToolBatchPlugin_8",
					"scm-quo-formplugin", new Object[0]), property.getDisplayName()));
		}
	}
}
