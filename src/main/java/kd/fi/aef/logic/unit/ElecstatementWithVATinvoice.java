/*
 * Archives electronic statement ("bkrs") files together with an XBRL file built from each
 * statement's JSON. prepareListData loads the Bills and marks every requested id for archiving. It
 * also loads attachments and fetches statement JSON per bill, using bill configurations not
 * flagged as invoices. For archiving ("1"), each row uploads every file named in a statement's URL
 * list, then converts that statement to XBRL and uploads it. The row records file descriptions in
 * mainFileMap, xbrlFileMap and billFileMap and adds the statement to vatInvoiceMap.
 * saveArchiveRecords publishes those maps for the ELEC_DATA descriptor, uploads and notifies, then
 * saves or reverses records, with no transaction around these steps.
 */
package kd.fi.aef.logic.unit;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.IDUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * @Description 电子对账单及其xbrl文件归档逻辑单元
 */
public class ElecstatementWithVATinvoice extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(ElecstatementWithVATinvoice.class);

	/**
	 * Statement JSON per bill id, filled in prepareListData and read per row.
	 */
	private Map<Long, List<JSONObject>> jsonMap = new HashMap<>(16);
	/**
	 * Every uploaded statement file per bill; billFileMap keeps only the last one.
	 */
	private Map<Object, List<FileDesc>> mainFileMap = new HashMap<>(100);
	/**
	 * One XBRL description per bill; a later statement of the same bill overwrites an earlier one.
	 */
	private Map<Object, FileDesc> xbrlFileMap = new HashMap<>(100);
	/**
	 * Filled by insertInvoicePool for each archived statement and saved only when archiving.
	 */
	private Map<String, Set<DynamicObject>> vatInvoiceMap = new HashMap<>(16);

	@Override
	protected Map<String, Object> prePareMapData() {
		return new HashMap<>();
	}

	@Override
	protected List<?> prepareListData() {
		List<Bill> list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
		contextData.getCommonBillOutputData().setBillList(list);
		// Every requested id is marked for archiving; no filtering happens here.
		context.setNeedArchiveIds(new HashSet<>(context.getIds()));
		// 获取附件
		attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),
				context.getIds(), context.getAttachtabJson());
		contextData.getCommonBillOutputData().setAttachMap(attachMap);
		// Bill configurations keyed by bill type are passed in when looking up each bill's
		// statement JSON.
		Map<String, DynamicObject> receiptPlgins = getTypeWithReceipt();
		jsonMap = ElecreceiptUtils.findReceiptJson(context.getBillType(), context.getIds(), receiptPlgins,
				context.getPageId());
		return list;
	}

	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		if (attachMap == null) {
			attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),
					context.getIds(), context.getAttachtabJson());
		}
		// Falls back to an empty list when there is no result or the provider gave no map.
		if (result != null && attachMap != null) {
			return attachMap.get(result.getCurrenKey());
		}
		return new ArrayList<>();
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected RowResult handleEachRowForList(Object obj) {

		RowResult result = new RowResult();
		if (!(obj instanceof Bill)) {
			throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0",
					"fi-aef-common", new Object[0]));
		}
		Bill bill = (Bill) obj;
		Object billId = bill.getBillId();
		result.setCurrenKey(billId);
		String orgNo = bill.getOrgNo();
		String orgName = bill.getOrgName();
		// 归档日期
		String dateStr = DateUtil.getShortStr(bill.getDate());

		// Reversal needs only a bare upload item (business type 20) for the descriptor; no archive
		// record or upload.
		if ("2".equals(context.getIsReverse())) {
			fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, dateStr,
					context.getBatchcode(), 20, null, null);
			return result;
		}
		// Built before the JSON check, so bills without statements still get an archive record.
		DynamicObject archiveRecord = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
				context.getApplicationId(), context.getSchemeId(), bill, userId, currentDate, context.getUploadWay(),
				"1", null, bill.getDate(), null, context.getBatchcode());
		result.setArchiveObject(archiveRecord);
		// 该单据对应的电子对账单数据

		List<JSONObject> jsons = jsonMap.get(billId);
		// Without statements the row only makes sure some upload item exists, keeping one from an
		// earlier bill.
		if (jsons == null || jsons.size() <= 0) {
			if (fileUploadItem == null) {
				fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, dateStr,
						context.getBatchcode(), 20, null, null);
			}
			return result;
		}
		for (JSONObject json : jsons) {
			String allurl = json.getString("url");
			LogUtil.printLog(logger, ResManager.loadKDString("bkrs:{}, allurl{}",
					"ElecstatementWithVATinvoice_0", "fi-aef-common", new Object[0]), billId, allurl);

			if ("1".equals(context.getIsReverse())) {
				// A new item per statement replaces the field; the last one reaches
				// saveArchiveRecords.
				fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, dateStr,
						context.getBatchcode(), 20, null, null);
				if (StringUtils.isNotBlank(allurl)) {
					// Example: "a/x.pdf;a/y.ofd" yields two uploads with extensions "pdf" and
					// "ofd", the text after the last dot.
					List<String> urls = Arrays.asList(allurl.split(";"));
					for (String tempurl : urls) {
						FileDesc fileDesc = new FileDesc(ElecreceiptUtils.getFileName(tempurl));
						fileDesc.setExt(tempurl.split("\\.")[tempurl.split("\\.").length - 1]);
						try {
							// A read failure aborts the whole row with a business exception that
							// carries the stack trace text.
							setAttachmentsRelatedInfo(fileUploadItem, tempurl, fileDesc);
						} catch (IOException e) {
							throw new KDBizException(String.format(ResManager.loadKDString("%1$s获取电子对账单文件失败{%2$s}",
									"ElecstatementWithVATinvoice_1", "fi-aef-common", new Object[0]), billName,
									ExceptionUtils.getExceptionStackTraceMessage(e)));
						}
						fileUploadItem.setBillType(context.getBillType());
						fileUploadItem.setBillId((Long) billId);

						fileUploadItem.setFileName(ElecreceiptUtils.getFileName(tempurl));
						uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);
						mainFileMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(fileDesc);
						billFileMap.put(billId, fileDesc);
					}

				}
				// 生成xbrl文件
				byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bkrs");
				// 上传xbrl
				fileUploadItem.setFilebase64(LogicUtils.toBase64(xbrlData));
				fileUploadItem.setFileName(billId + "_" + ContextUtil.createXBRLFilename("bkrs", json));
				fileUploadItem.setBusinessType(20);
				fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
				fileUploadItem.setFileBytes(xbrlData);

				uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.FALSE);

				// 记录xbrl文件描述
				json.put("org", bill.getOrgId());
				json.put("sourcebillno", bill.getBillNo());
				json.put("tickettype", "bkrs");
				json.put("billid", billId);
				FileDesc fileDesc = new FileDesc(billId + "_" + ContextUtil.createXBRLFilename("bkrs", json), null,
						".xml", null);
				fileDesc.setFilesize(xbrlData.length);
				fileDesc.setMd5(FpyOperateUtil.fileMD5(xbrlData));
				xbrlFileMap.put(billId, fileDesc);

				SingleArchiveUtil.insertInvoicePool(vatInvoiceMap,  json, "bkrs",null,null,null, null);
			}
		}
		return result;
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		// Returns without a descriptor, notice or records when no id is marked.
		if (context.getNeedArchiveIds().size() == 0) {
			context.setNeedArchiveIds(new HashSet<>());
			return;
		}
		// Replaces any earlier other data with only the flag and the two file maps for descriptor
		// generation.
		contextData.setOtherData(new HashMap<>());
		contextData.getOtherData().put("flag", LogicUtils.getFlag(context.getIsReverse()));
		contextData.getOtherData().put("mainFileMap", mainFileMap);
		contextData.getOtherData().put("xbrlFileMap", xbrlFileMap);
		contextData.getCommonBillOutputData().setBillFileMap(billFileMap);

		// Image numbers are looked up for all requested ids, not only the need set.
		Map<String, Object> imageMap = DataProviderFactory.getCurrentDataProvider().getImageNumberMap(context.getBillType(),
				IDUtils.convertIDFromLong(context.getIds()));
		contextData.getCommonBillOutputData().setImageMap(imageMap);
		contextData.getCommonBillOutputData().setFileUploadItem(fileUploadItem);

		fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.ELEC_DATA);
		if (fileUploadItem != null) {
			uploadFile(fileUploadItem, billName, getClass().getName(), Boolean.TRUE);
		}

		String className = getClass().getName();
		// 归档云 归档结果回执
		noticeArchive(fileUploadItem);

		// "1" saves records, file paths, then invoices. Otherwise it marks the records reversed
		// and deletes the bkrs entries for the need set.
		if ("1".equals(context.getIsReverse())) {
			// 保存归档记录
			SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName,
					context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
			saveFilePath();
			SaveArchiveUtils.saveInvoice(vatInvoiceMap);
		} else {
			ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(),
					this.context.getReverseReason(), context.getBatchcode(), "aef_acelre");
			SingleArchiveUtil.deleteBkrs(context.getNeedArchiveIds());
		}
	}

	/**
	 * Queries aef_billconfig rows whose isinvoice isn't "1" and keys them by billtype; a repeated
	 * billtype keeps the last row read.
	 */
	private Map<String, DynamicObject> getTypeWithReceipt() {
		Map<String, DynamicObject> returnMap = new HashMap<>(16);

		// 单据类型 billtype 服务名 servicename
		QFilter qFilter = new QFilter("isinvoice", "!=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid",
				new QFilter[] { qFilter });
		for (DynamicObject dynamicObject : dyns) {
			returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
		}
		return returnMap;
	}
}
