/*
 * Shows a purchase notice as a read-only page. afterBindData takes the notice id from the
 * "noticeId" custom parameter or from the bill's primary key, copies the notice fields into the
 * model and binds its attachments. It also stores biztype and the source-bill values in the page
 * cache, where beforeDoOperation reads them back for the "donothing" operation. getBillFormId maps
 * the notice name and biztype to a target form. Both handlers use it, once to set toolbar
 * visibility and once to decide what to open.
 */
package kd.scm.quo.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OpenFormUtil;

/**
 * 采购公告基础资料查询基础插件
 * 
 */
public class QuoNoticeQueryPlugin extends AbstractFormPlugin {

    public static final String JUMP_NOTICEID = "noticeId";
	/**
	 * Entity used for the notice field query and the attachment lookup; the related-notice checks
	 * query "quo_notice" instead.
	 */
	public static final String formId = "sou_notice";
	public static final String JUMP_BIZTYPE = "biztype";
    @Override
    public void afterBindData(EventObject e) {

    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When the custom parameter is blank and the page was opened as a bill, the primary key is
        // used instead. String.valueOf on a null pkId yields the text "null", which is why the
        // check below also rejects that literal.
        String id = (String) customParams.get(JUMP_NOTICEID);
        if(StringUtils.isBlank(id) && formShowParameter instanceof BillShowParameter){
			Object pkId = ((BillShowParameter) formShowParameter).getPkId();
			id = String.valueOf(pkId);
		}

    	String noticeName = (String) customParams.get("noticeName");
        if (null != id && !"null".equals(id)) {
            String selectFields =
                    "noticetitle,billdate,duedate,supscope,biztype,billstatus,content,id,billno,remark,org,srcbillno,srcbillid,srcbilltype";
            // A non-numeric id throws NumberFormatException here, because only blank and "null"
            // are filtered out above.
            long noticeId = Long.parseLong(id);
            QFilter filter = new QFilter("id", "=", noticeId);
            DynamicObject notice =
                    QueryServiceHelper.queryOne(formId, selectFields, new QFilter[] {filter});
            if (null != notice) {
            	String biztype = notice.getString("biztype");
            	// These cached values are the only source beforeDoOperation has for biztype and
            	// the source bill, so they must be written here before any "donothing" operation
            	// runs.
            	getView().getPageCache().put(JUMP_BIZTYPE, notice.getString("biztype"));
            	getView().getPageCache().put("srcbillno", notice.getString("srcbillno"));
            	getView().getPageCache().put("srcbillid", notice.getString("srcbillid"));
            	getView().getPageCache().put("srcbilltype", notice.getString("srcbilltype"));

            	// Visibility follows from the mapping. Biztype "C" shows only srcbaritemap. A
            	// blank form id with any other biztype hides both items. A resolved inquiry or bid
            	// form shows only baritemap. For example, biztype "1" resolves to "quo_inquiry",
            	// so baritemap is shown.
            	String billFormId = getBillFormId(noticeName, biztype);
            	if (StringUtils.isBlank(billFormId) && !"C".equals(biztype)) {
            		getView().setVisible(Boolean.FALSE, "baritemap");
                	getView().setVisible(Boolean.FALSE, "srcbaritemap");
				}else if ("C".equals(biztype)) {
            		getView().setVisible(Boolean.FALSE, "baritemap");
            		getView().setVisible(Boolean.TRUE, "srcbaritemap");
            	}else {
            		getView().setVisible(Boolean.TRUE, "baritemap");
                	getView().setVisible(Boolean.FALSE, "srcbaritemap");
				}

                getModel().setValue("noticetitle", notice.getString("noticetitle"));
                getModel().setValue("billno", notice.getString("billno"));
                getModel().setValue("billdate", notice.getString("billdate"));
                getModel().setValue("duedate", notice.getString("duedate"));
                getModel().setValue("supscope", notice.getString("supscope"));
                getModel().setValue("biztype", notice.getString("biztype"));
                getModel().setValue("billstatus", notice.getString("billstatus"));
                getModel().setValue("remark", notice.getString("remark"));
                getModel().setValue("org", notice.getString("org"));
                getModel().setValue("srcbillid", notice.getString("srcbillid"));
                RichTextEditor html = this.getView().getControl("richtexteditor");
                html.setText(notice.getString("content"));



                String pkId = notice.getString("id");
            	String attachKey="attachmentpanel";
				AttachmentPanel attach = this.getView().getControl(attachKey);
				boolean enableTempAccess = false;
				// Attachments are looked up by entity, notice id and panel key, with temporary
				// access disabled.
				attach.bindData(AttachmentServiceHelper.getAttachments(formId, pkId, attachKey, enableTempAccess));

                
                // 将视图状态设置为查看
                this.getView().setStatus(OperationStatus.VIEW);
                // 将模型状态设置为无变更
                this.getModel().setDataChanged(false);
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "QuoNoticeQueryPlugin_0", "scm-quo-formplugin", new Object[0]));
            }
        } else {
            // Without a usable id, the page falls back to the data already bound to the model and
            // renders its content field into the rich text editor.
            super.afterBindData(e);
            this.getView().setVisible(Boolean.FALSE, "baritemap");
            RichTextEditor html = this.getView().getControl("richtexteditor");
            html.setText(this.getModel().getDataEntity().getString("content"));
        }
        // Hidden by default. It is shown only when more than one quo_notice row shares this
        // notice's srcbillid, that is, when sibling notices exist for the same source bill. A
        // srcbillid of zero skips the query.
        getView().setVisible(Boolean.FALSE, "relatednotice");
		long srcbillid = this.getModel().getDataEntity().getLong("srcbillid");
		if (srcbillid > 0L) {
			QFilter qfilters = new QFilter("srcbillid", "=", srcbillid);
			DynamicObjectCollection rows = QueryServiceHelper.query("quo_notice", "id", qfilters.toArray());
			if (rows.size() > 1) {
				getView().setVisible(Boolean.TRUE, "relatednotice");
			}
		}
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    	super.beforeDoOperation(e);
    	
    	String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
    	switch (operateKey) {
		case "donothing": {
			String noticeName = (String) customParams.get("noticeName");
			
			String biztype = this.getView().getPageCache().get(JUMP_BIZTYPE);
			String srcBillNo = this.getView().getPageCache().get("srcbillno");
			ListShowParameter parameter = new ListShowParameter();
	    	// A blank form id makes "donothing" do nothing, for example when the notice name is
	    	// blank and biztype is not "1", "3" or "C".
	    	String billFormId = getBillFormId(noticeName, biztype);
	    	if (StringUtils.isNotBlank(billFormId)) {
	    		
	    		long userId = RequestContext.get().getCurrUserId();
	    		QFilter qFilter = new QFilter("id", "=", userId);
	    		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,usertype",
	    				new QFilter[] { qFilter });
				
				// A missing user, or a usertype without "3", redirects the page to the domain's
				// login page and stops the operation.
				if(user == null || !user.getString("usertype").contains("3")) {
					String url = CommonUtil.getDomainUrlWidthouSlash() + "/login.html";
					getView().openUrl(url);
					return;
				}
	    		
	    		// The project branch always ends with break, so the list parameter built above is
	    		// never shown here. Without a cached srcbillid nothing happens. If the reply date
	    		// is already past, a deadline tip is shown. Otherwise the "tnd_apply" page opens
	    		// in view status with the project id as its key.
	    		if ("tnd_project".equals(billFormId)) {//寻源转到项目管理单据处理 -- 项目报名
	    			String srcbillid = this.getView().getPageCache().get("srcbillid");
	    			if (StringUtils.isNotBlank(srcbillid)) {
	    				QFilter filter = new QFilter("id", "=", Long.valueOf(srcbillid));
		    			DynamicObject projectObj = QueryServiceHelper.queryOne("tnd_project", "id,replydate", new QFilter[] { filter });
		    			if (null == projectObj) {
		    				getView().showMessage(ResManager.loadKDString("未找到对应的寻源项目数据，请联系管理员。", "QuoNoticeQueryPlugin_1", "scm-quo-formplugin", new Object[0]));
							return;
						}
		    			Date now = TimeServiceHelper.now();
		    			Date replyDate=projectObj.getDate("replydate");
		    			if(replyDate!=null && replyDate.before(now)) {
		    				getView().showTipNotification(ResManager.loadKDString("报名已截止，感谢关注。", "QuoNoticeQueryPlugin_2", "scm-quo-formplugin", new Object[0]));
		    				return;
		    			}
		    				
		    			OpenFormUtil.openBillPage(this.getView(), "tnd_apply", projectObj.get("id"),
		    					BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
		    		}
		    		break;
				}

				// The source bill number is always passed as a custom parameter. The billno filter
				// is added only when biztype is neither "3" nor "1", that is, when the form was
				// chosen by notice name alone.
				if (StringUtils.isNotBlank(srcBillNo)) {
    				parameter.getCustomParams().put("srcbillno", srcBillNo);
					
					if (!"3".equals(biztype) && !"1".equals(biztype)) {
						parameter.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", srcBillNo));
					}
				}

	    		parameter.setBillFormId(billFormId);
		    	// The list opens in a new window targeting the "_submaintab_" container.
		    	parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.getOpenStyle().setShowType(ShowType.NewWindow);
				
				this.getView().showForm(parameter);
			}
		break;
		}
		case "relatednotice": {
			// Opens the quo_notice list of every notice sharing this srcbillid. It mirrors the
			// visibility check in afterBindData.
			long srcbillid = this.getModel().getDataEntity().getLong("srcbillid");
			if (srcbillid > 0L) {
				QFilter qfilters = new QFilter("srcbillid", "=", srcbillid);
				OpenFormUtil.openListPage(this.getView(), "quo_notice", ShowType.MainNewTabPage, null, qfilters, null);
			}
			break;
		}
	}
    }
    
    /**
     * Branches are tested in order, and each one accepts either the notice name or the biztype.
     * For example, noticeName "quo_inquiry" with biztype "3" gives "quo_inquiry", and a null name
     * with biztype "3" gives "quo_bidbill". Any case that matches no branch, including an
     * unrecognised non-blank name, returns "".
     */
    private String getBillFormId(String noticeName, String biztype){
    	String billFormId = "";
    	if("quo_inquiry".equals(noticeName) || StringUtils.equals("1", biztype)) {
        	billFormId = "quo_inquiry";
        } else if ("quo_bidbill".equals(noticeName) || StringUtils.equals("3", biztype)) {
        	billFormId = "quo_bidbill";
        } else if (StringUtils.equals("C", biztype)){
        	billFormId = "tnd_project";
        } else if(StringUtils.isBlank(noticeName)) {
        	//查看主列表公告
        	billFormId = "";
        }
    	return billFormId;
    }
}
