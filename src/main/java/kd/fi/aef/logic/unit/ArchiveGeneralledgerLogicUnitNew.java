/*
 * Archives the general ledger report of one organisation, book type and period, one account at a
 * time. prepareListData resolves the account ids and fills the shared SubledgerOutputData with
 * book, period and account lookups. handleEachRowForList then reads that data for each account: it
 * runs a simulated report, uploads its PDF (or builds a reversal item with no URL) and adds one
 * XML entry and one archive record. saveArchiveRecords runs last; it builds the descriptor file
 * from all collected XML entries, uploads it, notifies the archive process and then saves or
 * reverses the records. The inherited fileUploadItem field carries state between these steps, so
 * the calls must run in that order.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

public class ArchiveGeneralledgerLogicUnitNew extends AbstractArchiveLogicUnit {
	/**
	 * Passed as the source label to the upload, batch-save and reversal utilities.
	 */
	private static final String CLASS_NAME = "ArchiveGeneralledgerLogicUnitNew";
	private static final Log logger = LogFactory.getLog(ArchiveGeneralledgerLogicUnitNew.class);

	/*
	 * 获取档案归集范围内的科目信息（未指定范围时取所有一级科目）
	 */
	@Override
	protected List<?> prepareListData() {
		
		// Values set on this object here are read later by every handleEachRowForList call and by
		// saveArchiveRecords.
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		Long orgId = context.getOrgId();
		Long periodId = context.getPeriodId();
		Long booktypeId = context.getBooktypeId();

		// Start and end period are the same id, so the account lookup covers a single period
		// across all currencies.
		Map<String, Object> map = new HashMap<>(5);
		map.put("org", orgId);
		map.put("startperiod", periodId);
		map.put("endperiod", periodId);
		map.put("bookType", booktypeId);
		map.put("currency", "allcurrency");

		
		Set<Long> accountIdList;
		// The archive range is a Base64-serialized list of id strings, so a range of "1001" and
		// "1002" becomes the set {1001L, 1002L}.
		if (StringUtils.isNotEmpty(context.getArchiverange())) {
			List<String> list = (List<String>) SerializationUtils.deSerializeFromBase64(context.getArchiverange());
			accountIdList = list.stream().map(Long::parseLong).collect(Collectors.toSet());
		} else {
			//查询出所有的一级科目
			accountIdList = SingleArchiveUtil.getAllFirstLevelAccountId(map);
		}

		//查询科目列表
		DynamicObjectCollection dyns = QueryServiceHelper.query(
				"bd_accountview",
				"id,name,number",
				new QFilter("id", "in", accountIdList).toArray(), "number");

		// The set is emptied and refilled from the query result below, so only ids found in
		// bd_accountview are archived and each one has name and number entries.
		accountIdList.clear();

		// 核算组织名称，帐号编码，帐套类型，期间
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");

		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");

		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");

		// The period number is formatted differently depending on the AWS flag, and
		// handleEachRowForList repeats the same choice.
		String periodNumber;
		if(context.isAws()){
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		}else{
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}


		// The account book defaults to the organisation and only gets the book type appended when
		// both the split-book and AWS flags are set, e.g. org "01" with book type "A" gives "01A".
		String accountBookNo = orgNumber;
		String accountBookName = orgName;
		if (context.isSplitBook() && context.isAws()) {
			accountBookNo += booktypeNumber;
			accountBookName +=booktypeName;
		}
		// With book type number "A" this gives "gl_A".
		String institutionIssuesNo = "gl_" + booktypeNumber;

		outputData.setInstitutionIssuesNo(institutionIssuesNo);
		outputData.setInstitutionIssuesName(booktypeName);
		outputData.setPeriodName(periodName);
		outputData.setPeriodNumber(periodNumber);
		outputData.setAccountBookNo(accountBookNo);
		outputData.setAccountBookName(accountBookName);
		// The name and number maps filled here give handleEachRowForList the account number for
		// the PDF file name and the name for the XML entry.
		for (DynamicObject dyn : dyns) {
			accountIdList.add(dyn.getLong("id"));
			outputData.getAccountIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
			outputData.getAccountIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
		}

		logger.info("accountIdList :{}",accountIdList);
		//更新合计已归档的目标数
		if ("2".equals(context.getIsReverse())) {
			context.setNeedArchiveIds(new HashSet<>(accountIdList));
		} else {
			context.setNeedArchiveIds(Collections.singleton(periodId));
		}
		// Each element is a Long that is passed back one at a time to handleEachRowForList.
		return new ArrayList<>(accountIdList);
	}

	@Override
	protected Map<String,Object> prePareMapData() {
		// No map rows are produced, which matches handleEachRowForMap returning null.
		return new HashMap<>();
	}


	/**
	 * 处理单个科目：模拟报表查询、生成打印文件并上传，记录归档信息
	 *
	 * @param obj 科目ID
	 * @return 行处理结果，用于后续处理
	 */
	@Override
	protected RowResult handleEachRowForList(Object obj) {
		// Returned without any fields set; the real output goes into outputData and contextData.
		RowResult result = new RowResult();
		Long accountId = (Long) obj;
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		Long orgId = context.getOrgId();
		Long periodId = context.getPeriodId();
		Long booktypeId = context.getBooktypeId();
		// For org 1, book type 2 and period 3 this is "1-2-3"; the account id is appended later to
		// form the record's unique key.
		String uniqueKey = orgId+"-"+booktypeId+"-"+periodId;

		String billType = context.getBillType();
		String batchCode = context.getBatchcode();


		// 核算组织名称，帐号编码，帐套类型，期间
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");

		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");

		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");
		String periodNumber;
		if(context.isAws()){
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		}else{
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}

		String xmlFileDesc = "";
		String xmlDesc = "";

		// Has the form billType_org_booktype_period_batch and is the same for every account, so
		// rewriting it on each row gives the same value.
		xmlFileDesc = billType + "_" + orgNumber +"_"+booktypeNumber +"_"+periodNumber +"_"+batchCode;
		xmlDesc = String.format(ResManager.loadKDString("%s总账", "ArchiveGeneralledByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
				orgName + booktypeName + periodName);

		Map<String,Object> map = new HashMap<>(10);
		
		// 销毁模拟报表资源
		try(ReportPrintUtil reportUtil = new ReportPrintUtil()){

			map.put("isAsynQuery", false);
			map.put("org", orgId);
			map.put("startperiod", periodId);
			map.put("endperiod", periodId);
			map.put("bookType", booktypeId);
			map.put("currency", "allcurrency");
			// A one-element account array, so each simulated report covers exactly one account.
			map.put("account", new Long[] {accountId});

			// This is a numeric sum, not a concatenation, so different id combinations can yield
			// the same value; accountUniqueKey below keeps the dash-separated form.
			Long uniqueId = Long.valueOf(orgId + booktypeId + periodId + accountId);

			String pageId = reportUtil.simulateReportSearch(billType, map);
			logger.info("pageId :{} , account :{}",pageId,accountId);
			// A null page id skips the account entirely: no file, XML entry or archive record is
			// produced for it.
			if (pageId != null) {
				//使用科目编码
				String fileName = billType + "_" + orgNumber + "_"+booktypeNumber +"_"+periodNumber + "_"+outputData.getAccountIdAndNumber().get(accountId)+".pdf";
				// In reversal mode the item is built without a print URL and nothing is uploaded
				// here.
				if("2".equals(context.getIsReverse())) {
					fileUploadItem = new FileUploadItem(context.getArchivesCode(), outputData.getAccountBookNo(), outputData.getAccountBookName(), periodNumber, batchCode, 8, fileName,
							null, outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
				}else {
					String pdfUrl = null;
					// An explicit printId takes precedence, otherwise the first template from the
					// context's JSON template list supplies both the template and the print type.
					if (StringUtils.isNotBlank(printId)) {
						pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, null, "report", context.getPrintType());
					}else{
						//获取默认模板
						List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
						String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
						pdfUrl = FileUtils.getPrintUrl(pageId, billType, print, null, "report", templateList.get(0).getPrintType());
					}

					try {
						fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), outputData.getAccountBookNo(), outputData.getAccountBookName(), periodNumber, batchCode, 8, fileName,
								pdfUrl, null, outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
						//生成模拟报表数据用于打印文件保存业务单据的ID赋值准备
						fileUploadItem.setBillId(uniqueId);
						fileUploadItem.setBillType(context.getBillType());

						// 上传到文件服务器
						uploadFile(fileUploadItem, billName,CLASS_NAME,Boolean.FALSE);
					} catch (IOException e) {
						logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName,
								ExceptionUtils.getExceptionStackTraceMessage(e)));
						throw new KDBizException(
								String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveGeneralledgerLogicUnitNew_0", "fi-aef-common", new Object[0]), billName,
										ExceptionUtils.getExceptionStackTraceMessage(e)));
					}
				}


				// One entry per archived account; saveArchiveRecords later passes the whole list
				// to the descriptor generator.
				Map<String, String> xmlInfo = new HashMap<>();
				xmlInfo.put("billid", accountId + "");
				xmlInfo.put("period", periodNumber);
				xmlInfo.put("periodname", periodName);
				xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
				xmlInfo.put("voucherorgname", outputData.getAccountBookName());
				xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
				xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
				xmlInfo.put("file", fileName);

				outputData.getXmlInfos().add(xmlInfo);

				// For "1-2-3" and account 10 this gives "1-2-3-10", the key saveArchiveRecords
				// uses to save or reverse the record.
				String accountUniqueKey = uniqueKey + "-"+ accountId;
				DynamicObject archiveRecord = ArchiveRecordUtils.getGlRptDynamicObject(billType, outputData.getAccountIdAndNumber().get(accountId), context.getApplicationId(),
						context.getSchemeId()+"", map, new Date(), context.getUploadWay(), uniqueId, userId, "1", null, null,
						accountUniqueKey, batchCode,context.getBooktypeId());

				contextData.getArchiveObjects().add(archiveRecord);
				map.remove("account");
			}
		}


		// Runs even when the page id was null, so the descriptor text is set as long as at least
		// one row ran.
		outputData.setBillName(billName);
		outputData.setXmlDesc(xmlDesc);
		outputData.setXmlFileDesc(xmlFileDesc);

		return result;
	}




	/**
	 * 保存归档记录：生成XML描述文件并上传到文件服务器，通知归档过程，
	 * 再保存归档记录或将其更新为冲销状态。
	 */
	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		// When no account produced an XML entry, this page's archived counter in the shared cache
		// is lowered by one, with a missing value counted as 0, so "5" becomes "4" and a missing
		// entry becomes "-1". The cache is locked so that concurrent updates are not lost.
		if(outputData.getXmlInfos().isEmpty()) {
			String hasarchieveCountKey = context.getPageId() + "hasarchievecount";
			synchronized (cache) {
				String countString = cache.get(hasarchieveCountKey);
				int count = countString == null?0:Integer.parseInt(countString);
				cache.put(hasarchieveCountKey,(count-1)+"");
			}
			context.setNeedArchiveIds(new HashSet<>());
			return ;
		}
		// The item and flag left by the last row are stored in outputData before the descriptor
		// generation below replaces the fileUploadItem field.
		outputData.setFileUploadItem(fileUploadItem);
		outputData.setFlag(flag);
		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.SUBSIDIARY_LEDGER); //由所有科目生成总账descript.xml
		// 上传到文件服务器
		if (null != fileUploadItem) {
			// Unlike the per-account PDF uploads, this call passes TRUE as its last argument.
			uploadFile(fileUploadItem, billName,getClass().getName(),Boolean.TRUE);
		}

		List<DynamicObject> objects = contextData.getArchiveObjects();
		
		//通知归档过程
		noticeArchive(fileUploadItem);
		if (!objects.isEmpty()) {
			// The unique keys are gathered from the archive records in the order they were added.
			List<String> uniquekeys = objects.stream().map(t -> t.getString("uniquekey")).collect(Collectors.toList());

			// Reverse flag "1" batch-saves the new records; any other value marks the existing
			// report records as reversed, using the context's reason and batch code.
			if ("1".equals(context.getIsReverse())) {
				SaveArchiveUtils.batchSaveSubObjects(CLASS_NAME, objects, context.getBillType(), billName,uniquekeys);
			} else {
				ReversalUtils.updateRptRecordToReserve(CLASS_NAME,uniquekeys, context.getBillType(),this.context.getReverseReason(),context.getBatchcode());
			}
		}
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		// This unit produces no map rows, so there is nothing to handle.
		return null;
	}
	
	@Override
	protected List<Attach> getAttachments(RowResult result,ArchiveContext context) {
		// No attachments are produced; the PDFs are uploaded directly in handleEachRowForList.
		return null;
	}

}
