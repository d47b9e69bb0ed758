/*
 * Builds archive XML documents for vouchers, linked source bills, single-type bills, tax filings,
 * ledgers, fixed-asset cards, bank receipts, bank statements and financial reports, and returns
 * each one as a Base64 string of the serialized dom4j document. Each create method, directly or
 * through an overload, makes a docinfo root with a header and a data-list. The header holds
 * doctype, creater, time, rearchflag and desc. The data-list holds one data element per record,
 * and the finished document goes to toBase64Str. Element creation is delegated to JDomB9Utils
 * helpers. Period formatting and statement totals come from the small static helpers near the end.
 * No mutable state is shared between calls.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.entity.BillInfo;
import kd.sdk.fi.gl.voucher.VoucherQuerySDK;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class CreateXmlUtil {

	/**
	 * Only toBase64Str uses this logger, to record IOExceptions thrown while closing the byte
	 * stream or the XML writer.
	 */
	private static final Log logger = LogFactory.getLog(CreateXmlUtil.class);

	/**
	 * 封装凭证dom为xml base64格式字符串
	 * @param row 凭证数据
	 * @param attaches 附件
	 * @return
	 */
	public static String createVoucherXml(Row row, List<Attach> attaches, Map<String, Set<Long>> refBillMap){
		// Builds a document for one voucher, with rearchflag fixed to addnew. The data id is the
		// voucher's own id taken from the row, not the running counter that the batch builder
		// writes.
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "voucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", "addnew");
		JDomB9Utils.addChildAndName(header, "desc");

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		Element data = JDomB9Utils.addChildAndName(datalist, "data");

		JDomB9Utils.addChildAndName(data, "id", row.getString("id"));
		JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
		JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
		JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
		JDomB9Utils.addChildAndName(data, "vouchernum", row.getString("billno"));
		JDomB9Utils.addChildAndName(data, "attachnum", row.getString("attachment"));
		JDomB9Utils.addChildAndName(data, "vouchertype", row.getString("vouchertypename"));
		JDomB9Utils.addChildAndName(data, "currency", row.getString("localcurnumber"));

		Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
		// Only one journal line is written here. Its account, cost-centre, debit and credit
		// elements stay empty, and only the voucher description is filled in.
		Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
		JDomB9Utils.addChildAndName(jeline, "accountcode");
		JDomB9Utils.addChildAndName(jeline, "accountname");
		JDomB9Utils.addChildAndName(jeline, "desc", row.getString("vdescription"));
		JDomB9Utils.addChildAndName(jeline, "costcenter");
		JDomB9Utils.addChildAndName(jeline, "dr");
		JDomB9Utils.addChildAndName(jeline, "cr");

		Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
		// The reference map is forwarded as it is and the type set argument is null, whereas the
		// batch builder passes its refBillTypes set here.
		JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap,null);
		Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
		// The voucher number (billno) is passed as the identifier for the attachment entries and
		// the file name argument is null. The batch builder passes the numeric id and a name from
		// voucherFileNameMap instead.
		JDomB9Utils.addFiles(filelist, "file", attaches, row.getString("billno"),null);
		return toBase64Str(document);
	}

	/**
	 * 创建批量凭证xml
     * @param xmlDesc xml描述信息
     * @param xmlSet 汇总数据
     * @param attachMap 附件
     * @param imageMap 影像信息
     * @param linkUpBills 凭证关联的单据id
     * @param voucherFileNameMap 凭证文件名信息
     * @param refBillTypes 关联单据类型
	 * @return
	 */
	public static String createBatchVoucherXml(String xmlDesc, DataSet xmlSet, Map<Long, List<Attach>> attachMap, Map<String, Object> imageMap,
											   Map<Long, Map<String, Set<Long>>> linkUpBills,Map<Long, String> voucherFileNameMap,
											   Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap){
		// The external invoice map and otherData are empty here, so a configured period field is
		// written empty.
		return createBatchVoucherXml(xmlDesc, xmlSet, attachMap, imageMap, linkUpBills, voucherFileNameMap, refBillTypes, flag,
				voucherInvoiceMap,new HashMap<Long, JSONArray>(),new HashMap<String, Object>());
	}

	/**
	 * Full batch builder. It writes one data element per row of xmlSet, and the row's id is the
	 * key into attachMap, linkUpBills, voucherFileNameMap, voucherInvoiceMap and extInvoiceMap.
	 * extInvoiceMap must be non-null because its size is read for every row. otherData supplies
	 * only the value of a configured period field.
	 */
	public static String createBatchVoucherXml(String xmlDesc, DataSet xmlSet, Map<Long, List<Attach>> attachMap, Map<String, Object> imageMap,
											   Map<Long, Map<String, Set<Long>>> linkUpBills,Map<Long, String> voucherFileNameMap,
											   Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap,HashMap<Long, JSONArray> extInvoiceMap,
											   Map<String,Object> otherData) {

		// xml描述
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "voucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		// Unlike createVoucherXml, the rearch flag and the description both come from the caller.
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", xmlDesc);

		// Maps a voucher id to its entry lines. It is filled only when the archiveentry system
		// parameter is on; otherwise it stays empty and every voucher gets the single placeholder
		// line further down.
		Map<Long,List<Map<String,String>>> entryMap = new HashMap<>(16);

		if(SysParamConfig.getBoolean("archiveentry", false)){
			// The query covers the voucher ids that are keys of voucherFileNameMap. A row in
			// xmlSet whose id is missing from that map gets no entry lines and falls back to the
			// placeholder. Try-with-resources closes the DataSet once all rows are copied.
			try (DataSet dataSet = VoucherQuerySDK.queryByIds(voucherFileNameMap.keySet(), null, "id, entries.account.number accountcode,entries.account.name accountname, entries.edescription desc, entries.debitlocal dr, entries.creditlocal cr, entries.assgrp.display accountdimensions", null)) {
				for (Row row : dataSet) {
					// Each result row is one entry line. Rows with the same voucher id are
					// appended to that voucher's list in the order the query returns them.
					List<Map<String, String>> eneityList = entryMap.computeIfAbsent(row.getLong("id"), value -> new ArrayList<>());
					// The LinkedHashMap keeps the six keys in insertion order, although the writer
					// further down reads each key by name.
					Map<String,String> eneityMap = new LinkedHashMap<>(16);
					eneityMap.put("accountcode",row.getString("accountcode"));
					eneityMap.put("accountname",row.getString("accountname"));
					eneityMap.put("desc",row.getString("desc"));
					eneityMap.put("accountdimensions",row.getString("accountdimensions"));
					eneityMap.put("dr",row.getString("dr"));
					eneityMap.put("cr",row.getString("cr"));
					eneityList.add(eneityMap);
				}
			}
		}
		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		// Running counter written as the data id. Ids therefore run 1, 2, 3 in row order rather
		// than repeating the voucher ids.
		int i = 0;
		// Configured XML field layout for vouchers. When it has any rows, it replaces the fixed
		// set of elements in the else branch.
		DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds("gl_voucher");
		// Resolved column names for id, description and period. The id name is the column read
		// from each row and is also compared with each configured xmlfiled.
		String idField = ArchiveUtil.getFieldName("gl_voucher","id");
		String descField = ArchiveUtil.getFieldName("gl_voucher","vdescription");
		String periodField = ArchiveUtil.getFieldName("gl_voucher","period");

		for (Row row : xmlSet) {
			i++;
			// This id keys every per-voucher lookup below. It must be non-null because
			// id.toString() is called on it.
			Long id = row.getLong(idField);
			Map<String, Set<Long>> refBillMap = linkUpBills.get(id);
			List<Attach> attaches = attachMap.get(id);
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", i + "");
			if(fileds.size()>0){
				for(DynamicObject filed:fileds){
					String xmlfiled = filed.getString("xmlfiled");
					String fieldnumber = filed.getString("fieldnumber");
					// A configured field whose XML name equals the resolved id column gets the
					// text gl_voucher followed by the id instead of a row value. For example, id
					// 1001 gives gl_voucher1001.
					if(xmlfiled.equals(idField)){
						JDomB9Utils.addChildAndName(data, idField, "gl_voucher"+id.toString());
						continue;
					}
					// The configured period field takes its value from otherData's "period" or an
					// empty string. otherData must be non-null whenever fields are configured; the
					// 9-argument overload passes an empty map.
					if(fieldnumber.equals(periodField)){
						JDomB9Utils.addChildAndName(data, xmlfiled, otherData.getOrDefault("period","").toString());
						continue;
					}
					// Every other configured field takes whatever value ArchiveUtil.getFieldValue
					// extracts from the row for that field definition.
					JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), ArchiveUtil.getFieldValue(row,filed));
				}

			}else{
				// Fixed layout used when no fields are configured. billid reuses the gl_voucher
				// prefix, and the period goes through dealPeriodNumber, so 202101 becomes 2021-01.
				JDomB9Utils.addChildAndName(data, "billid", "gl_voucher"+id.toString());
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
				JDomB9Utils.addChildAndName(data, "vouchernum", row.getString("billno"));
				JDomB9Utils.addChildAndName(data, "attachnum", row.getString("attachment"));
				JDomB9Utils.addChildAndName(data, "vouchertype", row.getString("vouchertypename"));
				JDomB9Utils.addChildAndName(data, "currency", row.getString("localcurnumber"));
				JDomB9Utils.addChildAndName(data, "totaldebitloc", row.getString("debitlocamount"));
				JDomB9Utils.addChildAndName(data, "totalcreditloc", row.getString("creditlocamount"));
				// A missing auditor is written as the literal text null, while the missing dates
				// two lines below are written as empty strings.
				JDomB9Utils.addChildAndName(data, "auditing",  row.getString("auditorname")==null?"null":row.getString("auditorname"));
				JDomB9Utils.addChildAndName(data, "creater", row.getString("creatorname"));
				JDomB9Utils.addChildAndName(data, "accountdate", row.getDate("accountdate")==null?"":DateUtil.getTimeStr(row.getDate("accountdate")));
				JDomB9Utils.addChildAndName(data, "posting_date", row.getDate("posting_date")==null?"":DateUtil.getTimeStr(row.getDate("posting_date")));
			}

			Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
			// Real entry lines are written only when the archiveentry query returned lines for
			// this voucher. Each line gets an empty costcenter element.
			if(entryMap.get(id)!=null&&entryMap.get(id).size()>0){
				List<Map<String,String>> list = entryMap.get(id);
				for(Map<String,String> map:list){
					Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
					JDomB9Utils.addChildAndName(jeline, "accountcode",map.get("accountcode"));
					JDomB9Utils.addChildAndName(jeline, "accountname",map.get("accountname"));
					JDomB9Utils.addChildAndName(jeline, "desc", map.get("desc"));
					JDomB9Utils.addChildAndName(jeline, "accountdimensions", map.get("accountdimensions"));
					JDomB9Utils.addChildAndName(jeline, "costcenter");
					JDomB9Utils.addChildAndName(jeline, "dr",map.get("dr"));
					JDomB9Utils.addChildAndName(jeline, "cr",map.get("cr"));
				}
			}else{
				// Placeholder line with empty account and amount elements. It carries only the
				// description read from the resolved description column.
				Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
				JDomB9Utils.addChildAndName(jeline, "accountcode");
				JDomB9Utils.addChildAndName(jeline, "accountname");
				JDomB9Utils.addChildAndName(jeline, "desc", row.getString(descField));
				JDomB9Utils.addChildAndName(jeline, "costcenter");
				JDomB9Utils.addChildAndName(jeline, "dr");
				JDomB9Utils.addChildAndName(jeline, "cr");
			}

			Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
			// Both the reference map and the type set are forwarded. A voucher with no entry in
			// linkUpBills passes null as its map.
			JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, refBillTypes);

			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			String fileName = voucherFileNameMap.get(id);
			// Attachments are identified by the numeric voucher id. fileName is null for vouchers
			// that are absent from voucherFileNameMap.
			JDomB9Utils.addFiles(filelist, "file", attaches, id.toString(), fileName);

			// Invoice elements are written only when the map is present and non-empty and this
			// voucher has a non-empty set of serial numbers.
			if (voucherInvoiceMap!= null && voucherInvoiceMap.size() > 0 && voucherInvoiceMap.get(id) != null && voucherInvoiceMap.get(id).size() > 0) {
				// 凭证有关联发票时生成发票信息
				Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
				// The invoice system type is fixed to FPY, with empty ip and port elements. Each
				// serial number becomes one invoice element with only serialNo filled.
				JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
				JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
				JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
				Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
				for (String seqNo : voucherInvoiceMap.get(id)) {
					Element invoice = invoicelist.addElement("invoice");
					JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
					JDomB9Utils.addChildAndName(invoice, "invoiceno");
					JDomB9Utils.addChildAndName(invoice, "invoicecode");
					JDomB9Utils.addChildAndName(invoice, "downloadurl");
				}
			}
			// Whenever extInvoiceMap has any entry, every voucher gets an invoice-list element,
			// left empty for vouchers that have no array. This element is separate from the one
			// created above, so a voucher present in both maps carries two invoice-list elements.
			if (extInvoiceMap.size() > 0) {
				Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
				if (extInvoiceMap.get(id) != null && extInvoiceMap.get(id).size() > 0) {
					JSONArray array = extInvoiceMap.get(id);
					// Each array item is cast to JSONObject, and each of its keys becomes a child
					// element of that name holding the value's toString text. For example, a key
					// invoiceno with value 123 yields an invoiceno element containing 123.
					for (Object object : array) {
						JSONObject json = (JSONObject) object;
						Element invoice = invoicelist.addElement("invoice");
						for (Map.Entry<String, Object> entry : json.entrySet()) {
							String fieldKey = entry.getKey();
							String fieldVal = entry.getValue().toString();
							JDomB9Utils.addChildAndName(invoice, fieldKey, fieldVal);
						}
					}
				}
			}
		}
		return toBase64Str(document);
	}

    /**
     * Writes one data element per linked source bill, walking linkUpBillInfos bill type by bill
     * type. extMap supplies flag, period, accountBookNo, accountBookName and needArchiveIds, plus
     * the imageMap, errRefBills, refAttachMap and voucherInfoMap read below. imageMap must be
     * present for any bill that reaches the image step, because it is read without a null check.
     */
    public static String createVoucherRefBillXml(Map<String, List<BillInfo>> linkUpBillInfos, Map<String,
            Map<Long, Set<Long>>> billAndRefvoucherIds, Map<String, Object> extMap) {

        // Caches each bill type's display name from entity metadata, so the lookup happens once
        // per type.
        Map<String, String> billTypeAndNameMap = new HashMap<>();
        // xml描述
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", (String) extMap.get("flag"));
        JDomB9Utils.addChildAndName(header, "desc");

        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;
		// Comma-separated list of extra bill types treated as invoice bills. It is combined below
		// with ArchiveUtil.INVOICELIST.
		String invoiceStr = SysParamConfig.get("hasinvoicebill");
        Map<String, Object> imageMap = (Map<String,Object>) extMap.get("imageMap");
        Map<String, Set<Object>> errRefBills = (Map<String, Set<Object>>) extMap.get("errRefBills");
        Map<Long, List<Attach>> refAttachMap = (Map<Long, List<Attach>>) extMap.get("refAttachMap"); //关联单据附件信息
        // Maps a bill type to the ids of main bills, derived from the ids queued for archiving. It
        // decides the ismainbill flag.
        Map<String, Set<Long>> mainBills = AefUtil.getMainBills((Set<Long>) extMap.get("needArchiveIds")); //归档列表中主单据数据
        Map<Long, BillInfo> voucherInfoMap = (Map<Long, BillInfo>) extMap.get("voucherInfoMap"); //分录存在的凭证信息
        for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            String billType = linkUpBillInfo.getKey();
            // The id column name and the configured XML fields are fetched once per bill type, not
            // once per bill.
            String idField = ArchiveUtil.getFieldName(billType,"id");
			DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);

            if (!billTypeAndNameMap.containsKey(billType)){
                String billTypeName = (EntityMetadataCache.getDataEntityType(billType)).getDisplayName().toString();
                billTypeAndNameMap.put(billType, billTypeName);
            }
            List<BillInfo> list = linkUpBillInfo.getValue();
            // Bill ids must be Long values for the lookups in fillingIds and
            // mainBills to match.
            Set<Long> billIds =  list.stream().map(t -> t.getBillId()).collect(Collectors.toSet());
            // Ids of this type's bills that are already filed, fetched in one call for the whole
            // list. They decide existEntity.
            Set<Long> fillingIds = SingleArchiveUtil.getFilingIds(billType, billIds);
            for (BillInfo billInfo : list) {
                // The counter advances before the skip check, so a skipped bill leaves a gap. With
                // the second of three bills skipped, the ids written are 1 and 3.
                i++;
                if (errRefBills != null && errRefBills.get(billType) != null && errRefBills.get(billType).size() > 0) {
                    //跳过异常的关联单据
                    if (errRefBills.get(billType).contains(billInfo.getBillId())) {
                        continue;
                    }
                }
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
                List<String> invoiceList = ArchiveUtil.INVOICELIST;
                // Rebuilt for every bill from the same parameter string, and left empty when the
                // parameter is empty.
                List<String> sysList = new ArrayList<>(3);
                if (StringUtils.isNotEmpty(invoiceStr)) {
                    sysList = Arrays.asList(invoiceStr.split(","));
                }
                // isFPYBill is written only for invoice bill types. Its value is true only when
                // imageMap's enable entry equals A.
                if (invoiceList.contains(billType) || sysList.contains(billType)) {
                    if ("A".equals(imageMap.get("enable"))) {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
                    } else {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
                    }
                }
                // ap_finapbill bills are written with the prefix ap_invoice_ instead of their own
                // type, so id 55 gives ap_invoice_55.
                if ("ap_finapbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_" + billInfo.getBillId().toString());
                } else {
                    JDomB9Utils.addChildAndName(data, "billid", billType + "_" + billInfo.getBillId().toString());
                }

				if(fileds.size()>0){
					// Configured fields take their values from the bill's prefilled field map,
					// keyed by XML name, not from a data row. The id field is skipped because
					// billid is already written.
					Map<String, String> fieldMap = billInfo.getFieldMap();
					for(DynamicObject filed:fileds){
						String xmlfiled = filed.getString("xmlfiled");
						if(xmlfiled.equals(idField)){
							continue;
						}
						JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), fieldMap.get(filed.getString("xmlfiled")));
					}

				}else{
					// Without configured fields, only the bill number and the account book number
					// and name from extMap are written.
					JDomB9Utils.addChildAndName(data, "billcode", billInfo.getBillNo());
					JDomB9Utils.addChildAndName(data, "voucherorgnumber", (String) extMap.get("accountBookNo"));
					JDomB9Utils.addChildAndName(data, "voucherorgname", (String) extMap.get("accountBookName"));
				}
                // billtype holds the cached display name. period comes from extMap and is the same
                // for every bill in the document.
                JDomB9Utils.addChildAndName(data, "billtype",billTypeAndNameMap.get(billType));
                JDomB9Utils.addChildAndName(data, "period", (String) extMap.get("period"));
                // Normalizes the bill id to a Long so that the contains calls on the Long sets
                // below match.
                Long billId = Long.valueOf(billInfo.getBillId().toString());
                //判断关联的单据是否已归档
                boolean existEntity = fillingIds.contains(billId);
                JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));
                //判断主单据是否同样被归档
                boolean ismainbill = mainBills.containsKey(billType) ? mainBills.get(billType).contains(billId) : false;
                JDomB9Utils.addChildAndName(data, "ismainbill", String.valueOf(ismainbill));
                Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                // When this bill type has no voucher mapping at all, the bill keeps an empty
                // refbill-list. It gets no file-list or image elements, because the loop moves
                // straight to the next bill.
                if(billAndRefvoucherIds.get(billType) == null){
					// 该单据类型没有关联凭证信息时跳过
                    continue;
                }
                Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
                if (ids != null && !ids.isEmpty()) {
                    // This overload takes the voucher ids together with voucherInfoMap, which is
                    // null when extMap has no entry for it.
                    JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids,voucherInfoMap);
                }
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                //追加单据pdf文件
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                // Every bill gets a file entry for its own PDF, named type_id.pdf. This uses the
                // real bill type even for ap_finapbill, so id 55 gives ap_finapbill_55.pdf.
                String name = billType + "_" + billInfo.getBillId().toString() + ".pdf";
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);
                // 追加关联单据附件信息
                if(refAttachMap != null && refAttachMap.size() > 0 ){
                   List<Attach>  attaches = refAttachMap.get(billId);
                   if(attaches != null ){
                       for(Attach attachfile : attaches){
                           Element attach = filelist.addElement("file");
                           // Attachment names join the bill id, file size and file name with
                           // underscores, for example 55_2048_a.pdf. srcname keeps only the file
                           // name.
                           JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileSize() + "_" + attachfile.getFileName());
                           JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                       }
                   }
                }
                //判断是否需要生成影像主信息
				Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
                // Image elements are added only when numbermap holds a non-empty list of image
                // numbers for this type and id. A missing image system type, ip or port is written
                // as the literal text null.
                if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null&& numbermap.get(billType).get(billId)!=null&&numbermap.get(billType).get(billId).size() > 0) {
                    Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                    JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String)imageMap.get("imagesystype"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String)imageMap.get("imagesysip"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String)imageMap.get("imagesysport"));
                    Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                    List<String> imagenumbers = numbermap.get(billType).get(billId);
                    for(String imagenumber : imagenumbers){
                        Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                        JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
                    }
                }
            }
        }
        return toBase64Str(document);
    }
	/**
	 * 创建通用单据xml
	 * @param imageMap 影像信息
	 * @param flag 补录/新增
	 * @return
	 */
	public static String createCommonBillXml(DataSet set, Map<Long, List<String>> billFileNameMap, String billName, Map<Long, List<Attach>> attachMap
			, Map<String,Object> imageMap,String billType,String flag,Set<Long> fillingIds,Set<Long> needArchiveIds) {
		// xml描述
		Document document = DocumentHelper.createDocument();
		// Builds the document for bills of one type from a DataSet, writing only rows whose id is
		// in needArchiveIds. billName fills both the header desc and each record's billtype
		// element.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		String invoiceStr = SysParamConfig.get("hasinvoicebill");
		List<String> invoiceList = ArchiveUtil.INVOICELIST;
		DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);
		String idField = ArchiveUtil.getFieldName(billType,"id");

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		int i = 0;
		for(Row row : set){
			// Filtered rows are skipped before the counter moves, so the ids stay consecutive.
			// needArchiveIds must be non-null because contains is called on it directly.
			if (!needArchiveIds.contains(row.getLong(idField))){
				continue;
			}
			i++;
			Long billId = row.getLong(idField);
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", i + "");
			List<String> sysList = new ArrayList<>(3);
			if (StringUtils.isNotEmpty(invoiceStr)) {
				sysList = Arrays.asList(invoiceStr.split(","));
			}
			if (invoiceList.contains(billType) || sysList.contains(billType)) {
				if("A".equals(imageMap.get("enable"))){
					JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
				}else{
					JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
				}
			}
			//应付单使用发票的billid前缀
			if("ap_finapbill".equals(billType)){
				JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_"+row.getString(idField));
			}else{
				JDomB9Utils.addChildAndName(data, "billid", billType+"_"+row.getString(idField));
			}
			// With configured fields, values come from the row through ArchiveUtil.getFieldValue.
			// Otherwise a fixed set is written, plus bank details or a business date for the two
			// cas bill types.
			if(fileds.size()>0) {
				for (DynamicObject filed : fileds) {
					String xmlfiled = filed.getString("xmlfiled");
					if (xmlfiled.equals(idField)) {
						continue;
					}
					JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, filed));
				}
			}else{
				JDomB9Utils.addChildAndName(data, "billcode", row.getString("billno"));
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				//余额调节表和银行对账单补充字段
				if("cas_balanceadjust".equals(billType)){
					JDomB9Utils.addChildAndName(data, "openingBank", row.getString("openingBank"));
					JDomB9Utils.addChildAndName(data, "bankAccount", row.getString("bankAccount"));
					// For both cas types, the business date is formatted with DateUtil.getTimeStr.
					JDomB9Utils.addChildAndName(data, "biz_date", DateUtil.getTimeStr(row.getDate("biz_date")));
				}else if("cas_bankstatement".equals(billType)){
					JDomB9Utils.addChildAndName(data, "biz_date", DateUtil.getTimeStr(row.getDate("biz_date")));
				}
			}

			// The two cas types carry a period number string, which dealPeriodNumber formats.
			// Other types carry a period date shortened by DateUtil.getShortStr, or the text null
			// when the date is absent.
			if("cas_balanceadjust".equals(billType)||"cas_bankstatement".equals(billType)){
				JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
			}else{
				JDomB9Utils.addChildAndName(data, "period", row.getDate("period")==null?"null": DateUtil.getShortStr(row.getDate("period")));
			}

			JDomB9Utils.addChildAndName(data, "billtype",billName);
			//判断关联的单据是否已归档
			boolean existEntity = fillingIds.contains(billId);
			// existEntity is true when this id is among the fillingIds the caller supplied.
			JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			// Each main file name listed for the bill becomes a file entry whose name and srcname
			// are identical. A bill with no list gets no main file entries.
			List<String> urls = billFileNameMap.get(billId);
			if(urls!=null&&urls.size()>0){
				for(String fileName :urls){
					Element file = JDomB9Utils.addChildAndName(filelist, "file");
					JDomB9Utils.addChildAndName(file, "name", fileName);
					JDomB9Utils.addChildAndName(file, "srcname", fileName);
				}
			}
			List<Attach> attaches = attachMap.get(billId);
			if(attaches!=null){
				for(Attach attachfile:attaches){
					Element attach = filelist.addElement("file");
					// Attachment names follow the same pattern as in the linked-bill builder: id,
					// size and file name joined by underscores.
					JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileSize()+"_"+attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}

			//判断是否需要生成影像
			Map<String, Map<Long, List<String>>> numbermap =  (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
			// Uses the same image rule as the linked-bill builder, keyed by this builder's single
			// bill type.
			if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null&& numbermap.get(billType).get(billId)!=null&&numbermap.get(billType).get(billId).size() > 0) {
				Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
				JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String)imageMap.get("imagesystype"));
				JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String)imageMap.get("imagesysip"));
				JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String)imageMap.get("imagesysport"));
				Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
				List<String> imagenumbers = numbermap.get(billType).get(billId);
				for(String imagenumber : imagenumbers){
					Element image = JDomB9Utils.addChildAndName(imagelist, "image");
					JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
				}
			}

		}
		return toBase64Str(document);
	}

	/**
	 * 创建税务申报单据
	 * @param taxarchivedata
	 * @param set
	 * @param declareList
	 * @param billFileNameMap
	 * @param billName
	 * @param attachMap
	 * @param billType
	 * @param flag
	 * @return
	 */
	public static String createTaxBillXml(String taxarchivedata, DataSet set
			, List<Map<String,Object>> declareList, Map<Long, String> billFileNameMap, String billName, Map<Long, List<Attach>> attachMap
			, String billType,String flag,Set<Long> needArchiveIds,Map<String,Object> extMap) {
		// xml描述
		Document document = DocumentHelper.createDocument();
		// Builds a taxReport document in one of two modes chosen by taxarchivedata: bill reads
		// rows from set, and tccit reads maps from declareList. Any other value leaves data-list
		// empty. Both blocks share the counter, and every record carries the groupname from
		// extMap.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "taxReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		int i = 0;
		if("bill".equals(taxarchivedata)){
			for(Row row : set){
				// Rows are filtered only when needArchiveIds is non-empty. A null or empty set
				// keeps every row.
				if (needArchiveIds!=null&&needArchiveIds.size()>0&&!needArchiveIds.contains(row.getLong("id"))) {
					continue;
				}
				i++;
				Element data = JDomB9Utils.addChildAndName(datalist, "data");
				JDomB9Utils.addChildAndName(data, "id", i + "");
				JDomB9Utils.addChildAndName(data, "billid", billType+"_"+row.getString("id"));
				// The row's datefield supplies the period in short form and both the start and end
				// times in time form. taxcode, taxname and taxnumber stay empty in this mode.
				JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(row.getDate("datefield")));
				JDomB9Utils.addChildAndName(data, "type", billName);
				JDomB9Utils.addChildAndName(data, "taxcode", "");
				JDomB9Utils.addChildAndName(data, "taxname", "");
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				JDomB9Utils.addChildAndName(data, "taxnumber", "");
				JDomB9Utils.addChildAndName(data, "taxtimestart", DateUtil.getTimeStr(row.getDate("datefield")));
				JDomB9Utils.addChildAndName(data, "taxtimeend", DateUtil.getTimeStr(row.getDate("datefield")));
				JDomB9Utils.addChildAndName(data, "groupname", (String)extMap.get("groupname"));
				Long billId = row.getLong("id");
				Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
				Element file = JDomB9Utils.addChildAndName(filelist, "file");
				// One main file per bill, named from billFileNameMap. The lookup gives null for
				// ids absent from the map.
				String name = billFileNameMap.get(billId);
				JDomB9Utils.addChildAndName(file, "name", name);
				JDomB9Utils.addChildAndName(file, "srcname", name);
				List<Attach> attaches = attachMap.get(billId);
				if(attaches!=null){
					for(Attach attachfile:attaches){
						Element attach = filelist.addElement("file");
						// Tax attachments are named id_filename without the file size that other
						// builders include, for example 9_a.pdf.
						JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
						JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
					}
				}
			}
		}
		if("tccit".equals(taxarchivedata)){
			for(Map<String,Object> map : declareList){
				// The id entry must hold a Long because it is cast directly. The other map values
				// are cast to String.
				Long billId = (Long) map.get("id");
				i++;
				Element data = JDomB9Utils.addChildAndName(datalist, "data");
				JDomB9Utils.addChildAndName(data, "id", i + "");
				JDomB9Utils.addChildAndName(data, "billid", billType+"_"+billId);
				JDomB9Utils.addChildAndName(data, "period", (String) map.get("period"));
				JDomB9Utils.addChildAndName(data, "type",billName);
				JDomB9Utils.addChildAndName(data, "taxcode", (String) map.get("taxcode"));
				JDomB9Utils.addChildAndName(data, "taxname", (String) map.get("taxname"));
				// The taxpayer name and tax number fill the organisation elements, and the tax
				// number is written a second time as taxnumber.
				JDomB9Utils.addChildAndName(data, "voucherorgname", (String) map.get("taxpayername"));
				JDomB9Utils.addChildAndName(data, "voucherorgnumber",(String) map.get("taxnumber"));
				JDomB9Utils.addChildAndName(data, "taxnumber", (String) map.get("taxnumber"));
				JDomB9Utils.addChildAndName(data, "taxtimestart", (String) map.get("startdate"));
				JDomB9Utils.addChildAndName(data, "taxtimeend", (String) map.get("enddate"));
				JDomB9Utils.addChildAndName(data, "groupname", (String)extMap.get("groupname"));
				Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
				Element file = JDomB9Utils.addChildAndName(filelist, "file");
				String name = billFileNameMap.get(billId);
				JDomB9Utils.addChildAndName(file, "name", name);
				JDomB9Utils.addChildAndName(file, "srcname", name);
				List<Attach> attaches = attachMap.get(billId);
				if(attaches!=null){
					for(Attach attachfile:attaches){
						Element attach = filelist.addElement("file");
						JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
						JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
					}
				}
			}
		}

		return toBase64Str(document);
	}


	public static String createGeneralledgerXml(String desc,List<Map<String,String>> xmlList){
		// Sets the rearch flag to addnew by default.
		return createGeneralledgerXml(desc,xmlList,"addnew");
	}

	/**
	 * 创建总账报表xml
	 * @param desc xml描述
	 * @param xmlList 总账数据list
	 * @return
	 */
	public static String createGeneralledgerXml(String desc,List<Map<String,String>> xmlList, String flag){
		// xml描述
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "ledger");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", desc);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		// Records are written by JDomB9Utils.addData with FALSE, whereas the subledger builder
		// passes TRUE.
		JDomB9Utils.addData(datalist, xmlList,Boolean.FALSE);

		return toBase64Str(document);
	}

	/**
	 * 创建明细账xml
	 * @param desc
	 * @param xmlInfos
	 * @param flag
	 * @return
	 */
	public static String createSubledgerXml(String desc,List<Map<String,String>> xmlInfos, String flag) {
		// xml描述
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		// Same shape as the general ledger document, but with doctype detailb and TRUE passed to
		// addData.
		JDomB9Utils.addChildAndName(header, "doctype", "detailb");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", desc);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		JDomB9Utils.addData(datalist, xmlInfos,Boolean.TRUE);
		return toBase64Str(document);
	}

	/**
	 * 构建固定资产xml
	 * @param set
	 * @param desc
	 * @param billFileNameMap
	 * @param attachMap
	 * @param flag
	 * @return
	 */
	public static String createFacardfinXml(DataSet set, String desc, Map<Long, String> billFileNameMap, Map<Long, List<Attach>> attachMap
			 ,String flag , Set<Long> errIds) {
		// xml描述
		Document document = DocumentHelper.createDocument();
		// Builds an assetscard document. Its header writes desc before rearchflag, which is the
		// reverse of the other builders. All records are produced inside
		// JDomB9Utils.addFaChildAndName, which also receives errIds.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "assetscard");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "desc", desc);
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		JDomB9Utils.addFaChildAndName(datalist,set,billFileNameMap,attachMap ,errIds);
		return toBase64Str(document);
	}
	/**
	 * 创建电子回单xml
	 * @param receiptDys
	 * @param refBilltypeAndIds 业务单据
	 * @param receiptIdMap 电子回单id和业务单据桥接表
	 * @param receiptUrlMap 电子回单文件url信息
	 * @return
	 */
	public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>>  refBilltypeAndIds, Map<String, Map<Long, Set<Long>>>  receiptIdMap
			, Map<String, Map<Long, List<String>>> receiptUrlMap, Map<String, Object> imageMap, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap){ //CAS电子回单
		// Builds a bankReturn document with one data element per receipt linked to each business
		// bill, so a bill linked to two receipts yields two elements. The header time is the full
		// timestamp from getLongTimeStr rather than only year and month.
		Map<String, String> billTypeAndNameMap = new HashMap<>();
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "bankReturn");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("CAS电子回单", "FPYXmlUtils_0", "fi-aef-common", new Object[0]));

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		for (Map.Entry<String,Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
			String billType = billReceipt.getKey();
			// Bill type display names are cached once per type, as in the linked-bill builder.
			if (!billTypeAndNameMap.containsKey(billType)){
				String billTypeName = (EntityMetadataCache.getDataEntityType(billType)).getDisplayName().toString();
				billTypeAndNameMap.put(billType, billTypeName);
			}
			Set<Long> billList = billReceipt.getValue();
			// Url map for this bill type. It becomes null when receiptUrlMap has no entry for the
			// type, and the file step checks for that.
			Map<Long,List<String>> urlMap = new HashMap<>(16);
			if (receiptUrlMap != null) {
				urlMap = receiptUrlMap.get(billType);
			}
			for (Long billId : billList){
				Set<Long> receiptIds = new HashSet<>();
				// Receipt ids for this bill. The value is null when the type has a map that does
				// not contain this bill, and in that case the bill is skipped just as when no map
				// exists.
				if (receiptIdMap.containsKey(billType)){
					receiptIds =receiptIdMap.get(billType).get(billId);
				}
				if (receiptIds != null && receiptIds.size() > 0){
					for (Long receiptId : receiptIds) {
						//业务单据的电子回单信息
						Element data = JDomB9Utils.addChildAndName(datalist, "data");
						// Receipt fields come from the receipt object. id and tradeid must be
						// non-null because toString is called on them directly; other missing
						// fields become the literal text null. When the object is absent, the
						// element still receives refbill-list, image and file data.
						DynamicObject dyo = receiptDys.get(receiptId);
						if(dyo != null) {
							JDomB9Utils.addChildAndName(data, "billid", dyo.get("id").toString());
							JDomB9Utils.addChildAndName(data, "tradeid", dyo.get("tradeid").toString());
							JDomB9Utils.addChildAndName(data, "payeeaccount", dyo.get("payeeaccount") == null ? "null" : dyo.get("payeeaccount").toString());
							JDomB9Utils.addChildAndName(data, "payeename", dyo.get("payeename") == null ? "null" : dyo.get("payeename").toString());
							JDomB9Utils.addChildAndName(data, "payeebank", dyo.get("payeebank") == null ? "null" : dyo.get("payeebank").toString());
							JDomB9Utils.addChildAndName(data, "paymentaccount", dyo.get("paymentaccount") == null ? "null" : dyo.get("paymentaccount").toString());
							JDomB9Utils.addChildAndName(data, "paymentname", dyo.get("paymentname") == null ? "null" : dyo.get("paymentname").toString());
							JDomB9Utils.addChildAndName(data, "paymentbank", dyo.get("paymentbank") == null ? "null" : dyo.get("paymentbank").toString());
							JDomB9Utils.addChildAndName(data, "tradedate", dyo.get("tradedate") == null ? "null" : dyo.get("tradedate").toString());
							JDomB9Utils.addChildAndName(data, "currency", dyo.get("currency") == null ? "null" : dyo.get("currency").toString());
							JDomB9Utils.addChildAndName(data, "amount", dyo.get("amount") == null ? "null" : dyo.get("amount").toString());
							JDomB9Utils.addChildAndName(data, "postscript", dyo.get("postscript") == null ? "null" : dyo.get("postscript").toString());
							JDomB9Utils.addChildAndName(data, "ismainbill", "true");
						}

						//关联凭证信息
						Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
						// billAndRefvoucherIds must hold an entry for every bill type in
						// refBilltypeAndIds, because the per-type map is read without a check.
						Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
						if (ids != null && !ids.isEmpty()) {
							JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids);
						}

						//判断是否需要生成影像主信息
						if(imageMap != null){
							// Image information is keyed by the business bill, not the receipt, so
							// every receipt of the same bill gets the same image list.
							Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
							if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null && numbermap.get(billType).get(billId).size() > 0) {
								Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
								JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
								JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
								JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
								Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
								List<String> imagenumbers = numbermap.get(billType).get(billId);
								for (String imagenumber : imagenumbers) {
									Element image = JDomB9Utils.addChildAndName(imagelist, "image");
									JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
								}
							}
						}
						Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
						// When the type's url map is non-empty, file names come from the bill's
						// url list, and a bill with no list gets no files. Only when that map is
						// null or empty is recIdUrlMap used, by receipt id, giving one file per
						// receipt.
						if (urlMap != null && urlMap.size() > 0) {
							List<String> urlList = urlMap.get(billId);
							if (urlList != null && urlList.size() > 0) {
								for (String url : urlList) {
									// 追加电子回单信息
									Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
									JDomB9Utils.addChildAndName(urlFile, "name", ElecreceiptUtils.getFileName(url));
									JDomB9Utils.addChildAndName(urlFile, "srcname", ElecreceiptUtils.getFileName(url));
								}
							}
						} else if (recIdUrlMap != null && recIdUrlMap.size() > 0) {
							// 追加电子回单信息
							Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
							JDomB9Utils.addChildAndName(urlFile, "name", ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
							JDomB9Utils.addChildAndName(urlFile, "srcname",ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
						}
						// year is the first four characters of getTimeStr, which is the current
						// year, not the year of the trade date.
						JDomB9Utils.addChildAndName(data, "year", getTimeStr().substring(0,4));
					}
				}
			}
		}
		return toBase64Str(document);
	}

	/**
	 * 构建月度xml
	 * @param rptUrlMap 月度报告文件url信息
	 * @param rptGetNameMap 月度报告报表类型信息
	 * @param rptGetOrgMap 月度报告组织信息
	 * @param flag 补录/新增
	 * @return String
	 */
	public static String createMRptXml(Map<String,String> rptUrlMap,Map<String,String> rptGetNameMap,
			Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName){
		// Sets the file extension to .pdf by default.
		return createMRptXml(rptUrlMap,rptGetNameMap,rptGetOrgMap,flag,bcmfyName,bcmperiodName,".pdf");
	}

	/**
	 * 构建月度xml
	 * @param rptUrlMap 月度报告文件url信息
	 * @param rptGetNameMap 月度报告报表类型信息
	 * @param rptGetOrgMap 月度报告组织信息
	 * @param flag 补录/新增
	 * @return String
	 */
	public static String createMRptXml(Map<String,String> rptUrlMap,Map<String,String> rptGetNameMap,
										Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName, String type){
		//xml描述
		Document document = DocumentHelper.createDocument();
		// Builds a monthReport document with one data element per report key whose url is not
		// blank. Each key needs at least three underscore-separated parts. The third part becomes
		// billid and, prefixed with rpt_, the id, so key a_b_c gives id rpt_c.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag",flag);
		JDomB9Utils.addChildAndName(header, "desc",ResManager.loadKDString("月度财务报告","FPYXmlUtils_1" ,"fi-aef-common", new Object[0]));

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptAllUrlMap.getKey();
			String allUrl = rptAllUrlMap.getValue();
			if(StringUtils.isBlank(allUrl)){
				continue;
			}
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", "rpt_" +rptAllUrlKey.split("_")[2]);
			//rpt_traceno
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			//组织名称_组织编码
			JDomB9Utils.addChildAndName(data, "voucherorgnumber",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
			// The organisation value is split on underscores: part 1 is written as the number and
			// part 0 as the name, so x_y gives number y and name x. A missing value writes null
			// for both.
			JDomB9Utils.addChildAndName(data, "voucherorgname",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
			//报表名称
			JDomB9Utils.addChildAndName(data, "reporttype",
					rptGetNameMap.get(rptAllUrlKey)==null?"null":rptGetNameMap.get(rptAllUrlKey));
			// The period is the same for every record and is built by bulidRptPeriod from the year
			// and period names.
			JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName,bcmperiodName));
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			// 追加月度报告信息
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
			// The file is named after the key plus the extension, so key a_b_c with .pdf gives
			// a_b_c.pdf.
			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey+type);
			JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey+type);
		}
		return toBase64Str(document);
	}

	/**
	 * 构造季度报告xml
	 * @param rptUrlMap 季度报告文件url信息
	 * @param rptGetNameMap 季度报告报表类型信息
	 * @param rptGetOrgMap 季度报告组织信息
	 * @param flag 补录/新增
	 * @return String
	 */
	public static String createQRptXml(Map<String,String> rptUrlMap,Map<String,String> rptGetNameMap,
			Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName){
		// Sets the file extension to .pdf by default.
		return createQRptXml(rptUrlMap,rptGetNameMap,rptGetOrgMap,flag,bcmfyName,bcmperiodName,".pdf");
	}

	/**
	 * 构造季度报告xml
	 * @param rptUrlMap 季度报告文件url信息
	 * @param rptGetNameMap 季度报告报表类型信息
	 * @param rptGetOrgMap 季度报告组织信息
	 * @param flag 补录/新增
	 * @return String
	 */
	public static String createQRptXml(Map<String,String> rptUrlMap,Map<String,String> rptGetNameMap,
			Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName, String type){
		//xml描述
		Document document = DocumentHelper.createDocument();
		// Same layout as the monthly builder, including the monthReport doctype. Only the header
		// description text differs.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag",flag);
		JDomB9Utils.addChildAndName(header, "desc",ResManager.loadKDString("季度财务报告","FPYXmlUtils_2" ,"fi-aef-common", new Object[0]));

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptAllUrlMap.getKey();
			String allUrl = rptAllUrlMap.getValue();
			if(StringUtils.isBlank(allUrl)){
				continue;
			}
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
			//rpt_traceno
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			//组织名称_组织编码
			JDomB9Utils.addChildAndName(data, "voucherorgnumber",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
			JDomB9Utils.addChildAndName(data, "voucherorgname",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
			//报表名称
			JDomB9Utils.addChildAndName(data, "reporttype",
					rptGetNameMap.get(rptAllUrlKey)==null?"null":rptGetNameMap.get(rptAllUrlKey));

			JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName,bcmperiodName));
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			// 追加季度报告信息
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey+type);
			JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey+type);
		}
		return toBase64Str(document);
	}

	/**
	 *构造审计报告xml
	 * @param rptUrlMap 审计报告url信息
	 * @param rptGetNameMap 审计报告报表类型
	 * @param rptGetOrgMap 审计报告组织信息
	 * @param flag  补录/新增
	 * @return String
	 */
	public static String createARptXml(Map<String,String> rptUrlMap, Map<String,String> rptGetNameMap,
			Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName){
		// Sets the file extension to .pdf by default.
		return createARptXml(rptUrlMap,rptGetNameMap,rptGetOrgMap,flag,bcmfyName,bcmperiodName,".pdf");
	}

	/**
	 *构造审计报告xml
	 * @param rptUrlMap 审计报告url信息
	 * @param rptGetNameMap 审计报告报表类型
	 * @param rptGetOrgMap 审计报告组织信息
	 * @param flag  补录/新增
	 * @return String
	 */
	public static String createARptXml(Map<String, String> rptUrlMap, Map<String,String> rptGetNameMap,
			Map<String,String> rptGetOrgMap,String flag,String bcmfyName,String bcmperiodName, String type){
		//xml描述
		Document document = DocumentHelper.createDocument();
		// Same layout as the monthly builder, plus a year element and a barcode fixed to 001.
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag",flag);
		JDomB9Utils.addChildAndName(header, "desc",ResManager.loadKDString("年度财务报告","FPYXmlUtils_3" ,"fi-aef-common", new Object[0]));

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptAllUrlMap.getKey();
			String allUrl = rptAllUrlMap.getValue();
			if(StringUtils.isBlank(allUrl)){
				continue;
			}
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
			//rpt_traceno
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			//组织名称_组织编码
			JDomB9Utils.addChildAndName(data, "voucherorgnumber",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
			JDomB9Utils.addChildAndName(data, "voucherorgname",
					rptGetOrgMap.get(rptAllUrlKey)==null?"null":rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
			//报表名称
			JDomB9Utils.addChildAndName(data, "reporttype",
					rptGetNameMap.get(rptAllUrlKey)==null?"null":rptGetNameMap.get(rptAllUrlKey));

			JDomB9Utils.addChildAndName(data, "period", bulidRptPeriod(bcmfyName,bcmperiodName));
			// The year is the first four characters of bcmfyName, so bcmfyName must have at least
			// four characters here.
			JDomB9Utils.addChildAndName(data, "year",  bcmfyName.substring(0,4));
			JDomB9Utils.addChildAndName(data, "barcode", "001");
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			// 追加年度审核报告信息
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey+type);
			JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey+type);
		}
		return toBase64Str(document);
	}


	/**
	 * 获取当前年月，格式yyyy-MM
	 *
	 * @return
	 */
	private static String getTimeStr() {
		Date date = new Date();
		// A new formatter is created on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared across threads.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
		return simpleDateFormat.format(date);
	}

	/**
	 * 获取当前时间，格式yyyy-MM-dd HH:mm:ss
	 *
	 * @return
	 */
	private static String getLongTimeStr() {
		Date date = new Date();
		// Used for the header time of the receipt and report documents.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	/**
	 * 获取系统名称
	 * @return
	 */
	private static String getSysName() {
		// Localized text under resource key CreateXmlUtil_0, written as creater in every header.
		return ResManager.loadKDString("苍穹","CreateXmlUtil_0", "fi-aef-common", new Object[0]);
	}

	/**
	 * 将Document转化为base64字符串
	 * @param document
	 * @return
	 */
	private static String toBase64Str(Document document) {
		// Serializes the document with XMLWriter's default format into memory and Base64-encodes
		// the bytes. An IOException while writing becomes a KDBizException. Failures while closing
		// the stream or the writer are only logged and do not replace the returned string.
		ByteArrayOutputStream  byteOut =null;
		XMLWriter xmlWriter = null;
		try {
			byteOut = new ByteArrayOutputStream();
			xmlWriter = new XMLWriter(byteOut);
			xmlWriter.write( document );
			return Base64.getEncoder().encodeToString(byteOut.toByteArray());
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("Documen转化为byte[]失败。","CreateXmlUtil_1", "fi-aef-common", new Object[0]));
		}finally{
			if (byteOut != null) {
				try {
					byteOut.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (xmlWriter != null) {
				try {
					xmlWriter.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * 会计期间字符串处理
	 *
	 * @param periodNumber 会计期间 格式:202101,期望格式：2021-01
	 *
	 * @return String
	 */
	public static String dealPeriodNumber(String periodNumber) {
		// Inserts a dash after the year: 202101 gives 2021-01. Anything past six characters is
		// dropped, so 20210115 also gives 2021-01. Null, empty or shorter strings are returned
		// unchanged.
		if (!StringUtils.isEmpty(periodNumber) && periodNumber.length() >= 6) {
			periodNumber = periodNumber.substring(0, 4) + "-" +  periodNumber.substring(4, 6);
		}
		return periodNumber;
	}

	/**
	 * 会计期间字符串处理，含调整期标识T时年份后截取三位
	 *
	 * @param periodNumber 会计期间
	 *
	 * @return String
	 */
	public static String dealAdjustmentPeriodNumber(String periodNumber) {
		// Adjustment periods keep three characters after the year, so 2021T01 gives 2021-T01.
		// Strings without T, or shorter than seven characters, fall back to dealPeriodNumber.
		if (!StringUtils.isEmpty(periodNumber) && periodNumber.length() >= 7 && periodNumber.contains("T")) {
			periodNumber = periodNumber.substring(0, 4) + "-" +  periodNumber.substring(4, 7);
		} else {
			periodNumber = dealPeriodNumber(periodNumber);
		}
		return periodNumber;
	}

	/**
	 * Builds an elecstatement document with one data element per row, and billid is the raw row id
	 * with no prefix. entryRows must map every row id to a non-null list, because the list's size
	 * is read directly.
	 */
	public static String createElecXml(DataSet set, Map<Long, String> billFileNameMap, String billName, Map<Long, List<Attach>> attachMap
			, String billType,Map<Long,List<DynamicObject>> entryRows,String flag) {
		// xml描述
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "elecstatement");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		for(Row row : set){
			Long billId = row.getLong("id");
			List<DynamicObject> entrys = entryRows.get(billId);
			// Collects the distinct trade type codes of the entries. getDecimalValue fills this
			// set in place.
			Set<String> tradetypeSet = new HashSet<>(2);//0借 1贷
			BigDecimal debitBigDecimal = BigDecimal.ZERO;
			BigDecimal creditBigDecimal = BigDecimal.ZERO;
			int debitnum = 0;
			int creditnum = 0;
			// The zero totals and counts passed here are only starting values. Java passes them by
			// value, so the results come back only through returnMap, while tradetypeSet is
			// changed in place.
			Map<String,String> returnMap = getDecimalValue(debitBigDecimal,creditBigDecimal,debitnum,creditnum,entrys,tradetypeSet);
			String tradetypeString = ResManager.loadKDString("全部","FPYXmlUtils_4", "fi-aef-common", new Object[0]);
			// A single distinct code picks the debit label for 0 and the credit label for anything
			// else. No entries, or mixed codes such as 0 and 1, keep the all label.
			if (tradetypeSet.size() == 1) {
				if ("0".equals(tradetypeSet.iterator().next())) {
					tradetypeString = ResManager.loadKDString("借","FPYXmlUtils_5", "fi-aef-common", new Object[0]);
				} else {
					tradetypeString = ResManager.loadKDString("贷","FPYXmlUtils_6", "fi-aef-common", new Object[0]);
				}
			}
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "billid", row.getString("id"));
			// accountdate and period both carry the row's period date in short form, or an empty
			// string when it is absent.
			JDomB9Utils.addChildAndName(data, "accountdate", row.getDate("period")==null?"":DateUtil.getShortStr(row.getDate("period")));
			JDomB9Utils.addChildAndName(data, "tradetype",tradetypeString);
			JDomB9Utils.addChildAndName(data, "period", row.getDate("period")==null?"":DateUtil.getShortStr(row.getDate("period")));
			JDomB9Utils.addChildAndName(data, "accountname", row.getString("accountname"));
			JDomB9Utils.addChildAndName(data, "accountno", row.getString("accountno"));
			JDomB9Utils.addChildAndName(data, "currency", row.getString("currency"));
			JDomB9Utils.addChildAndName(data, "debitamount", returnMap.get("debitamount"));
			JDomB9Utils.addChildAndName(data, "creditamount", returnMap.get("creditamount"));
			JDomB9Utils.addChildAndName(data, "debitnum", returnMap.get("debitnum"));
			JDomB9Utils.addChildAndName(data, "creditnum", returnMap.get("creditnum"));
			Element jlinelist = JDomB9Utils.addChildAndName(data, "jeline-list");

			if(entrys.size()>0){
				for(DynamicObject dyn:entrys){
					Element jline = jlinelist.addElement("jeline");
					JDomB9Utils.addChildAndName(jline, "accounttime", dyn.getString("accounttime")==null?"":dyn.getString("accounttime"));
					// tradetypeString is reused here for each line's raw code, after the summary
					// label above has already been written.
					tradetypeString = dyn.getString("tradetype");
					JDomB9Utils.addChildAndName(jline, "tradetype", tradetypeString==null?"":tradetypeString);
					// The line amount is the debit amount for code 0 and the credit amount for any
					// other code, including null. It is 0 when the chosen value is missing.
					JDomB9Utils.addChildAndName(jline, "amount",
							"0".equals(tradetypeString)?
									(dyn.getString("debitamount")==null?"0":dyn.getString("debitamount")):
									(dyn.getString("creditamount")==null?"0":dyn.getString("creditamount")));
					JDomB9Utils.addChildAndName(jline, "accountbalance", dyn.getString("accountbalance")==null?"0":dyn.getString("accountbalance"));
					JDomB9Utils.addChildAndName(jline, "oppositeaccount", dyn.getString("oppositeaccount")==null?"":dyn.getString("oppositeaccount"));
					JDomB9Utils.addChildAndName(jline, "oppositename", dyn.getString("oppositename")==null?"":dyn.getString("oppositename"));
					JDomB9Utils.addChildAndName(jline, "abstract", dyn.getString("abstract")==null?"":dyn.getString("abstract"));
					JDomB9Utils.addChildAndName(jline, "voucherNum", dyn.getString("voucherNum")==null?"":dyn.getString("voucherNum"));
					JDomB9Utils.addChildAndName(jline, "tradeid", dyn.getString("tradeid")==null?"":dyn.getString("tradeid"));
				}
			}
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			Element file = JDomB9Utils.addChildAndName(filelist, "file");
			String name = billFileNameMap.get(billId);
			// A missing main file name is written as an empty string.
			if(StringUtils.isEmpty(name)){
				name = "";
			}
			JDomB9Utils.addChildAndName(file, "name", name);
			JDomB9Utils.addChildAndName(file, "srcname", name);
			List<Attach> attaches = attachMap.get(billId);
			if(attaches!=null){
				for(Attach attachfile:attaches){
					Element attach = filelist.addElement("file");
					// Attachment names here are id_filename, without the file size.
					JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}

		}
		return toBase64Str(document);
	}

	/**
	 * 合并月度报表期间
	 * @param bcmfyName 财务年度
	 * @param bcmperiodName 会计期间
	 * @return String
	 */
	public static String bulidRptPeriod(String bcmfyName,String bcmperiodName){
		// Drops the last character of both names and joins them with a dash, padding a
		// two-character period name with a leading zero. Year 2021x with period 3x gives 2021-03,
		// and period 12x gives 2021-12. A one-character period leaves nothing after the dash. If
		// either name is null or empty, the result is an empty string.
		String rptPeriod = "";
		if(!StringUtils.isEmpty(bcmfyName)&&!StringUtils.isEmpty(bcmperiodName)){
			String periodString = "";
			if (bcmperiodName.length() == 2) {
				periodString = "0"+bcmperiodName.substring(0,bcmperiodName.length()-1);
			} else {
				periodString = bcmperiodName.substring(0,bcmperiodName.length()-1);
			}
			rptPeriod = bcmfyName.substring(0,bcmfyName.length()-1) + "-" + periodString;
		}
		return rptPeriod;
	}

	/**
	 *获取本期借方和贷方的合计
	 * @param debitBigDecimal
	 * @param creditBigDecimal
	 * @param debitnum
	 * @param creditnum
	 * @param entrys
	 * @param tradetypeSet
	 * @return Map<String,String>
	 */
	private static Map<String,String> getDecimalValue(BigDecimal debitBigDecimal, BigDecimal creditBigDecimal,int debitnum,int creditnum,List<DynamicObject> entrys,Set<String> tradetypeSet){
		// Makes a single pass over the entries. Code 0 counts as a debit line and any other code,
		// null included, as a credit line. debitamount and creditamount are summed separately,
		// with missing amounts treated as zero. Example: a code 0 entry with debit 100 and a code
		// 1 entry with credit 40 give totals 100 and 40 and one line of each kind. entrys must be
		// non-null.
		Map<String,String> returnMap = new HashMap<>(4);
		for (DynamicObject dynamicObject : entrys) {
			tradetypeSet.add(dynamicObject.getString("tradetype"));
			if ("0".equals(dynamicObject.getString("tradetype"))) {
				debitnum ++ ;
			} else {
				creditnum ++ ;
			}
			debitBigDecimal = debitBigDecimal.add(dynamicObject.getBigDecimal("debitamount")==null?BigDecimal.ZERO:dynamicObject.getBigDecimal("debitamount"));
			creditBigDecimal = creditBigDecimal.add(dynamicObject.getBigDecimal("creditamount")==null?BigDecimal.ZERO:dynamicObject.getBigDecimal("creditamount"));
		}
		// Totals are returned through BigDecimal.toString, which keeps the entries' scale, so zero
		// plus 100.00 gives 100.00.
		returnMap.put("debitamount",debitBigDecimal.toString());
		returnMap.put("creditamount",creditBigDecimal.toString());
		returnMap.put("debitnum",String.valueOf(debitnum));
		returnMap.put("creditnum",String.valueOf(creditnum));
		return returnMap;
	}
}
