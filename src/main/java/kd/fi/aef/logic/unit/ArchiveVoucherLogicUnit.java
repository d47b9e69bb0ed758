/*
 * Archives vouchers in three steps. prepareListData lets the current voucher data provider decide
 * which ids still need archiving, then loads attachments and the voucher Bills.
 * handleEachRowForList takes one Bill at a time: it fills the shared fileUploadItem and a FileDesc
 * in billFileMap, then uploads the voucher's print PDF. If the PDF can't be produced, it drops the
 * id and queues an error row instead. saveArchiveRecords runs on what the rows left behind. It
 * saves the error rows and uploads a descriptor built from the last fileUploadItem and
 * billFileMap. Then, in one transaction, it saves archive records and invoices or marks them
 * reversed.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.GXUtils;
import kd.fi.aef.logic.common.LoggerUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class ArchiveVoucherLogicUnit extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(ArchiveVoucherLogicUnit.class);
	/**
	 * Replaced in prepareListData by the list the provider leaves under "errDyns" in the shared
	 * other data, but only when some ids remain to archive.
	 */
	List<DynamicObject> refErrDyns = new ArrayList<>(16);

	@Override
	protected Map<String, Object> prePareMapData() {
		// Returns null; this unit works only from the list built in prepareListData.
		return null;
	}

	@Override
	protected List<?> prepareListData() {
		// Builds a thread-level cache for this bill type and id set before the provider is
		// initialised and asked for any data.
		SingleArchiveUtil.createThreadCache(context.getBillType(), context.getIds());
		DataProvider defaultVoucherDataProvider = DataProviderFactory.getCurrentVoucherDataProvider();
		defaultVoucherDataProvider.initProvider(context, contextData, this, documentServerHandler);
		// With reference archiving off, every requested id is archived. With it on, the XBRL point
		// and normal cases differ in which ids start in the need set. Receipts are archived in
		// both of those cases.
		if (getDocumentServerHandler().isNeedArchiveRef()) {
			if (getDocumentServerHandler().isXbrlPoint(context)) {
				// At an XBRL point the need set starts empty, and references are archived only for
				// multarchive. Example: with multarchive false and the provider adding no ids, the
				// check after endProvider returns an empty list.
				context.setNeedArchiveIds(new HashSet<>(2));
				if (multarchive) {
					context.setNeedArchiveIds(new HashSet<>(context.getIds()));
					defaultVoucherDataProvider.archiveReferenceBills(context);
				}
				defaultVoucherDataProvider.archiveXbrl(context);
			}
			// 正常归档单据引用单据
			else {

				context.setNeedArchiveIds(new HashSet<>(context.getIds()));
				defaultVoucherDataProvider.archiveReferenceBills(context);
			}
			defaultVoucherDataProvider.archiveReceipt(context);
		} else {
			context.setNeedArchiveIds(new HashSet<>(context.getIds()));
		}

		defaultVoucherDataProvider.endProvider(context, contextData);
		// After endProvider, nothing left to archive means no rows. No attachments are loaded, so
		// attachMap keeps its earlier value.
		if (context.getNeedArchiveIds().size() == 0) {
			return new ArrayList<>();
		}
		refErrDyns = (List<DynamicObject>) contextData.getOtherData().get("errDyns");
		// Attachments are loaded only for the remaining ids and only when the handler asks for
		// attach files. Otherwise the map is empty, so getAttachments yields null for every row.
		attachMap = documentServerHandler.isneedattachfile(context.getIsArchieveAttach()) ? defaultVoucherDataProvider.getIdAndAttacheFiles(
				context.getBillType(), context.getNeedArchiveIds(), context.getAttachtabJson()) : new HashMap<>();
		contextData.getVoucherOutputData().setAttachMap(attachMap);
		List<Bill> list = defaultVoucherDataProvider.getVoucherData(context);
		contextData.getVoucherOutputData().setBillList(list);
		// Stored once here so each row can copy the same path into its upload item's custom
		// string.
		contextData.getOtherData().put("ftpPath", GXUtils.getFtpPath(context.getBillType()));

		return list;
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected RowResult handleEachRowForList(Object obj) {
		RowResult result = new RowResult();
		if (!(obj instanceof Bill)) {
			throw new KDBizException("ArchiveVoucherLogicUnit not match");
		}
		Bill voucher = (Bill) obj;
		Object vid = voucher.getBillId();
		// Set before any early return so getAttachments and error handling can key on this voucher
		// id.
		result.setCurrenKey(vid);
		String orgNo = voucher.getOrgNo();
		String orgName = voucher.getOrgName();
		// For split books on AWS, the book is appended to the org. Example: org "1001" with book
		// "BK01" becomes "1001BK01", with the names joined the same way.
		if (context.isSplitBook() && context.isAws()) {
			orgNo = orgNo + voucher.getBookNumber();
			orgName = orgName + voucher.getBookName();
		}
		// Example: bill type "gl_voucher" and id 123 give "gl_voucher_123.pdf".
		String fileName = context.getBillType() + "_" + vid + ".pdf";
		String period;
		if (context.isAws()) {
			period = CreateXmlUtil.dealPeriodNumber(voucher.getPeriodNumber());
		} else {
			period = CreateXmlUtil.dealAdjustmentPeriodNumber(voucher.getPeriodNumber());
		}
		// The field is overwritten for every row, so saveArchiveRecords hands only the last
		// voucher's item to the descriptor generation.
		fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, period, context.getBatchcode(),
				1, fileName, null, voucher.getInstitutionIssuesNo(), voucher.getInstitutionIssuesName());
		fileUploadItem.setBillType(context.getBillType());
		fileUploadItem.setCustomString((String)contextData.getOtherData().get("ftpPath"));
		FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);
		// Recorded before the reversal check, so reversals still put a FileDesc per voucher into
		// billFileMap.
		billFileMap.put(vid, fileDesc);
		// For "2" the row stops here: no print, no upload and no archive record.
		// saveArchiveRecords then takes its reversal branch.
		if ("2".equals(context.getIsReverse())) {
			return result;
		}
		// 打印文件上传
		List<Object> pks = new ArrayList<>(2);
		pks.add(vid);
		String pdfUrl = null;
		try {
			// A run-wide printId takes precedence; otherwise the per-bill template from
			// billIdAndPrintIdMap is used.
			if (StringUtils.isNotBlank(printId)) {
				pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
						context.getBillType(), printId, pks, "billForm", context.getPrintType());
			} else {
				if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(vid))) {
					PrintIdandType printIdandType = billIdAndPrintIdMap.get(vid);
					pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
							context.getBillType(), printIdandType.getPrintId(), pks, "billForm",
							printIdandType.getPrintType());
				} else {
					// 没有打印样本模板 不进行归档
					context.getNeedArchiveIds().remove(vid);
					// 失败原因：单据%1，%2 找不到适用的打印模板。
					String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。",
							"ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[0]), context.getBillType(),
							voucher.getBillNo());
					errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(vid.toString()),
							Long.valueOf(context.getSchemeId()), context.getIsReverse(),
							TraceIdUtil.getCurrentTraceIdString(), message));
					logger.error(message);
					result.setNeedHandle(false);
					return result;
				}
			}
			// Any exception from fetching the URL or filling the print file details lands in the
			// catch below.
			setPrintFileRelatedInfo(fileUploadItem, pdfUrl, fileDesc);
		} catch (Exception e) {
			// Same outcome as a missing template: the id is dropped, an error row is queued and
			// the row is marked as not to be handled.
			context.getNeedArchiveIds().remove(vid);
			// 失败原因：单据%1，%2 套打文件上传失败,异常 {%3}
			String message = String.format(
					ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}",
							"ArchiveCommonBillLogicUnit_2", "fi-aef-common", new Object[0]),
					context.getBillType(), vid, e.getMessage());
			errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), vid,
					Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(),
					message));
			logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
			result.setNeedHandle(false);
			return result;
		}
		// Expects the voucher id to be a Long here.
		fileUploadItem.setBillId((Long) vid);
		// Per-voucher PDFs are uploaded with FALSE; the descriptor in saveArchiveRecords uses
		// TRUE.
		uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);
		// The archive record carries status "1", the voucher date and the batch code, and is
		// returned on the row result.
		DynamicObject archiveRecord = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
				context.getApplicationId(), context.getSchemeId(), voucher, userId, currentDate, context.getUploadWay(),
				"1", null, voucher.getDate(), null, context.getBatchcode());
		result.setArchiveObject(archiveRecord);
		return result;
	}

	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		// Null only when prepareListData never assigned it, for example after returning early. The
		// fallback then loads attachments for all requested ids.
		if (attachMap == null) {
			attachMap = LogicUtils.getIdAndAttacheFiles(context.getBillType(), context.getIds(),
					context.getAttachtabJson());
		}
		if (result != null) {
			return attachMap.get(result.getCurrenKey());
		}
		return null;
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		// Error rows are saved first, even when no voucher remains to archive.
		if (!errDyns.isEmpty()) {
			LogUtil.saveErrorLog(errDyns);
		}
		// Nothing left: the need set is reset and the "glVoucher" cache entry is cleared before
		// returning, so no descriptor or records are written.
		if (context.getNeedArchiveIds().size() == 0) {
			context.setNeedArchiveIds(new HashSet<>());
			ThreadCache.remove("glVoucher");
			return;
		}
		contextData.getVoucherOutputData().setFileUploadItem(fileUploadItem);
		contextData.getVoucherOutputData().setBillFileMap(billFileMap);
		// The descriptor replaces the field; a null result skips its upload, but noticeArchive
		// still receives it.
		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.VOUCHER);
		if (fileUploadItem != null) {
			uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
		}
		Map<String, Set<DynamicObject>> vatInvoiceMap = (Map<String, Set<DynamicObject>>) contextData.getOtherData()
				.get("vatInvoiceMap");
		String className = getClass().getName();
		// Notice, record saving and invoice handling share one transaction. Any exception marks
		// rollback, clears the "glVoucher" cache entry and is rethrown.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 归档云 归档结果回执
				noticeArchive(fileUploadItem);
				// "1" saves records to aef_acelre, invoices and file paths. Any other value marks
				// the records reversed and deletes the invoices for the need set.
				if ("1".equals(context.getIsReverse())) {
					// 保存归档记录
					SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName,
							context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
					SaveArchiveUtils.saveInvoice(vatInvoiceMap);
					saveFilePath();
				} else {
					ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(),
							this.context.getReverseReason(), context.getBatchcode(), "aef_acelre");
					ReversalUtils.deleteInvoice(vatInvoiceMap, context.getNeedArchiveIds());
				}

			} catch (Exception ex) {
				logger.error(ex);
				txHandle.markRollback();
				ThreadCache.remove("glVoucher");
				throw ex;
			}
		}

		// Logged only after the transaction block ends without an exception.
		LogUtil.printLog(logger, ResManager.loadKDString("本次归档凭证：{}入库电子凭证:{} ",
				"ArchiveVoucherLogicUnit_0", "fi-aef-common", new Object[0]), context.getNeedArchiveIds(), vatInvoiceMap);
		// 清除缓存
		ThreadCache.remove("glVoucher");
	}

}
