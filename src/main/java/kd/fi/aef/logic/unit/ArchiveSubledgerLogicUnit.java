/*
 * Archives subledger reports for one org, book type and period, one account per row.
 * prepareListData resolves the account ids, loads the org, book type and period names into the
 * shared SubledgerOutputData, and returns the ids to be handled. handleEachRowForList then runs a
 * report query for each account. It either prints and uploads a PDF or, in reverse mode "2", only
 * builds the upload item, and it collects XML info and an archive record. saveArchiveRecords runs
 * last: it turns the collected XML infos into a description file, uploads it, saves or reverses
 * the records and deletes matching aef_acelre rows. The inherited fileUploadItem field carries the
 * last built item from row handling into saving.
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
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

public class ArchiveSubledgerLogicUnit extends AbstractArchiveLogicUnit {
	private static final String CLASS_NAME = "ArchiveSubledgerLogicUnit";
	/**
	 * Log entries are written under the base class's logger name, not this class's.
	 */
	private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);

	@Override
	protected List<?> prepareListData() {
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		Long orgId = context.getOrgId();
		Long periodId = context.getPeriodId();
		Long booktypeId = context.getBooktypeId();
		// This map is only read when no archive range is set, to fetch all detail accounts for the
		// org, period and book type.
		Map<String, Object> map = new HashMap<>(5);
		map.put("org", orgId);
		map.put("startperiod", periodId);
		map.put("endperiod", periodId);
		map.put("bookType", booktypeId);
		map.put("currency", "allcurrency");
		Set<Long> accountIdList;
		// The archive range is a Base64-serialized list of account id strings, and each is parsed
		// to Long, so a non-numeric entry throws NumberFormatException.
		if (StringUtils.isNotEmpty(context.getArchiverange())) {
			List<String> list = (List)SerializationUtils.deSerializeFromBase64(context.getArchiverange());
			accountIdList = list.stream().map(Long::parseLong).collect(Collectors.toSet());
		} else {
			accountIdList = SingleArchiveUtil.getAllDetailAccountId(map);
		}

		// The query keeps only ids that exist in bd_accountview. Clearing the set next lets the
		// loop below refill it with just those ids.
		DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,number", (new QFilter("id", "in", accountIdList)).toArray(), "number");
		accountIdList.clear();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");
		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");
		String periodNumber;
		// The aws flag chooses which period-number format is used in file names and XML.
		if (this.context.isAws()) {
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		} else {
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}

		String accountBookNo = orgNumber;
		String accountBookName = orgName;
		// The book type is appended only when both split book and aws are set. For example, org
		// number A01 with book type B1 gives A01B1, and otherwise the value stays A01.
		if (this.context.isSplitBook() && this.context.isAws()) {
			accountBookNo = accountBookNo + booktypeNumber;
			accountBookName = accountBookName + booktypeName;
		}

		String institutionIssuesNo = "gl_" + booktypeNumber;
		outputData.setInstitutionIssuesNo(institutionIssuesNo);
		outputData.setInstitutionIssuesName(booktypeName);
		outputData.setPeriodName(periodName);
		outputData.setPeriodNumber(periodNumber);
		outputData.setAccountBookNo(accountBookNo);
		outputData.setAccountBookName(accountBookName);
		// These id-keyed name and number maps are read later, per row, for the PDF file name, the
		// XML entry and the archive record.
		for(DynamicObject dyn : dyns) {
			accountIdList.add(dyn.getLong("id"));
			outputData.getAccountIdAndName().put(dyn.getLong("id"), dyn.getString("name"));
			outputData.getAccountIdAndNumber().put(dyn.getLong("id"), dyn.getString("number"));
		}
		logger.info("accountIdList :{}", accountIdList);

		// In reverse mode "2" the ids still to archive are the accounts. Otherwise a single id,
		// the period, stands for the whole run.
		if("2".equals(context.getIsReverse())) {
			this.context.setNeedArchiveIds(new HashSet<>(accountIdList));
		}else {
			this.context.setNeedArchiveIds(Collections.singleton(periodId));
		}
		// Each element is a Long and is passed as obj to handleEachRowForList.
		return new ArrayList<>(accountIdList);
	}
	
	@Override
	protected RowResult handleEachRowForList(Object obj) {
		RowResult result = new RowResult();
		Long accountId = (Long) obj;
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		
		Long orgId = context.getOrgId();
		Long periodId = context.getPeriodId();
		Long booktypeId = context.getBooktypeId();
		// The key has the form org-booktype-period, for example 1-2-3, and gains the account id
		// further down.
		String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;

		String billType = context.getBillType();
		String batchCode = context.getBatchcode();

		// The org, book type and period are loaded again from cache, because only their derived
		// values were stored in outputData.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
		String orgName = org.getString("name");
		String orgNumber = org.getString("number");
		DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
		String booktypeName = booktype.getString("name");
		String booktypeNumber = booktype.getString("number");
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
		String periodName = period.getString("name");
		String periodNumber;
		if (context.isAws()) {
			periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
		} else {
			periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
		}
		String xmlFileDesc = "";
		String xmlDesc="";
		xmlFileDesc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber +"_"+batchCode;

		// The org, book type and period names are joined with no separator and placed into the
		// localized description template.
		xmlDesc = String.format(ResManager.loadKDString("%s明细账",
				"ArchiveSubledgerByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
				orgName +booktypeName+ periodName);

		Map<String, Object> map = new HashMap<String, Object>(10);
		// try-with-resources closes the report helper after each account.
		try (ReportPrintUtil reportUtil = new ReportPrintUtil();) {

			// The query is synchronous and limited to this one account, with leaf accounts shown.
			map.put("isAsynQuery", Boolean.FALSE);
			map.put("org", orgId);
			map.put("startperiod", periodId);
			map.put("endperiod", periodId);
			map.put("bookType", booktypeId);
			map.put("currency", "allcurrency");
			map.put("account", new Long[] { accountId }); 
			map.put("showleafaccount", Boolean.TRUE);

			// The sum of the four ids is used only as a numeric bill id and is not unique by
			// itself. For example, org 1 + booktype 2 + period 3 + account 4 gives 10, and so does
			// org 4 + booktype 3 + period 2 + account 1. Rows are told apart by accountUniqueKey, which
			// joins the ids with dashes.
			Long uniqueId = orgId + booktypeId + periodId + accountId;
			// A null page id means no report was produced. The account is then skipped, with no
			// file, XML entry or archive record.
			String pageId = reportUtil.simulateReportSearch(billType, map);
			logger.info("pageId :{} , account :{}", pageId, accountId);

			if (pageId != null) {
				// The file name ends in the account number taken from the map built in
				// prepareListData.
				String fileName = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + outputData.getAccountIdAndNumber().get(accountId) + ".pdf";
				// In reverse mode "2" the item has no PDF URL and nothing is uploaded here.
				if("2".equals(context.getIsReverse())) {
					fileUploadItem = new FileUploadItem(context.getArchivesCode(), outputData.getAccountBookNo(), outputData.getAccountBookName(),
							periodNumber, batchCode, 9, fileName, null,
							outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());
				}else {
				String pdfUrl = null;
					// A set printId is used directly. Otherwise only the first template in the
					// context's JSON list is used, so that list must hold at least one entry.
					if(StringUtils.isNotBlank(printId)) {
						pdfUrl = FileUtils.getPrintUrl(pageId,billType, printId, null, "report", context.getPrintType());
					}else {
						List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
						String print =  ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
					 	pdfUrl = FileUtils.getPrintUrl(pageId,billType, print, null, "report", templateList.get(0).getPrintType());
					}
				try {
					fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), outputData.getAccountBookNo(), outputData.getAccountBookName(),
							periodNumber, batchCode, 9, fileName, pdfUrl, null,
							outputData.getInstitutionIssuesNo(), outputData.getInstitutionIssuesName());	
					// The bill id is the summed uniqueId described above, and the upload is not
					// marked final.
					fileUploadItem.setBillId(uniqueId);
					fileUploadItem.setBillType(context.getBillType());
					uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
				} catch (IOException e) {
					logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
					throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。",
							"ArchiveSubledgerLogicUnit_0", "fi-aef-common", new Object[0]),billName,ExceptionUtils.getExceptionStackTraceMessage(e)));
				}
				
                }
				// One XML entry is added per account. saveArchiveRecords treats an empty list as
				// nothing having been archived.
				Map<String, String> xmlInfo = new HashMap<>();
				xmlInfo.put("billid", accountId+"");
				xmlInfo.put("period", periodNumber);
				xmlInfo.put("periodname", periodName);
				xmlInfo.put("voucherorgnumber", outputData.getAccountBookNo());
				xmlInfo.put("voucherorgname", outputData.getAccountBookName());
				xmlInfo.put("subjno", outputData.getAccountIdAndNumber().get(accountId));
				xmlInfo.put("subj", outputData.getAccountIdAndName().get(accountId));
				xmlInfo.put("file", fileName);
				outputData.getXmlInfos().add(xmlInfo);
				
				// For example, key 1-2-3 with account 4 gives 1-2-3-4, and this key identifies the
				// record when it is later saved or reversed.
				String accountUniqueKey = uniqueKey+"-"+accountId;
				// The query map still holds this account here, so the record is built before the
				// account entry is removed below.
				DynamicObject archiveRecord = ArchiveRecordUtils.getGlRptDynamicObject(billType, outputData.getAccountIdAndNumber().get(accountId),
						context.getApplicationId(), context.getSchemeId()+"", map, new Date(), context.getUploadWay(),
						uniqueId, userId, "1", null, null, accountUniqueKey,batchCode,context.getBooktypeId());
				contextData.getArchiveObjects().add(archiveRecord);

				map.remove("account");
			}
		}

		// These are set after every row, whether or not a page id came back.
		outputData.setBillName(billName);
		outputData.setXmlDesc(xmlDesc);
		outputData.setXmlFileDesc(xmlFileDesc);
		return result;
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		SubledgerOutputData outputData = contextData.getSubledgerOutputData();
		// With no XML entries, the cached count under the page id is lowered by one (a missing
		// count becomes -1) and no ids remain to archive.
		if(outputData.getXmlInfos().isEmpty()) {
			String hasarchieveCountKey = context.getPageId() + "hasarchievecount";
			// The lock keeps concurrent read-modify-write updates of the shared counter from
			// losing a decrement.
			synchronized (this.cache) {
				String countString = this.cache.get(hasarchieveCountKey);
				int count =  countString == null ? 0 : Integer.parseInt(countString);
				this.cache.put(hasarchieveCountKey, count - 1 + "");
			}
			context.setNeedArchiveIds(new HashSet<>());
			return;
		}
		// The last item built during row handling is handed to outputData before the field is
		// replaced by the description file item.
		outputData.setFileUploadItem(fileUploadItem);
		outputData.setFlag(flag);
		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.SUBSIDIARY_LEDGER);
		// The description file is uploaded only if one was generated, and this upload is marked
		// final.
		if(null != fileUploadItem) {
			uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
		}
		List<DynamicObject> objects = contextData.getArchiveObjects();
		
		noticeArchive(fileUploadItem);
		if (!objects.isEmpty()) {
			List<String> uniquekeys = objects.stream().map(t -> t.getString("uniquekey"))
					.collect(Collectors.toList());
			// Mode "1" saves the records. Any other value marks the existing records with these
			// unique keys as reversed, using the reason and batch code.
			if ("1".equals(context.getIsReverse())) {
				SaveArchiveUtils.batchSaveSubObjects(CLASS_NAME, objects, context.getBillType(),
						billName, uniquekeys);
			}else {
				ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniquekeys, context.getBillType(), this.context.getReverseReason(),context.getBatchcode());
			}
		}
		// The aef_acelre rows with bill type gl_rpt_subledger for this org-booktype-period key are
		// deleted after the records are handled.
		String uniqueKey = context.getOrgId() + "-" + context.getBooktypeId() + "-"+ context.getPeriodId();
		QFilter idFilter = new QFilter("billtype.id", "=", "gl_rpt_subledger");
		QFilter keyFilter = new QFilter("uniqueKey", "=", uniqueKey);
		DeleteServiceHelper.delete("aef_acelre", new QFilter[] { idFilter, keyFilter });
	}

	/**
	 * The map-based path is not used by this unit. It returns an empty map, a null row result and
	 * no attachments.
	 */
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
