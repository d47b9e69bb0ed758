/*
 * Archives fixed-asset cards: loads the card bills, prints each one to a PDF through a print
 * template, uploads it, and builds an archive record for it. prepareListData fills the bill list
 * and the set of ids still to archive. Each row then either prepares an upload item only (reversal
 * mode "2") or fetches a print URL, uploads the PDF and adds an archive record. A card whose print
 * fails is taken out of the need-archive set and gets an error log. saveArchiveRecords then hands
 * the shared state to the description-file generator and saves or reverses the records for the ids
 * that remain.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.LoggerUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class ArchiveFacardfinLogicUnit extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(ArchiveFacardfinLogicUnit.class);

	/**
	 * Both are filled from the first bill that reaches handleEachRowForList and then kept for
	 * every later bill in the batch.
	 */
	private String desc = null;
	private String xmlFileName = null;

	@Override
	protected Map<String, Object> prePareMapData() {
		return new HashMap<>();
	}

	@Override
	protected List<?> prepareListData() {

		List<Bill> list = DataProviderFactory.getCurrentDataProvider().getFacardBillData(context);

		contextData.getFacardOutputData().setBillList(list);

		// Starts as a copy of every requested id; rows that fail are removed later, so the set
		// ends up holding only the cards that were archived.
		context.setNeedArchiveIds(new HashSet<>(context.getIds()));
		return list;
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected RowResult handleEachRowForList(Object obj) {
		RowResult result = new RowResult();
		// Rows come from prepareListData, which returns Bill objects only; any other type means
		// the unit was called with the wrong data.
		if (!(obj instanceof Bill)) {
			throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0", "fi-aef-common", new Object[0]));
		}
		final Bill bill = (Bill) obj;
		Object billId = bill.getBillId();
		result.setCurrenKey(billId);
		// The description is built from org name, book name and raw period number, joined with no
		// separator.
		if (StringUtils.isEmpty(desc)) {
			desc = String.format(ResManager.loadKDString("%s固定资产卡片", "ArchiveFacardfinLogicUnit_0", "fi-aef-common", new Object[0]),
					bill.getOrgName() + bill.getBookName() + bill.getPeriodNumber());
		}


		String accountBookNo = bill.getBookNumber();
		String accountBookName = bill.getBookName();
		String institutionIssuesNo = bill.getInstitutionIssuesNo();
		String institutionIssuesName = bill.getInstitutionIssuesName();
		String period = CreateXmlUtil.dealPeriodNumber(bill.getPeriodNumber());
		if (StringUtils.isEmpty(xmlFileName)) {
			// For bill type X, book B01 and a processed period P, this gives "X_B01_P_", with the
			// trailing underscore left open.
			xmlFileName = context.getBillType() + "_" + accountBookNo + "_" + period + "_";
		}
		// For bill type X and bill id 1001 the card PDF is named "X_1001.pdf".
		final String fileName = context.getBillType() + "_" + billId + ".pdf";

		FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);

		// The file entry is registered before the reversal check, so reversed cards also appear in
		// billFileMap.
		billFileMap.put(billId, fileDesc);

		// In reversal mode "2" only an upload item without a URL is kept; nothing is printed or
		// uploaded, and no archive record is set on the result.
		if ("2".equals(context.getIsReverse())) {
			fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, period, context.getBatchcode(), 7,
					fileName, null, institutionIssuesNo, institutionIssuesName);
			return result;
		}
		List<Object> pks = new ArrayList<>(2);
		pks.add(billId);
		String pdfUrl=null;
		try {
			// A scheme-wide printId takes precedence; only without it is the per-bill template
			// from billIdAndPrintIdMap used.
			if(StringUtils.isNotBlank(printId)){
				pdfUrl = FileUtils.getPrintUrl(context.getPageId(), context.getBillType(), printId, pks, "billForm", context.getPrintType());
			}else{
				if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
					// 获取单据对应的打印模板
					PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
					pdfUrl = FileUtils.getPrintUrl(context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
				} else {
					// With no usable template the card leaves the need-archive set, so it is left
					// out of the saved records and listed in errIds.
					context.getNeedArchiveIds().remove(billId);
					String errMsg = String.format(
							ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveFacardfinLogicUnit_1", "fi-aef-common", new Object[0]),
							context.getBillType(), bill.getBillNo());
					errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(billId.toString()), Long.valueOf(context.getSchemeId()), context.getIsReverse(),
							TraceIdUtil.getCurrentTraceIdString(), errMsg));
					logger.error(errMsg);
					result.setNeedHandle(false);
					return result;
				}
			}

			fileUploadItem = buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, period, context.getBatchcode(), 7,
					fileName, pdfUrl, fileDesc, institutionIssuesNo, institutionIssuesName);

		} catch (Exception e) {
			// Any failure while fetching the print URL or building the upload item drops only this
			// card; the remaining rows still run.
			context.getNeedArchiveIds().remove(billId);
			String errMsg = String.format(
					ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveFacardfinLogicUnit_2", "fi-aef-common", new Object[0]),
					context.getBillType(), billId, e);
			errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), billId, Long.valueOf(context.getSchemeId()), context.getIsReverse(),
					TraceIdUtil.getCurrentTraceIdString(), errMsg));
			logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
			result.setNeedHandle(false);
			return result;
		}

		fileUploadItem.setBillType(context.getBillType());
		// The cast needs the bill id to be a Long; another id type throws ClassCastException
		// outside the try block.
		fileUploadItem.setBillId((Long) billId);

		// The FALSE flag is used for each card PDF, while saveArchiveRecords passes TRUE for the
		// description file.
		uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);
		DynamicObject archiveRecord = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(), context.getApplicationId(), context.getSchemeId(),
				bill, userId, currentDate, context.getUploadWay(), "1", null, bill.getDate(), null,
				context.getBatchcode());
		result.setArchiveObject(archiveRecord);
		return result;
	}

	/**
	 * 获取每张单据的附件.
	 */
	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		// Loaded once for all ids on first call and cached in attachMap, then handed to the card
		// description through the fixed-asset output data.
		if (attachMap == null) {
			attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), null);
			contextData.getFacardOutputData().setAttachMap(new HashMap<>(attachMap));
		}
		// A null result gives an empty list, but an id with no entry in attachMap gives null from
		// Map.get.
		if (result != null && attachMap != null) {
			return attachMap.get(result.getCurrenKey());
		}
		return new ArrayList<>();
	}

	/**
	 * 保存归档记录.
	 */
	@Override
	protected void saveArchiveRecords(ArchiveContext context) {

		// Error logs are saved first, so they are kept even when every card failed and the method
		// returns early.
		if (!errDyns.isEmpty()) {
			LogUtil.saveErrorLog(errDyns);
		}

		// With no card left, no description file is generated, no notice is sent and no record is
		// saved or reversed.
		if (context.getNeedArchiveIds().size() == 0) {
			context.setNeedArchiveIds(new HashSet<>());
			return;
		}

		contextData.getFacardOutputData().setBillFileMap(billFileMap);
		contextData.getFacardOutputData().setFileUploadItem(fileUploadItem);
		contextData.getFacardOutputData().setDescription(desc);
		contextData.getFacardOutputData().setBillName(billName);
		contextData.getFacardOutputData().setXmlFileName(xmlFileName);
		// the cards dropped on the way are left out of the description
		Set<Object> errIds = new HashSet<>(context.getIds());
		errIds.removeAll(context.getNeedArchiveIds());
		contextData.getFacardOutputData().setErrIds(errIds);

		// This replaces the last card's upload item with the description-file item, which may be
		// null; noticeArchive still receives that value.
		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.FA_CARD);
		if (fileUploadItem != null) {
			uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
		}

		String className = getClass().getName();
		noticeArchive(fileUploadItem);
		// Mode "1" saves the new archive records into aef_acelre; any other mode marks the
		// existing records of the remaining ids as reversed.
		if ("1".equals(context.getIsReverse())) {
			SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(),
					context.getBillType(), "aef_acelre");
			saveFilePath();
		} else {
			ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(),
					context.getBatchcode(), "aef_acelre");

		}

	}

}
