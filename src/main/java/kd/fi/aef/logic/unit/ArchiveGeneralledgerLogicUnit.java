/*
 * Archives one general-ledger report for a single org, book type and period. prepareListData
 * yields that period as the only row. handleEachRowForList resolves the names and numbers, prints
 * the report to a PDF and uploads it, and builds one report archive record; reversal mode "2"
 * skips the print and the upload. Those values are stored in fields that saveArchiveRecords later
 * reads to build the description XML info and to save or reverse the record. The two methods must
 * therefore run in that order.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.constant.BillType;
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

public class ArchiveGeneralledgerLogicUnit extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(ArchiveGeneralledgerLogicUnit.class);

	private static final String CLASS_NAME = "ArchiveGeneralledgerLogicUnit";

	/**
	 * These fields are set only in handleEachRowForList and are read in saveArchiveRecords, so
	 * they stay null if no row was handled.
	 */
	private String periodNumber;

	private String periodName;

	private String accountBookNo;

	private String accountBookName;

	private String fileName;

	private String desc;

	private String uniqueKey;

	@Override
	protected List<?> prepareListData() {
		Long periodId = context.getPeriodId();
		List<Long> periodList = new ArrayList<>();
		periodList.add(periodId);
		// The period id is the single row and the only id to archive.
		context.setNeedArchiveIds(Collections.singleton(periodId));
		return periodList;
	}

	@Override
	protected RowResult handleEachRowForList(Object obj) {
		RowResult result = new RowResult();
		// These are the query conditions for the simulated report search, a single-period range
		// over all currencies.
		Map<String, Object> map = new HashMap<>();
		map.put("org", context.getOrgId());
		map.put("startperiod", context.getPeriodId());
		map.put("endperiod", context.getPeriodId());
		map.put("bookType", context.getBooktypeId());
		map.put("currency", "allcurrency");
		String batchCode=context.getBatchcode();
		map.put("isAsynQuery", Boolean.FALSE);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(context.getOrgId()), "bos_org", "number,name");
		String orgName=org.getString("name");
		String orgNumber=org.getString("number");
		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(context.getBooktypeId()), "bd_accountbookstype", "number,name");
		String booktypeName=booktype.getString("name");
		String booktypeNumber=booktype.getString("number");

		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(context.getPeriodId()), "bd_period", "number,name");
		periodName=period.getString("name");
		// The adjustment-aware period-number conversion is used only when isAws is false.
		if(context.isAws()){
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		}
		else{
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}

		accountBookNo=orgNumber;
		accountBookName=orgName;
		// The book type is appended to the org number and name only when the book is split and
		// isAws holds; otherwise the org alone identifies the book.
		if (context.isSplitBook()&&context.isAws()) {

			accountBookNo=accountBookNo+booktypeNumber;
			accountBookName=accountBookName + booktypeName;
		}
		String institutionIssuesNo="gl_"+booktypeNumber;
		// For org 10, book type 20 and period 30, uniqueKey is the text "10-20-30" while uniqueid
		// is the numeric sum 60.
		uniqueKey=context.getOrgId()+"-"+context.getBooktypeId()+"-"+context.getPeriodId();
		Long uniqueid=context.getOrgId()+context.getBooktypeId()+context.getPeriodId();
		// The description is billType_orgNumber_booktypeNumber_periodNumber, and the PDF name adds
		// ".pdf" to it.
		desc = context.getBillType()+"_"+orgNumber+"_"+booktypeNumber+"_"+periodNumber;

		fileName = desc+".pdf";

		// Reversal mode "2" keeps an upload item without a URL and uploads nothing, but the
		// archive record below is still built.
		if ("2".equals(context.getIsReverse())) {
			fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, periodNumber, batchCode, 8,
					fileName, null, institutionIssuesNo, booktypeName);
		} else {
			ReportPrintUtil reportUtil = new ReportPrintUtil();
			// The simulated search yields the page id that the print URL is built from.
			String pageid = reportUtil.simulateReportSearch(context.getBillType(), map);
			String pdfUrl=null;
			if(StringUtils.isNotBlank(printId)){
				 pdfUrl = FileUtils.getPrintUrl(pageid, context.getBillType(),printId, null, "report", context.getPrintType());
			}else{
				// Without a scheme printId, only the first template listed in the JSON
				// print-template tag is used.
				List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
				String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
				pdfUrl = FileUtils.getPrintUrl(pageid, context.getBillType(), print, null, "report", templateList.get(0).getPrintType());
			}


			try {
				fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, periodNumber, batchCode, 8,
						fileName, pdfUrl, null, institutionIssuesNo, booktypeName);
				fileUploadItem.setBillId(uniqueid);
				fileUploadItem.setBillType(context.getBillType());
				uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
			} catch (IOException e) {
				logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
				throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveGeneralledgerLogicUnit_0", "fi-aef-common", new Object[0]), billName,
						ExceptionUtils.getExceptionStackTraceMessage(e)));
			}
		}

		// The record is built in both branches and keyed by uniqueid and uniqueKey.
		DynamicObject archiveRecord = ArchiveRecordUtils.getGlRptDynamicObject(context.getBillType(), BillType.getBillTypeDesc(context.getBillType()),
				context.getApplicationId(), context.getSchemeId() + "", map, new Date(), context.getUploadWay(),
				uniqueid, userId, "1", null, null, uniqueKey, batchCode,context.getBooktypeId());
		result.setArchiveObject(archiveRecord);
		return result;
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		List<Map<String,String>> xmlList = new ArrayList<>();
		// The XML info holds a single entry, keyed by the period id, for the one report file.
		String billId=context.getPeriodId()+"";

		Map<String,String> xmlMap = new HashMap<>();
		xmlMap.put("billid", billId);
		xmlMap.put("period", periodNumber);
		xmlMap.put("periodname", periodName);
		xmlMap.put("voucherorgname", accountBookName);
		xmlMap.put("voucherorgnumber", accountBookNo);
		xmlMap.put("file", fileName);

		xmlList.add(xmlMap);
		contextData.getGeneralledgerOutputData().setFileUploadItem(fileUploadItem);
		contextData.getGeneralledgerOutputData().setXmlInfos(xmlList);
		contextData.getGeneralledgerOutputData().setFlag(flag);
		contextData.getGeneralledgerOutputData().setDesc(desc);

		// The description-file item replaces the report upload item and is uploaded only when it
		// is not null.
		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData,DescriptType.GENERAL_LEDGER);
		if (fileUploadItem != null) {
			uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
		}
		List<String> uniqueKeys=new ArrayList<>(2);
		uniqueKeys.add(uniqueKey);
		noticeArchive(fileUploadItem);
		// Mode "1" batch-saves the report records by uniqueKey; other modes mark the record with
		// that key as reversed.
		if ("1".equals(context.getIsReverse())) {
			SaveArchiveUtils.batchSaveReportObjects(CLASS_NAME, contextData.getArchiveObjects(), context.getBillType(), billName, uniqueKeys);

		}else{
			ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniqueKeys, context.getBillType(), this.context.getReverseReason(), context.getBatchcode());
		}

	}

	@Override
	protected Map<String, Object> prePareMapData() {
		return new HashMap<>();
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		return null;
	}
}
