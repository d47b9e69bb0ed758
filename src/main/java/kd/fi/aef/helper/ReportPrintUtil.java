/*
 * Runs a report form without any user interface and returns its page id only when the query finds
 * rows. The first search builds a report view and its page cache under a new page id. Later
 * searches on the same instance take that view back from the session, refill the filter model from
 * a parameter map and query again. The id is kept for the whole life of the instance, so close can
 * release the view, for example at the end of a try-with-resources block.
 */
package kd.fi.aef.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

/**
 * 单据+报表pageId使用完需释放
 */
public class ReportPrintUtil implements AutoCloseable{

	/**
	 * Null until the first simulateReportSearch call, then fixed; every later search and close
	 * work on the view registered under this id.
	 */
	private String pageId;
	
	private static Log logger = LogFactory.getLog(ReportPrintUtil.class);

	/**
	 * 调用这个方法，模拟点击查询按钮，查询出数据时返回PageId，否则返回null
	 * 
	 * @param formId
	 * @param params
	 * @return
	 */
	public String simulateReportSearch(String formId, Map<String, Object> params) {
		FormConfig config = FormMetadataCache.getFormConfig(formId);
		ReportView view = null;

		// Only the first call builds a view; a later call fetches the config but ignores it and
		// reuses the view built for the first formId.
		if (this.pageId == null) {
			ReportShowParameter report = new ReportShowParameter();
			report.beginInit();
			report.setFormId(formId);
			report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			report.setFormConfig(config);
			// 关闭报表并发查询限制
			report.setCustomParam("bos_reportConcurrencyQueryLimit", "false");
			// The id is taken from the show parameter so that the page cache below and the session
			// lookups in later calls and close share one key.
			pageId = report.getPageId();
			String reportJson = FormShowParameter.toJsonString(report);

			report.endInit();
			view = (ReportView) report.createView();

			// The cache is attached to the view and holds the serialized show parameter under the
			// key "FormShowParameter" before initialize runs.
			PageCache page = new PageCache(this.pageId);
			view.addService(IPageCache.class, page);
			page.put(FormShowParameter.class.getSimpleName(), reportJson);
			view.initialize(report);
		} else {
			view = (ReportView) SessionManager.getCurrent().getView(this.pageId);
		}
		IDataModel model = view.getModel();
		model.createNewData();
		// 不能把isAsynQuery赋给表单模型
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (!"isAsynQuery".equals(entry.getKey())) {
				if ("gl_rpt_subledger".equals(formId) && "org".equals(entry.getKey())) {
					// For this form an org value is also written to the orgs field as a
					// one-element array; the value must be a Long or the cast throws
					// ClassCastException.
					model.setValue("orgs",new Long[] { (Long) entry.getValue() });
				}
				model.setValue(entry.getKey(), entry.getValue());
			}
		}
		// 设置科目等与mulitbaseview有关的字段
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// account, startperiod and endperiod were already written in the first loop; writing
			// them again after every other field leaves the params values as the last ones set,
			// account before the periods.
			if ("account".equals(entry.getKey())) {
				model.setValue(entry.getKey(), entry.getValue());
			}
		}
		// 设置开始期间和结束期间
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if ("startperiod".equals(entry.getKey()) || "endperiod".equals(entry.getKey())) {

				model.setValue(entry.getKey(), entry.getValue());
			}
		}

		Boolean isAsynQuery = (Boolean) params.get("isAsynQuery");
		// A null or false flag takes the plain search path; true also submits the query as a task
		// after the search.
		if ((isAsynQuery != null) && isAsynQuery) {
			ReportFilter filter = (ReportFilter) view.getControl("reportfilterap");
			filter.search();
			ReportList list = view.getReportList();
			list.setAsynQuery(isAsynQuery);
			ReportQueryParam param = view.getQueryParam();

			DynamicObjectCollection accountColl = (DynamicObjectCollection) param.getFilter().getValue("account");
			// An empty account collection is handed to submitTask as null, the same as having no
			// account filter.
			if (accountColl != null && accountColl.isEmpty()) {
				accountColl = null;
			}
			list.submitTask(param, accountColl);
		} else {
			ReportFilter filter = (ReportFilter) view.getControl("reportfilterap");
			filter.search();
		}

		ReportListModel listModel = (ReportListModel) view.getReportList().getReportModel();
		// With no rows the method returns null but pageId stays set, so close is still needed to
		// release the view.
		if (listModel.getRowCount() < 1) {
			logger.error("simulateReport参数formId：{},params：{},返回值pageid：{}", formId, params, this.pageId);
			return null;
		}
		logger.info("simulateReport参数formId：{},params：{},返回值pageid：{}", formId, params, this.pageId);
		return this.pageId;
	}


	@Override
	public void close() {
		ReportView view = null;
		try {
			// Any Exception from the lookup or the release is logged and swallowed, so close does
			// not rethrow it; when no view is found under pageId nothing is released.
			view = (ReportView) SessionManager.getCurrent().getView(pageId);
			if (view != null) {
				FormController controller = new FormController(view);
				controller.release(new LinkedHashMap<>());
			}
		} catch (Exception e) {
			logger.error("pageId:" + pageId + " release error." + e.getMessage());
		}

	}
}
