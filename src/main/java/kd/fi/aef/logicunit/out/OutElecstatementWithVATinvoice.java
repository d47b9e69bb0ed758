/*
 * Generates XBRL archive files for electronic bank statement bills. execute loads the requested
 * bills by id and fetches their receipt JSON through ElecreceiptUtils, using the aef_billconfig
 * entries not marked as invoices. For each JSON it writes a "bkrs" XBRL file under the latest XBRL
 * directory and zips that folder. Only bills that produced JSON are recorded as needing archiving,
 * and only once every bill has been processed without error.
 */
package kd.fi.aef.logicunit.out;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 电子对账单数据源的逻辑单元
 * 根据设置的单据类型和单据id查询到电子对账单
 * 查询对账单的回单json信息
 * 生成xbrl文件并打包
 */
public class OutElecstatementWithVATinvoice extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(OutElecstatementWithVATinvoice.class);
	/**
	 * billType must resolve to a BillEntityType, since the metadata is cast directly and its main
	 * org and display name are used below.
	 */
	@Override
	protected void execute() {
		/*
		 获取当前执行上下文对象中的数据（归档数据源数据对象和归档单据id集合）
		 */
		BillEntityType bet = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
		String billName = bet.getDisplayName().toString();
		String dateField = context.getDateField();
		QFilter idFilter = new QFilter("id", "in", ids);
		String mainOrg = bet.getMainOrg();
		String billNo = QueryFinanceBillHelper.getBillNo(this.billType);
		// The main org and date field come from metadata, so the select list adapts to each bill
		// type; a main org of org yields org.id org, org.number orgnumber, org.name orgname.
		String selectFileds = "id,"+ dateField +" datefield," +mainOrg+ ".id org," +mainOrg+
				".number orgnumber," +mainOrg+ ".name orgname,"+ billNo +",period, currency.number currency, accountbankname accountname, accountbank.number accountno";
		try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", this.billType, selectFileds, new QFilter[]{idFilter},null)) {
			LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档银行对账单xbrl的单据有:{},线程 {}",
							"OutElecstatementWithVATinvoice_1", "fi-aef-common"),
					Integer.valueOf(ids.size()), Thread.currentThread().getName());
			//提前获取非发票配置的单据
			Map<String, DynamicObject> receiptPlgins = getTypeWithReceipt();
			Map<Long, List<JSONObject>> jsonMap = ElecreceiptUtils.findReceiptJson(billType, ids,receiptPlgins,pageId);
			Set<Long> needArchiveIds = new HashSet<>(16);
			while (set.hasNext()) {
				Row row = set.next();
				Long billId = row.getLong("id");
				List<JSONObject> jsons = new ArrayList<>(16);
				if (jsonMap != null && jsonMap.size() >0){
					jsons = jsonMap.get(billId);
				}
				// A bill missing from jsonMap gets null here, and a null or empty jsonMap leaves
				// the empty list, so such bills are skipped and never added to needArchiveIds.
				if (jsons != null && jsons.size() > 0) {
					try {
						for (JSONObject json : jsons) {
							needArchiveIds.add(billId);
							//获取最新归档的xbrl目录
							String lastDir = FileUtils.getLastXbrlDir();
							byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(),"bkrs");
							// The path segment from createXBRLPath is built the same way for the
							// write and the zip below, so the zipped folder is the one just
							// written.
							FileUtils.writeToFile(xbrlData,FileUtils.getXbrlWriteDir(lastDir + File.separator + ContextUtil.createXBRLPath("bkrs",json))+ File.separator + ContextUtil.createXBRLFilename("bkrs",json));
							//打包文件到前置doc
							FileUtils.zipSpecFile(lastDir + File.separator + ContextUtil.createXBRLPath("bkrs",json));
						}
					}catch (Exception e){
						// Any failure on any JSON aborts the whole run, and setNeedArchiveIds is
						// then never reached.
						throw new KDBizException(String.format(
								ResManager.loadKDString("%1$s获取电子对账单文件失败{%2$s}","ArchiveElecstatementWithVATinvoice_0","fi-aef-common"),
								billName,ExceptionUtils.getExceptionStackTraceMessage(e)));
					}
				}
			}
			//将需要归档的单据id集合放入归档上下文中
			context.setNeedArchiveIds(needArchiveIds);
		}
	}

	/**
	 * Maps bill type to its aef_billconfig row for rows whose isinvoice is not "1"; when two rows
	 * share a billtype, the later one in query order wins.
	 */
	private Map<String,DynamicObject> getTypeWithReceipt(){
		//单据类型--服务标识
		Map<String,DynamicObject> returnMap = new HashMap<>(16);
		QFilter notInvoiceFilter = new QFilter("isinvoice", "!=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig","billtype,servicename,appid",new QFilter[]{notInvoiceFilter});
		for (DynamicObject dynamicObject : dyns) {
			returnMap.put(dynamicObject.getString("billtype"),dynamicObject);
		}
		return returnMap;
	}

}
