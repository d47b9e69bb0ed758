/*
 * Builds XBRL archive files for the invoices and bank receipts linked to accounting vouchers.
 * execute first reads the vouchers to set the shared period field. It then resolves the vouchers'
 * upstream bills and splits their types into invoice and receipt types from aef_billconfig. It
 * also maps every linked bill to its vouchers. Each invoice or receipt JSON is merged with its
 * voucher's header and body, converted to XBRL, written under the latest XBRL directory and zipped
 * per folder. The set of linked voucher ids is stored in the context before any file is written,
 * and nothing is generated when that set is empty.
 */
package kd.fi.aef.logicunit.out;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.elec.util.XbrlArchieveUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 会计凭证关联的发票数据源的逻辑单元
 * 首先根据设置的会计凭证单据类型和单据id查询到的关联发票id
 * 根据发票服务标识及发票id查询到发票信息
 * 生成xbrl文件并打包
 */
public class OutGlvoucherWithVATinvoice extends AbstractArchiveLogicUnit {

	/**
	 * Voucher header columns; aliases such as periodnumber are the names read back from each row.
	 */
	private static final String SELECT_FIELDS = "id,billno,org.id org," +
			"org.number orgnumber,org.name orgname,period.id period," +
			"period.number periodnumber,period.name periodname,attachment," +
			"vouchertype.name vouchertypename,localcur.number localcurnumber," +
			"vdescription,booktype.number booktypenumber,booktype.name booktypename," +
			"creator.name creatorname,auditor.name auditorname,debitlocamount," +
			"creditlocamount,bookeddate accountdate,posttime posting_date";
	private static final Log logger = LogFactory.getLog(OutGlvoucherWithVATinvoice.class);
	/**
	 * JSON key for an invoice's issuer-side XBRL url; while the ischeckxbrlurl parameter is on
	 * (the default), an invoice with a blank value is skipped.
	 */
	private static final String XBRLURL = "xbrlUrl";
	/**
	 * Key under which the owning voucher's JSON is nested inside each invoice or receipt JSON.
	 */
	private static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE = "InformationOfAccountingDocumentsTuple";
	/**
	 * Set from the voucher rows in execute and passed to ArchiveUtil.setDefaultJson for every
	 * generated file; each row overwrites it, so with several vouchers the last row read wins.
	 */
	private String period;
	@Override
	protected void execute() {
		/*
		 获取当前执行上下文对象中的数据（归档数据源数据对象和归档单据id集合）
		 */
		String billType = this.context.getBillType();
		Set<Long> ids = this.context.getIds();
		String pageId = this.context.getPageId();
		QFilter idFilter = new QFilter("id", "in", ids);

		try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, SELECT_FIELDS, new QFilter[]{idFilter},null)) {
			LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档{}xbrl的单据有:{},线程 {}",
							"OutGlvoucherWithVATinvoice_3","fi-aef-common"),
					billType, Integer.valueOf(ids.size()), Thread.currentThread().getName());

			while (set.hasNext()) {
				Row row = set.next();
				row.getLong("id");
				// periodnumber is parsed as yyyyMM and reformatted, e.g. 202403 becomes 2024-03.
				period = DateUtil.format(DateUtil.stringToDate(row.getString("periodnumber"),
						"yyyyMM"),"yyyy-MM");
			}
		}


		//查询关联的上游单据信息
		Map<Long, Map<String, Set<Long>>>  linkUpBills = AefUtil.getLinkUpBills(ids);
		//查询aef_billconfig中配置为发票、回单的单据类型
		Map<String, Set<String>> VATBillTypes = new HashMap<>(16);
		VATBillTypes = this.getVATBillTypes();
		//提前获取发票、回单配置的单据
		Map<String,DynamicObject> invoicePlgins = getTypeWithInvoice();
		Map<String,DynamicObject> receiptPlgins = getTypeWithReceipt();
		//区分一下是否为发票，回单
		Set<String> isinvoiceSet = new HashSet<>(16);
		Set<String> isreceiptSet = new HashSet<>(16);
		Set<String> refBillTypes = new HashSet<>();
		// A missing isinvoice or isreceipt key leaves that set empty, which makes the matching
		// helper return an empty map and skips that whole section below.
		if (!VATBillTypes.isEmpty()) {
			if (VATBillTypes.containsKey("isinvoice")){
				isinvoiceSet = VATBillTypes.get("isinvoice");
				refBillTypes.addAll(isinvoiceSet);
			}
			if (VATBillTypes.containsKey("isreceipt")){
				isreceiptSet =VATBillTypes.get("isreceipt");
				refBillTypes.addAll(isreceiptSet);
			}
		}
		// Invoice bill ids are unioned across all vouchers, so a bill linked to several vouchers
		// is listed once per type.
		Map<String,Set<Long>> invoiceBilltypeAndIds = getRefBilltypeAndIds(linkUpBills,isinvoiceSet);
		LogUtil.printLog(logger, "linkUpBills: {}",linkUpBills);
		//查询出有回单的关联单据
		Map<String ,Set<Long>> isreceiptBilltypeAndIds = getHasReceiptBill(AefUtil.getVoucherLinkUpBillsInFast(ids),isreceiptSet);
		//首先获取到精确的单据类型、单据关联凭证ids的映射
		Map<String, Map<Long,Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(refBillTypes,linkUpBills);
		// The union of vouchers linked to any bill of an invoice or receipt type; vouchers with no
		// such link are not archived by this unit.
		Set<Long> buildXbrlVoucherIds = new HashSet<>(16);
		billAndRefvoucherIds.forEach((key,value)->{
			value.forEach((billid,voucherIds)-> buildXbrlVoucherIds.addAll(voucherIds));
		});
		LogUtil.printLog(logger, "buildXbrlVoucherIds: {}",buildXbrlVoucherIds.toString());
		LogUtil.printLog(logger, "billAndRefvoucherIds: {}",billAndRefvoucherIds);
		//准备会计凭证单头
		Map<Long, JSONObject> voucherHeadJson = new HashMap<>(16);
		Map<Long,JSONObject> voucherJson =new HashMap<>(16);
		// Stored before the early return, so an empty set is recorded when no voucher links to a
		// configured bill.
		context.setNeedArchiveIds(buildXbrlVoucherIds);
		if (buildXbrlVoucherIds.size() == 0){
			return;
		}
		// voucherHeadJson is handed to getVoucherJson and read afterwards by voucher id for header
		// fields, while the returned map gives each voucher's body, nested under
		// INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE.
		voucherJson = ArchiveUtil.getVoucherJson(buildXbrlVoucherIds,voucherHeadJson);
		//封装发票数据,开具,保存交叉报文要素
		if (!invoiceBilltypeAndIds.isEmpty()){
			LogUtil.printLog(logger, "invoiceBilltypeAndIds: {}",invoiceBilltypeAndIds);
			for (Map.Entry<String, Set<Long>> sentry : invoiceBilltypeAndIds.entrySet()) {
				//获取单据下归集的xbrl信息
				String refbillType = sentry.getKey();
				Map<Long,List<JSONObject>> billInvoice = ElecreceiptUtils.findInvoiceJson(refbillType, sentry.getValue(),invoicePlgins);
				// Bill id to voucher ids from the DAP relation, used below to choose which voucher
				// an invoice belongs to.
				Map<Long,List<Long>> dapVoucher = this.getDapRelation(sentry.getKey(),sentry.getValue());
				if (billInvoice != null && billInvoice.size() >0){
					// seqNo to extra invoice data; it is merged only for ticket types in
					// NEED_FIND_VOICEINFO_TICKETTYPRS, and such an invoice without a matching
					// seqNo is skipped.
					Map<String, JSONObject> seqNoAndJson = XbrlArchieveUtil.getSeqNoAndJson(billInvoice);
					for (Map.Entry<Long, List<JSONObject>> entry : billInvoice.entrySet()) {
						if (entry.getValue().size() > 0){
							for (JSONObject sourcejson : entry.getValue()) {
								if (SysParamConfig.getBoolean("ischeckxbrlurl",true) && StringUtils.isBlank(sourcejson.getString(XBRLURL))){
									continue;
								}
								// Copying into a LinkedHashMap-backed JSON keeps keys in insertion
								// order and keeps the merges below out of sourcejson.
								JSONObject json = new JSONObject(new LinkedHashMap<String, Object>());
								json.putAll(sourcejson);
								String uniqueKey = json.getString("seqNo");
								String tickettype = json.getString("tickettype");
								if (XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)){
									if (!seqNoAndJson.containsKey(uniqueKey)) {
										continue;
									}
									json.putAll(seqNoAndJson.get(uniqueKey));
								}
								JSONObject vJson = new JSONObject(new LinkedHashMap<String, Object>());
								// The type and bill must have an entry with at least one voucher
								// here, since both get calls and vList.get(0) run unchecked.
								Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
								List<Long> vList = new ArrayList<>(16);
								vList.addAll(vids);
								// If the DAP relation has no voucher in common with the linked
								// vouchers, the invoice is bound to another voucher and skipped.
								Long pkId=0l;
								if (dapVoucher.get(entry.getKey()) != null){
									List<Long> dapList = dapVoucher.get(entry.getKey());
									// retainAll trims the DAP list in place to vouchers also
									// linked here: DAP [7, 9] with linked [9, 12] gives [9] and
									// pkId 9, while DAP [7] with linked [9] gives an empty list
									// and pkId stays 0.
									dapList.retainAll(vList);
									pkId = dapList.size() > 0 ? dapList.get(0):pkId;
								}else {
									//取第一个关联凭证
									pkId = vList.get(0);
								}
								// Bound only to a voucher outside this batch: that voucher's run takes it.
								if (pkId == 0L) {
									continue;
								}
								//取出所属的那个会计凭证去
								vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE,voucherJson.get(pkId));
								// Header fields and then the voucher tuple are merged over the
								// invoice data, so on a key clash the voucher values replace the
								// invoice's.
								json.putAll(voucherHeadJson.get(pkId));
								json.putAll(vJson);
								ArchiveUtil.setDefaultJson(json,period);
								//获取xbrl得字符流
								byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(),tickettype);
								// The zip below rebuilds the same path from tickettype and json,
								// so it packs the folder written here.
								String fullpath =FileUtils.getXbrlWriteDir(FileUtils.getLastXbrlDir()+ File.separator + ContextUtil.createXBRLPath(tickettype,json));
								//1.写入前置到xbrl目录
								FileUtils.writeToFile(xbrlData,fullpath+ File.separator + ContextUtil.createXBRLFilename(tickettype,json));
								//发票携带开具方xbrl的url时，将开具方的xbrl也下载下来一并归集
								String issuerUrl = json.getString(XBRLURL);
								// The issuer copy takes the receiver file name with receiver
								// replaced by issuer; an empty download writes nothing, while an
								// IOException aborts the run.
								if (StringUtils.isNotEmpty(issuerUrl)){
									try {
										byte[] issuerData = FileUtils.downLoadFromUrl(issuerUrl);
										if (issuerData != null && issuerData.length> 0 ){
											FileUtils.writeToFile(issuerData,fullpath+ File.separator + ContextUtil.createXBRLFilename(tickettype,json).replace("receiver","issuer"));
										}
									} catch (IOException e) {
										throw new KDBizException(String.format(
												ResManager.loadKDString("%1$s获取开具端xbrl文件失败{%2$s}",
														"OutGlvoucherWithVATinvoice_0","fi-aef-common"),tickettype.replace("receiver","issuer"),ExceptionUtils.getExceptionStackTraceMessage(e)));
									}
								}
								//2.打包文件到前置doc
								FileUtils.zipSpecFile(FileUtils.getLastXbrlDir()+ File.separator + ContextUtil.createXBRLPath(tickettype,json));
							}
						}
					}
				}
			}
		}
		//封装回单数据。
		if (!isreceiptBilltypeAndIds.isEmpty()){
			logger.info(String.format("本次需要归档回单xbrl的关联单据有:%s",isreceiptBilltypeAndIds));
			for (Map.Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
				//获取单据下归集的xbrl信息
				String refbillType = sentry.getKey();
				Map<Long,List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(),receiptPlgins,pageId);
				if (billreceipt != null && billreceipt.size() >0){
					for (Map.Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
						for (JSONObject sourcejson : entry.getValue()) {
							JSONObject json = new JSONObject(new LinkedHashMap<String, Object>());
							json.putAll(sourcejson);
							JSONObject vJson = new JSONObject(new LinkedHashMap<String, Object>());
							Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
							List<Long> vList = new ArrayList<>(16);
							vList.addAll(vids);
							//回单取第一个关联凭证进行匹配
							Long voucherId = vList.get(0);
							vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE,voucherJson.get(voucherId));
							json.putAll(voucherHeadJson.get(voucherId));
							json.putAll(vJson);
							ArchiveUtil.setDefaultJson(json,period);
							json.getString("IdentifyingCode");
							// The fixed ticket type bker_receiver drives the folder, the file name
							// and the XBRL conversion of every receipt.
							String tickettype ="bker_receiver";
							//下载电子回单文件，提取其中的要素信息
							try {
								// Download, extraction, writing and zipping share one try, so any
								// failure here ends the whole run with the issuer message.
								String url = json.getString("url");
								if (StringUtils.isNotBlank(url)){
									byte[] pdfData = FileUtils.downLoadHttpsFile(url);
									if (pdfData != null && pdfData.length >0){
										String fullpath =FileUtils.getXbrlWriteDir(FileUtils.getLastXbrlDir()+ File.separator + ContextUtil.createXBRLPath(tickettype,json));
										//写入pdf文件
										FileUtils.writeToFile(pdfData,fullpath+File.separator+ElecreceiptUtils.getFileName(url));
										//如果是ofd或者pdf，提取其中的xbrl并命名为issuer的文件
										if (url.endsWith(".ofd") || url.endsWith(".pdf") ){
											// For .ofd or .pdf receipts, the embedded XBRL is
											// extracted into the issuer-named file beside the
											// downloaded file, whose name comes from the url.
											FileUtils.extractXBRL(fullpath+File.separator+ElecreceiptUtils.getFileName(url),fullpath+ File.separator + ContextUtil.createXBRLFilename(tickettype,json).replace("receiver","issuer"));

										}
									}
								}
								// url is dropped after the download so it is not carried into the
								// generated receiver XBRL.
								json.remove("url");
								byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(),tickettype);
								FileUtils.writeToFile(xbrlData,FileUtils.getXbrlWriteDir(FileUtils.getLastXbrlDir()+ File.separator + ContextUtil.createXBRLPath(tickettype,json))+ File.separator + ContextUtil.createXBRLFilename(tickettype,json));
								//2.打包文件到前置doc文件夹
								FileUtils.zipSpecFile(FileUtils.getLastXbrlDir()+ File.separator + ContextUtil.createXBRLPath(tickettype,json));
							} catch (Exception e) {
								//获取回单文件失败时抛出异常
								throw new KDBizException(String.format(
										ResManager.loadKDString("%1$s获取开具端xbrl文件失败{%2$s}",
												"OutGlvoucherWithVATinvoice_0","fi-aef-common"),tickettype.replace("receiver","issuer"),ExceptionUtils.getExceptionStackTraceMessage(e)));
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 获取指定单据类型对应的关联单据id集合
	 */
	private Map<String, Set<Long>> getRefBilltypeAndIds(Map<Long, Map<String, Set<Long>>> linkUpBills, Set<String> refBillTypes) {
		// Flattens linkUpBills over its outer keys, keeping entries whose bill type is in
		// refBillTypes and unioning their ids: {1: {A: [5]}, 2: {A: [6], B: [7]}} with types {A}
		// gives {A: [5, 6]}. An empty type set returns an empty map at once.
		Map<String,Set<Long>> refBilltypeAndIds = new HashMap<>();
		if (refBillTypes.isEmpty()) return refBilltypeAndIds;
		for (Map<String, Set<Long>> map : linkUpBills.values()) {
			for (Map.Entry<String, Set<Long>> m : map.entrySet()){
				String key = m.getKey();
				if (refBillTypes.contains(key)){
					refBilltypeAndIds.computeIfAbsent(key,value ->new HashSet<>()).addAll(m.getValue());
				}
			}
		}
		return refBilltypeAndIds;
	}

	//查询aef_billconfig的单据配置，按发票和回单区分返回单据类型
	private Map<String, Set<String>> getVATBillTypes() {
		// Only the isinvoice and isreceipt keys of the result are read by execute.
		return kd.fi.aef.elec.util.ElecConfigUtil.getVATBillTypes();
	}
	/**
	 * Maps bill type to its aef_billconfig row for rows with isinvoice = "1", passed to
	 * findInvoiceJson; a later row with the same billtype replaces an earlier one.
	 */
	private Map<String,DynamicObject> getTypeWithInvoice(){
		//单据类型--服务标识
		Map<String,DynamicObject> returnMap = new HashMap<>(16);
		QFilter invoiceFilter = new QFilter("isinvoice", "=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig","billtype,servicename,appid",new QFilter[]{invoiceFilter});
		for (DynamicObject dynamicObject : dyns) {
			returnMap.put(dynamicObject.getString("billtype"),dynamicObject);
		}
		return returnMap;
	}
	/**
	 * Like getTypeWithInvoice, but filtered on isreceipt = "1" and passed to findReceiptJson.
	 */
	private Map<String,DynamicObject> getTypeWithReceipt(){
		//单据类型--服务标识
		Map<String,DynamicObject> returnMap = new HashMap<>(16);
		QFilter receiptFilter = new QFilter("isreceipt", "=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig","billtype,servicename,appid",new QFilter[]{receiptFilter});
		for (DynamicObject dynamicObject : dyns) {
			returnMap.put(dynamicObject.getString("billtype"),dynamicObject);
		}
		return returnMap;
	}

	/**
	 * Keeps only the entries whose bill type is in refBillTypes, merging each id set; an empty
	 * type set gives an empty map without scanning.
	 */
	private Map<String,Set<Long>> getHasReceiptBill(Map<String,Set<Long>> linkUpBills ,Set<String> refBillTypes){
		logger.info("getHasReceiptBill : {}",linkUpBills);
		Map<String,Set<Long>> refBilltypeAndIds = new HashMap<>();
		if (refBillTypes.isEmpty()) return refBilltypeAndIds;
		for (Map.Entry<String, Set<Long>> m : linkUpBills.entrySet()){
			String key = m.getKey();
			Set<Long> refids = m.getValue();
			if (refBillTypes.contains(key)){
				refBilltypeAndIds.computeIfAbsent(key,value -> new HashSet<>()).addAll(refids);
			}
		}
		logger.info("refBilltypeAndIds:{}",refBilltypeAndIds);
		return refBilltypeAndIds;
	}


}
