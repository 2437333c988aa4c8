/*
 * Drives a fund-transfer dashboard form. It counts transfer-up, transfer-down and transfer bills
 * and their application bills by status, writes the counts into labels, and opens the matching
 * list or a new bill when a label or button is clicked. Counting goes through transUpAndDownValue:
 * it seeds a map of twelve label keys with zero, lets six query methods overwrite or add to those
 * entries in turn, then writes every entry to the label with the same key. A refresh runs after
 * new data is created, on the refresh item or button, and on each progress event of the progress
 * bar started in afterCreateNewData. Each query is limited to organization ids that
 * TmcOrgDataHelper returns for the current user and app.
 */
package kd.tmc.fca.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;

public class ControlCenterPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener {
	// 调拨付款单的单据类型
	private static final Long PAYBILL_SPAN = 1257237460727909376L;
	// 调拨付款单的单据类型
	private static final Long PAYBILL_SYN = 993266082510901248L;
	
	/**
	 * Bill type ids used as an "in" filter by transFerValue, so only paybills of these two types
	 * reach the transfer counts.
	 */
	private List<Long> payBillTypes = Arrays.asList(new Long[] { PAYBILL_SPAN, PAYBILL_SYN });
	private static Log logger = LogFactory.getLog(ControlCenterPlugin.class);
    private static final String REFRESH = "refresh";
    
	@Override
	public void initialize() {
		super.initialize();
		// The control key must match the one started in afterCreateNewData; registering this
		// plugin as its listener is what makes onProgress re-run the counts.
		ProgressBar bar = this.getControl("progressbarap");
		this.addItemClickListeners(new String[]{"toolbarap"});
		// 增加进度条监听事件
		bar.addProgressListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key listed here routes clicks to click(); keys with no branch there are registered
		// but do nothing when clicked.
		addClickListeners(new String[] { "uprequestnum", "downrequestnum", "transferrequestnum" });
		addClickListeners(new String[] { "uptempnum", "upsubmittednum", "upaudittednum", "uppayednum" });
		addClickListeners(new String[] { "downtempnum", "downsubmittednum", "downaudittednum", "downpayednum" });
		addClickListeners(new String[] { "transfertempnum", "transfersubmittednum", "transferaudittednum",
				"transferpayednum" });
		addClickListeners(new String[] { "btn_transdown_addnew", "btn_transup_addnew", "btn_transfer_addnew" });
        addClickListeners(new String[] { REFRESH });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The same refresh runs whether "refresh" is clicked as a toolbar item here or as a plain
		// control handled in click().
		if (REFRESH.equals(key)) {
				transUpAndDownValue();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		((ProgressBar)this.getControl("progressbarap")).start();
		transUpAndDownValue();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control) evt.getSource();
		String key = srcControl.getKey();
		// Keys are compared with the status filter each tile represents. The audited tiles pass
		// two statuses joined by a comma, matching how the count methods merge those statuses into
		// one label.
		if ("btn_transup_addnew".equalsIgnoreCase(key)) {
			showBillEdit("fca_transupbill");
		} else if (srcControl.getKey().equalsIgnoreCase("btn_transdown_addnew")) {
			showBillEdit("fca_transdownbill");
		} else if ("btn_transfer_addnew".equalsIgnoreCase(key)) {
			showBillEdit("cas_paybill_spanmainpart");
		} else if ("uprequestnum".equals(key)) {
			goApplyTransupList(BillStatusEnum.AUDIT.getValue());
		} else if ("downrequestnum".equals(key)) {
			goApplyTransdownList(BillStatusEnum.AUDIT.getValue());
		} else if ("uptempnum".equals(key)) {
			goTransupList(BillStatusEnum.SAVE.getValue());
		} else if ("upsubmittednum".equals(key)) {
			goTransupList(BillStatusEnum.SUBMIT.getValue());
		} else if ("upaudittednum".equals(key)) {
			// AUDIT and PAYING are joined so that the list shows the same set of bills that
			// transUpValue adds into upaudittednum.
			goTransupList(BillStatusEnum.AUDIT.getValue() + "," + BillStatusEnum.PAYING.getValue());
		} else if ("downtempnum".equals(key)) {
			goTransdownList(BillStatusEnum.SAVE.getValue());
		} else if ("downsubmittednum".equals(key)) {
			goTransdownList(BillStatusEnum.SUBMIT.getValue());
		} else if ("downaudittednum".equals(key)) {
			goTransdownList(BillStatusEnum.AUDIT.getValue() + "," + BillStatusEnum.PAYING.getValue());
		} else if("transferrequestnum".equalsIgnoreCase(key)) {
			goApplyTransferList(BillStatusEnum.AUDIT.getValue());
		} else if("transfertempnum".equalsIgnoreCase(key)) {
			goTransferList(BillStatusEnum.SAVE.getValue());
		} else if("transfersubmittednum".equalsIgnoreCase(key)) {
			goTransferList(BillStatusEnum.SUBMIT.getValue());
		} else if ("transferaudittednum".equalsIgnoreCase(key)) {
			// "E" is joined with AUDIT because getTransferControlKeyByStatus puts both statuses
			// into transferaudittednum.
			goTransferList(BillStatusEnum.AUDIT.getValue() + "," + "E");
		} else if (REFRESH.equals(key)) {
			transUpAndDownValue();
		}
	}

	/**
	 * Opens the transfer application list in a new main tab. The organization ids are passed as a
	 * custom parameter rather than as a filter, together with the same AUDIT and paidstatus "A"
	 * values that applyTransFerValue uses for its count.
	 */
	private void goApplyTransferList(String status) {
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("cas_transferapply");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
				appId, "fca_control_index", "04PGNGN13ZLV");
		para.setCustomParam("authOrgIds", authOrgIds);
		para.setCustomParam("billstatus", status);
		para.setCustomParam("ismergerows", false);
		para.setCustomParam("isUnTreated", true);
		para.setCustomParam("paidstatus", "A");
		para.setCaption(ResManager.loadKDString("未处理调拨申请单", "ControlCenterPlugin_01", "tmc-fca-formplugin"));
		this.getView().showForm(para);
	}
	
	/**
	 * Checks that the user has at least one authorized organization before opening the list. With
	 * none, it throws FcaException and no tab opens.
	 */
	private void goApplyTransupList(String status) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
				appId, "fca_control_index", "04PGNGN13ZLV");
		
		// 判断权限
		if (EmptyUtil.isEmpty(authOrgIds)) {
			throw new FcaException(new TransErrorCode().MUSTUNTRANSUPQX());
		}
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("fca_applytransupbill");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		// The filter travels to the list as a serialized QFilter string. goTransupList instead
		// passes a plain "billstatus:" text.
		QFilter filter = new QFilter("billstatus", "=", status);

		para.setCustomParam("filter", filter.toSerializedString());
		para.setCustomParam("ismergerows", false);
		para.setCustomParam("isUnTreated", true);
		para.setCaption(ResManager.loadKDString("未处理上划申请单", "ControlCenterPlugin_0", "tmc-fca-formplugin"));
		this.getView().showForm(para);
	}

	/**
	 * Same flow as goApplyTransupList, for transfer-down applications, with its own error code
	 * when no organization is authorized.
	 */
	private void goApplyTransdownList(String status) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
				appId, "fca_control_index", "04PGNGN13ZLV");
		
		// 判断权限
		if (EmptyUtil.isEmpty(authOrgIds)) {
			throw new FcaException(new TransErrorCode().MUSTUNTRANSDOWNQX());
		}
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("fca_applytransdownbill");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		QFilter filter = new QFilter("billstatus", "=", status);
		para.setCustomParam("filter", filter.toSerializedString());
		para.setCustomParam("ismergerows", false);
		para.setCustomParam("isUnTreated", true);
		para.setCaption(ResManager.loadKDString("未处理请款申请单", "ControlCenterPlugin_1", "tmc-fca-formplugin"));
		this.getView().showForm(para);
	}
	
	/**
	 * The status is passed under the "status" parameter, not as a filter. A combined value such as
	 * AUDIT plus ",E" therefore reaches the list unchanged for that list to interpret.
	 */
	private void goTransferList(String status) {
		 ListShowParameter para = new ListShowParameter();
		 para.setBillFormId("cas_paybill_spanmainpart");
		 para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		 para.getOpenStyle().setTargetKey("_submaintab_");
		para.setCustomParam("status", status);
		para.setCustomParam("isUnTreated", true);
		 para.setCaption(ResManager.loadKDString("调拨处理列表", "ControlCenterPlugin_11", "tmc-fca-formplugin"));
		 this.getView().showForm(para);
	}
	
	/**
	 * Builds the filter as "billstatus:" followed by the status text. For the audited tile this is
	 * the AUDIT value, a comma and the PAYING value in one string.
	 */
	private void goTransupList(String status) {
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("fca_transupbill");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		String filterStr = "billstatus" + ":" + status;
		para.setCustomParam("filter", filterStr);
		this.getView().showForm(para);
	}

	private void goTransdownList(String status) {
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("fca_transdownbill");
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		String filterStr = "billstatus" + ":" + status;
		para.setCustomParam("filter", filterStr);
		this.getView().showForm(para);
	}
	
	/**
	 * Opens an empty bill of the given form in a new main tab. It is used by the three add-new
	 * buttons.
	 */
	private void showBillEdit(String formId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(showParameter);
	}

	/**
	 * The order matters. Defaults come first so that every label key exists and the merge steps in
	 * transUpValue, transDownValue and transFerValue can read a number for their key. Labels are
	 * set last, after all six queries have run.
	 */
	private void transUpAndDownValue() {
		Map<String, Integer> map = getTransUpAndDownDefaultValue();

		applyTransUpValue(map);
		applyTransDownValue(map);
		applyTransFerValue(map);
		transUpValue(map);
		transDownValue(map);
		transFerValue(map);
		
		setLabelText(map);
	}

	/**
	 * Every key in the map is written, so a label whose query returned no rows is reset to "0"
	 * instead of keeping an old count. Each key must name a Label control on this form.
	 */
	private void setLabelText(Map<String, Integer> countMap) {
		if (countMap == null || countMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
			String controlKey = entry.getKey();
			Integer num = entry.getValue();
			Label label = getView().getControl(controlKey);
			label.setText(num == null ? "0" : num.toString());
		}
	}

	/**
	 * Lists exactly the twelve label keys the counting methods fill. Tiles such as the "payed"
	 * ones registered in registerListener are not here and are never updated.
	 */
	private Map<String, Integer> getTransUpAndDownDefaultValue() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		int defaultValue = 0;
		map.put("uprequestnum", defaultValue);
		map.put("downrequestnum", defaultValue);
		map.put("uptempnum", defaultValue);
		map.put("upsubmittednum", defaultValue);
		map.put("upaudittednum", defaultValue);
		map.put("downtempnum", defaultValue);
		map.put("downsubmittednum", defaultValue);
		map.put("downaudittednum", defaultValue);
		map.put("transferrequestnum", defaultValue);
		map.put("transfertempnum", defaultValue);
		map.put("transfersubmittednum", defaultValue);
		map.put("transferaudittednum", defaultValue);
		return map;
	}

	/**
	 * Counts audited transfer applications with paidstatus "A" whose applyorg is one of the user's
	 * authorized organizations. The count is the number of rows QueryServiceHelper.query returns.
	 */
	private void applyTransFerValue(Map<String, Integer> map) {
		List<QFilter> filters = new ArrayList<QFilter>();
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
				appId, "fca_control_index", "04PGNGN13ZLV");
		filters.add(new QFilter("applyorg", "in", authOrgIds));
		String selectFields = "billstatus";
		filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		filters.add(new QFilter("paidstatus", "=", "A"));
		DynamicObjectCollection objects = QueryServiceHelper.query("cas_transferapply", selectFields,
				filters.toArray(new QFilter[0]));
		logger.info("applyTransFerValue()-size:" + objects.size());
		map.put("transferrequestnum", objects.size());
	}
	
	/**
	 * Counts audited transfer-up applications whose entry flag isgeneratebill is not "1", limited
	 * by parentorg to the authorized organizations. Rows are grouped on that flag, and only the
	 * group where the flag reads false is stored in uprequestnum.
	 */
	private void applyTransUpValue(Map<String, Integer> map) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(
				Long.valueOf(RequestContext.get().getUserId()), appId, "fca_control_index", "04PGH52CSKRY");
		filters.add(new QFilter("parentorg", "in", authorizedAccountLegalOrgId));
		filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		filters.add(new QFilter("entrys.isgeneratebill", "!=", "1"));
		String selectFields = "billstatus,entrys.isgeneratebill";
		// try-with-resources closes the source DataSet. The grouped result is a separate DataSet
		// and is closed explicitly after the loop.
		try(DataSet applyTransupDataSet = QueryServiceHelper.queryDataSet("applyTransUpValue()", "fca_applytransupbill", selectFields, filters.toArray(new QFilter[0]), null)){
			GroupbyDataSet groupByData = applyTransupDataSet.groupBy(new String[] { "entrys.isgeneratebill" });
			groupByData.count();
			DataSet applyTransupCountDataSet = groupByData.finish();
			Iterator<Row> it = applyTransupCountDataSet.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				// Because the filter already excludes "1", only the false group can occur here. If
				// the query returns nothing, uprequestnum keeps its default 0.
				if(!row.getBoolean("entrys.isgeneratebill")) {
					Integer newCount = row.getInteger("count") == null ? 0 : row.getInteger("count");
					map.put("uprequestnum", newCount);
				}
			}
			applyTransupCountDataSet.close();
			
		}
	}
	
	/**
	 * Mirrors applyTransUpValue for transfer-down applications and stores the count of the false
	 * group in downrequestnum.
	 */
	private void applyTransDownValue(Map<String, Integer> map) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper
				.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "fca_control_index", "04PGNGN13ZLV");
		filters.add(new QFilter("parentorg", "in", authorizedAccountLegalOrgId));
		filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		filters.add(new QFilter("entrys.isgeneratebill", "!=", "1"));
		String selectFields = "billstatus,entrys.isgeneratebill";
		try(DataSet applyTransdownDataSet = QueryServiceHelper.queryDataSet("applyTransUpValue()", "fca_applytransdownbill", selectFields, filters.toArray(new QFilter[0]), null)){
			GroupbyDataSet groupByData = applyTransdownDataSet.groupBy(new String[] { "entrys.isgeneratebill" });
			groupByData.count();
			DataSet applyTransdownCountDataSet = groupByData.finish();
			Iterator<Row> it = applyTransdownCountDataSet.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				if(!row.getBoolean("entrys.isgeneratebill")) {
					Integer newCount = row.getInteger("count") == null ? 0 : row.getInteger("count");
					map.put("downrequestnum", newCount);
				}
			}
			applyTransdownCountDataSet.close();
			
		}
	}

	/**
	 * Counts transfer-up bills of authorized companies grouped by billstatus, and maps each status
	 * to a label key through getTransupControlKeyByStatus.
	 */
	private void transUpValue(Map<String, Integer> map) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper
				.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "fca_transupbill", "47156aff000000ac");
		filters.add(new QFilter("company", "in", authorizedAccountLegalOrgId));
		String selectFields = "billstatus";
		try(DataSet transupDataSet = QueryServiceHelper.queryDataSet("getTransUpAndDownValue()", "fca_transupbill",
				selectFields, filters.toArray(new QFilter[0]), null)){
			GroupbyDataSet groupByData = transupDataSet.groupBy(new String[] { "billstatus" });
			groupByData.count();
			DataSet transupCountDataSet = groupByData.finish();
			Iterator<Row> it = transupCountDataSet.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				String status = row.getString("billstatus");
				String controlkey = getTransupControlKeyByStatus(status);
				// Statuses with no label, such as any status other than SAVE, SUBMIT, AUDIT or
				// PAYING, are skipped, so their rows never appear on the dashboard.
				if (EmptyUtil.isEmpty(controlkey)) {
					continue;
				}
				Integer newCount = row.getInteger("count") == null ? 0 : row.getInteger("count");
				// 已审核和划付中都归于已审核状态下
				if (BillStatusEnum.AUDIT.getValue().equals(status) || BillStatusEnum.PAYING.getValue().equals(status)) {
					// AUDIT and PAYING come back as two separate groups but share one key, so the
					// second adds to the first. For example, 3 audited and 2 paying bills give 0 +
					// 3 = 3, then 3 + 2 = 5 in upaudittednum.
					newCount = newCount + map.get(controlkey);
				}
				map.put(controlkey, newCount);
			}
			transupCountDataSet.close();
		}
	}

	/**
	 * Same grouping and merging as transUpValue, but for transfer-down bills. It mutates the
	 * caller's map; the returned reference is the same map and transUpAndDownValue ignores it.
	 */
	private Map<String, Integer> transDownValue(Map<String, Integer> map) {
		String appId = this.getView().getFormShowParameter().getAppId();
		List<QFilter> filters = new ArrayList<QFilter>();
		List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper
				.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "fca_transdownbill", "47156aff000000ac");
		filters.add(new QFilter("company", "in", authorizedAccountLegalOrgId));
		String selectFields = "billstatus";
		try(DataSet transdownDataSet = QueryServiceHelper.queryDataSet("getTransUpAndDownValue()", "fca_transdownbill",
				selectFields, filters.toArray(new QFilter[0]), null)){
			GroupbyDataSet groupByData = transdownDataSet.groupBy(new String[] { "billstatus" });
			groupByData.count();
			DataSet transdownCountDataSet = groupByData.finish();
			Iterator<Row> itDown = transdownCountDataSet.iterator();
			while (itDown.hasNext()) {
				Row row = itDown.next();
				String status = row.getString("billstatus");
				String controlkey = getTransdownControlKeyByStatus(status);
				if (EmptyUtil.isEmpty(controlkey)) {
					continue;
				}
				Integer newCount = row.getInteger("count") == null ? 0 : row.getInteger("count");
				if (BillStatusEnum.AUDIT.getValue().equals(status) || BillStatusEnum.PAYING.getValue().equals(status)) {
					newCount = newCount + map.get(controlkey);
				}
				map.put(controlkey, newCount);
			}
			transdownCountDataSet.close();
		}
		return map;
	}

	/**
	 * Counts FCA-sourced paybills of the two bill types in payBillTypes, filtered by org, grouped
	 * by billstatus and mapped through getTransferControlKeyByStatus.
	 */
	private Map<String, Integer> transFerValue(Map<String, Integer> map) {
		List<QFilter> filters = new ArrayList<QFilter>();
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> authorizedAccountLegalOrgId = TmcOrgDataHelper
				.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "fca_control_index", "04PGNGN13ZLV");
		filters.add(new QFilter("org", "in", authorizedAccountLegalOrgId));
		// Only paybills with source type FCA and one of the bill types in payBillTypes are counted.
		filters.add(new QFilter("sourcetype", "=", "FCA"));
		filters.add(new QFilter("billtype", "in", payBillTypes));
		String selectFields = "billstatus";
		try(DataSet transferDataSet = QueryServiceHelper.queryDataSet("getTransUpAndDownValue()", "cas_paybill", selectFields, filters.toArray(new QFilter[0]), null)){
			GroupbyDataSet groupByData = transferDataSet.groupBy(new String[] { "billstatus" });
			groupByData.count();
			DataSet transferCountDataSet = groupByData.finish();
			Iterator<Row> it = transferCountDataSet.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				String status = row.getString("billstatus");
				String controlkey = getTransferControlKeyByStatus(status);
				if (EmptyUtil.isEmpty(controlkey)) {
					continue;
				}
				Integer newCount = row.getInteger("count") == null ? 0 : row.getInteger("count");
				logger.info("transFerValue()-count:" + newCount + "status : " + status);
				// Adding is harmless for keys that only one status reaches, since they start at 0
				// and each status forms a single group. It matters for AUDIT and "E", which both
				// feed transferaudittednum. For example, 4 and 1 give 5.
				if (BillStatusEnum.AUDIT.getValue().equals(status)
						|| "E".equals(status)
						|| BillStatusEnum.BEING.getValue().equals(status)
						|| BillStatusEnum.SUBMIT.getValue().equals(status)
						|| BillStatusEnum.SAVE.getValue().equals(status)) {
					newCount = newCount + map.get(controlkey);
				}
				map.put(controlkey, newCount);
			}
			transferCountDataSet.close();
		}
		return map;
	}

	/**
	 * Returns null for any status it does not map, and callers treat null as "skip this group".
	 * The status must be non-null because equals is called on it.
	 */
	private String getTransupControlKeyByStatus(String status) {
		String controlKey = null;
		if (status.equals(BillStatusEnum.SAVE.getValue())) {
			controlKey = "uptempnum";
		} else if (status.equals(BillStatusEnum.SUBMIT.getValue())) {
			controlKey = "upsubmittednum";
		} else if (status.equals(BillStatusEnum.AUDIT.getValue()) || status.equals(BillStatusEnum.PAYING.getValue())) {
			controlKey = "upaudittednum";
		}
		return controlKey;
	}

	/**
	 * Same mapping as getTransupControlKeyByStatus, onto the transfer-down label keys.
	 */
	private String getTransdownControlKeyByStatus(String status) {
		String controlKey = null;
		if (status.equals(BillStatusEnum.SAVE.getValue())) {
			controlKey = "downtempnum";
		} else if (status.equals(BillStatusEnum.SUBMIT.getValue())) {
			controlKey = "downsubmittednum";
		} else if (status.equals(BillStatusEnum.AUDIT.getValue()) || status.equals(BillStatusEnum.PAYING.getValue())) {
			controlKey = "downaudittednum";
		}
		return controlKey;
	}
	
	/**
	 * Unlike the up and down mappings, AUDIT is paired with "E" rather than PAYING here, matching
	 * the combined status that click passes for transferaudittednum.
	 */
	private String getTransferControlKeyByStatus(String status) {
		String controlKey = null;
		if (status.equals(BillStatusEnum.SAVE.getValue())) {
			controlKey = "transfertempnum";
		} else if (status.equals(BillStatusEnum.SUBMIT.getValue())) {
			controlKey = "transfersubmittednum";
		} else if (status.equals(BillStatusEnum.AUDIT.getValue()) || status.equals("E")) {
			controlKey = "transferaudittednum";
		}
		return controlKey;
	}

	@Override
	public void onProgress(ProgressEvent event) {
		// Every progress event triggers a full recount of all twelve labels, so each event runs
		// all six queries again.
		transUpAndDownValue();
		// Sets the bar to 10 after each recount.
		event.setProgress(10);
	}

}
