/*
 * Abstract base that turns the ids in an ArchiveContext into Bill models ready for archiving. Each
 * getter queries the context's bill type by id through QueryServiceHelper, copies the id, number,
 * org and period columns onto a Bill, and fills a field-to-value map for the XML. That map comes
 * either from the per-bill-type XML field configuration or from a built-in default set. Before
 * querying, supplementFields appends the org columns, plus the book type and period number for
 * gl_voucher. Attachment, image and print lookups delegate to LogicUtils and FileUtils, and
 * several hook methods have empty bodies here.
 */
package kd.fi.aef.logic.datainput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.FieldMappingUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.model.AccountObj;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;

/**
 * @Description: 数据提供者
 */
public abstract class DataProvider {

    /**
     * Shared by all three bill getters to log one count line per batch through LogUtil.printLog.
     */
    private static final Log logger = LogFactory.getLog(DataProvider.class);
    // 默认查询字段列表

    private static final String SELECT_FIELDS = "id,billno,period.id period,period.name periodname,"
            + "period.number periodnumber,org.id org,org.name orgname,org.number orgnumber,"
            + "assetbook.depreuse.name depreusename,assetbook.depreuse.number depreusenumber, realcard.number assetcode, "
            + "realcard.assetname assetname, realcard.assetcat.name assettype, realcard.headusedept.name usedept, "
            + "realcard.usedate usestarttime, depremethod.name depreciation, originalval originalvalue, basecurrency.number currency";

    /**
     * 获取附件ID,时间,文件名称
     * @param ids 影像ID
     * @param attachtabJson 附件JSON
     * @return Map<影像ID, 附件列表>
     */
    public Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids, String attachtabJson) {
        // Pure delegation to LogicUtils with the same three arguments; nothing is filtered or
        // cached here.
        return LogicUtils.getIdAndAttacheFiles(billType, ids, attachtabJson);
    }

    /**
     * 获取固定资产卡片的单据数据
     * @return 单据列表
     */
    public List<Bill> getFacardBillData(ArchiveContext context) {
        // Created before the query, so a null DataSet or one with no rows yields an empty list,
        // not null. Every row read below uses an alias from SELECT_FIELDS (org, orgnumber,
        // depreusenumber, assetcode and so on), so renaming an alias there breaks the matching
        // getter here.
        List<Bill> resultList = new ArrayList<>();
        // 执行财务业务单据查询
        QFilter idFilter = new QFilter("id", "in", context.getIds());
        // 关键信息查询sql
        try (DataSet set = QueryServiceHelper.queryDataSet("DataProvider.excute", context.getBillType(), SELECT_FIELDS,
                new QFilter[] {idFilter}, null)) {

            // The count logged is the number of requested ids, not the number of rows the query
            // returns.
            LogUtil.printLog(logger,
                    ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0", "fi-aef-common", new Object[0]),
                    context.getBillType(), context.getIds().size(), Thread.currentThread().getName());
            // 业务数据组装成Bill模型
            if (set != null) {
                while (set.hasNext()) {
                    Row row = set.next();
                    // 生成单据模型
                    Bill bill = new Bill();
                    bill.setBillId(row.getLong("id"));
                    bill.setBillNo(row.getString("billno"));
                    bill.setOrgId(row.getLong("org"));
                    bill.setBookNumber(row.getString("orgnumber"));
                    bill.setBookName(row.getString("orgname"));

                    // 判断是否拆分账簿
                    if (context.isSplitBook() && context.isAws()) {
                        // Only when both the split-book and aws flags are set, the book number and
                        // name become the org value followed by the depreciation-use value. For
                        // example, org number "01" and depreuse number "A" give book number "01A".
                        // Otherwise the plain org values set just above remain.
                        bill.setBookNumber(row.getString("orgnumber") + row.getString("depreusenumber"));
                        bill.setBookName(row.getString("orgname") + row.getString("depreusename"));
                    }
                    // 档案机构固定资产区别出来
                    bill.setInstitutionIssuesNo("fa_" + row.getString("depreusenumber"));
                    // The "fa_" prefix on the institution number keeps fixed-asset entries apart
                    // from vouchers, which getVoucherData prefixes with "gl_".
                    bill.setInstitutionIssuesName(row.getString("depreusename"));
                    // 组织
                    bill.setOrgNo(row.getString("orgnumber"));
                    bill.setOrgName(row.getString("orgname"));
                    // 期间
                    bill.setPeriodId(row.getLong("period"));
                    // The period number is stored raw here, whereas getBillData and getVoucherData
                    // pass it through CreateXmlUtil first.
                    bill.setPeriodNumber(row.getString("periodnumber"));
                    // 准备xml数据
                    Map<String, Object> field2ValueMap = new HashMap<String, Object>();
                    // 固定资产编码
                    field2ValueMap.put("assetcode",
                            row.getString("assetcode") == null ? "" : row.getString("assetcode"));
                    // 固定资产名称
                    field2ValueMap.put("assetname",
                            row.getString("assetname") == null ? "" : row.getString("assetname"));
                    // 固定资产类别
                    field2ValueMap.put("assettype",
                            row.getString("assettype") == null ? "" : row.getString("assettype"));
                    // 使用部门
                    field2ValueMap.put("usedept",
                            row.getString("usedept") == null ? "" : row.getString("usedept"));
                    // 开始使用日期
                    field2ValueMap.put("usestarttime",
                            row.getDate("usestarttime") == null ? "" : DateUtil.getTimeStr(row.getDate("usestarttime")));
                    // 折旧方法
                    field2ValueMap.put("depreciation",
                            row.getString("depreciation") == null ? "" : row.getString("depreciation"));
                    // 原币金额
                    field2ValueMap.put("originalvalue", row.getString("originalvalue") == null ? "" : row.getString("originalvalue"));
                    // 币别
                    field2ValueMap.put("currency", row.getString("currency") == null ? "" : row.getString("currency"));
                    // Every value in this map is a non-null string. Null columns become "", and
                    // the use-start date is formatted by DateUtil.getTimeStr.
                    bill.setField2ValueMap(field2ValueMap);

                    resultList.add(bill);
                }
            }
            // Returning inside the try-with-resources closes the DataSet after the list is built;
            // the Bills hold copied values, not row references.
            return resultList;
        }
    }

    /**
     * 获取当前单据待归档数据，默认方式从单据表查询获取
     * 
     * @return 单据列表
     */
    public List<Bill> getBillData(ArchiveContext context) {

        // The select list built from this date field must supply the xinghanperiod,
        // xinghanperiodid and xinghanperiodnumber aliases, plus org, orgnumber and orgname,
        // because the row reads below use those exact names.
        String dateField = context.getDateField();
        // 执行业务查询
        QFilter idFilter = new QFilter("id", "in", context.getIds());
        // 关键信息查询sql
        String billType = context.getBillType();
        String selectFields = ArchiveUtil.getSelectFields(billType, dateField);
        // 补充xml所需要的字段
        selectFields = supplementFields(selectFields, billType);
        try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", context.getBillType(), selectFields,
                new QFilter[] {idFilter}, null)) {
            LogUtil.printLog(logger,
                    ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0", "fi-aef-common", new Object[0]),
                    context.getBillType(), context.getIds().size(), Thread.currentThread().getName());

            // 业务数据组装成Bill模型
            List<Bill> resultList = new ArrayList<Bill>();
            // The id and bill-number column names are resolved per bill type through ArchiveUtil
            // rather than hard-coded like the org aliases.
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));

            // 取得字段映射表中单据的期间字段
            String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billType);

            // 获取自定义配置的xml字段
            DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds(billType);

            // A null DataSet returns the empty list.
            if (set != null) {
                while (set.hasNext()) {
                    Row row = set.next();
                    // 生成单据模型
                    Bill bill = new Bill();
                    bill.setBillId(row.getLong(idField));
                    bill.setBillNo(row.getString(billNoField));
                    bill.setOrgId(row.getLong("org"));

                    // For finance bills the period id first comes from the "period" column. It is
                    // overwritten below whenever the field mapping defines a period field for this
                    // bill type.
                    if (JudgeBillType.isFinaceBill(context.getBillType())) {
                        bill.setPeriodId(row.getLong("period"));
                    }

                    bill.setOrgNo(row.getString("orgnumber"));
                    bill.setOrgName(row.getString("orgname"));
                    // This date backs the default "period" entry when no period number was set.
                    bill.setDate(row.getDate("xinghanperiod"));
                    if (StringUtils.isNotEmpty(periodFiledByBill)) {
                        // 期间
                        bill.setPeriodId(row.getLong("xinghanperiodid"));
                        String periodNumber;
                        // The aws flag chooses between the plain and the adjustment-period
                        // formatting of the period number. getVoucherData makes the same choice
                        // for a configured period field.
                        if (context.isAws()) {
                            periodNumber = CreateXmlUtil.dealPeriodNumber(row.getString("xinghanperiodnumber"));
                        } else {
                            periodNumber =
                                    CreateXmlUtil.dealAdjustmentPeriodNumber(row.getString("xinghanperiodnumber"));
                        }
                        bill.setPeriodNumber(periodNumber);
                    }

                    // 准备xml数据
                    Map<String, Object> field2ValueMap = new HashMap<String, Object>(filedDynObjColl.size());

                    // 无自定义时使用默认填充模式
                    if (filedDynObjColl.size() == 0) {
                        // Default mode with no configured XML fields: the map gets billcode, the
                        // org number and name, and period, plus bank keys for two bill types.
                        field2ValueMap.put("billcode", bill.getBillNo());
                        field2ValueMap.put("voucherorgnumber", bill.getOrgNo());
                        field2ValueMap.put("voucherorgname", bill.getOrgName());

                        // 调整单跟银行对账单业务日期做特殊处理
                        if ("cas_balanceadjust".equals(billType)) {
                            // cas_balanceadjust also adds openingBank, bankAccount and a formatted
                            // biz_date. cas_bankstatement below adds only biz_date.
                            field2ValueMap.put("openingBank", row.getString("openingBank"));
                            field2ValueMap.put("bankAccount", row.getString("bankAccount"));
                            Date date = row.getDate("biz_date");
                            field2ValueMap.put("biz_date", DateUtil.getTimeStr(date));
                        } else if ("cas_bankstatement".equals(billType)) {
                            // 银行对账单，业务日期
                            Date date = row.getDate("biz_date");
                            field2ValueMap.put("biz_date", DateUtil.getTimeStr(date));
                        }
                        // Falls back to DateUtil.getShortStr of the bill date when no period
                        // number was set, for example when the field mapping has no period field
                        // for this bill type.
                        field2ValueMap.put("period",
                                StringUtils.isNotEmpty(bill.getPeriodNumber()) ? bill.getPeriodNumber() : DateUtil.getShortStr(bill.getDate()));
                    } else {

                        // Configured mode: each configuration row supplies an XML key and a value
                        // read through ArchiveUtil.getFieldValue. A repeated key keeps the last
                        // value put.
                        for (DynamicObject fieldDynObj : filedDynObjColl) {
                            // 获取xmlfiled字段名称
                            String xmlFiled = fieldDynObj.getString("xmlfiled");
                            String fieldValue = ArchiveUtil.getFieldValue(row, fieldDynObj);
                            // The "period" key takes the bill's processed period number instead of
                            // the raw configured value.
                            if ("period".equals(xmlFiled)) {
                                // 存放bill的 period
                                field2ValueMap.put(xmlFiled, bill.getPeriodNumber());
                            } else {
                                field2ValueMap.put(xmlFiled, fieldValue);
                            }
                        }
                    }
                    bill.setField2ValueMap(field2ValueMap);
                    resultList.add(bill);
                }
            }
            // The DataSet is closed on return, as in getFacardBillData.
            return resultList;
        }
    }

    /**
     * 获取影像字段为文件的id
     * 
     * @return id
     */
    public Set<?> getFilingIds(String billType, Set<?> ids) {
        // Delegates unchanged to LogicUtils.getFilingIds.
        return LogicUtils.getFilingIds(billType, ids);
    }

    /**
     * 获取影像编号和图片的对应关系
     * 
     * @return 影像配置
     */
    public Map<String, Object> getImageNumberMap(String billType, Set<Object> ids) {
        // Two steps: LogicUtils first builds a nested map per image number, then getImgConfig
        // turns it into the returned configuration map.
        Map<String, Map<Object, List<String>>> imageNumberMap = LogicUtils.getImageNumberMap(billType, ids);
        return LogicUtils.getImgConfig(imageNumberMap);
    }

    /**
     * 获取打印byte
     * pageId：打印单据的页面
     * formId：单据标识
     * templateId：打印模板ID
     * 
     * @return 打印内容
     */
    public byte[] getPrintByte(String pageId, String formId, String templateId, List<Object> pkIds, String printType,
        int type) {
        // Delegates unchanged to FileUtils.getPrintByte.
        return FileUtils.getPrintByte(pageId, formId, templateId, pkIds, printType, type);
    }

    /**
     * Takes the same arguments as getPrintByte but returns a URL string from FileUtils instead of
     * the printed bytes.
     */
    public String getPrintUrl(String pageId, String formId, String templateId, List<Object> pkIds,
        String printType, int type) {
        return FileUtils.getPrintUrl(pageId, formId, templateId, pkIds, printType, type);
    }

    /**
     * Queries only getNeedArchiveIds(), not getIds() as the other bill getters do. The log line at
     * the end still reports getIds().size(), so the two counts can differ.
     */
    public List<Bill> getVoucherData(ArchiveContext context) {

        QFilter needArchiveVoucherFilter = new QFilter("id", "in", context.getNeedArchiveIds());
        String billType = context.getBillType();

        // 根据单据ID获取到凭证行记录
        String selectFields = ArchiveUtil.getSelectFields(billType, null);
        // For gl_voucher this appends the org, booktypenumber, booktypename and periodnumber
        // aliases when they are missing, which the row reads below depend on.
        selectFields = supplementFields(selectFields, billType);
        try (DataSet voucherSet = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", context.getBillType(),
                selectFields, new QFilter[] {needArchiveVoucherFilter}, null)) {

            // 凭证数据组装成转换模型
            List<Bill> resultList = new ArrayList<Bill>(context.getNeedArchiveIds().size());
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
            // The description and period field names are always resolved against gl_voucher,
            // whatever the context's bill type. They are then compared with each configured
            // xmlfiled key.
            String descField = ArchiveUtil.getFieldName("gl_voucher", "vdescription");
            String periodField = ArchiveUtil.getFieldName("gl_voucher", "period");
            // 拼xml需要的字段
            DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds(billType);

            while (voucherSet.hasNext()) {
                Row row = voucherSet.next();
                // 生成凭证模型
                Bill voucher = new Bill();
                voucher.setBillId(row.getLong(idField));
                voucher.setBillNo(row.getString(billNoField));
                voucher.setOrgName(row.getString("orgname"));
                // 组织编码
                voucher.setOrgNo(row.getString("orgnumber"));
                // 账簿类型id,名称，编码
                voucher.setBookTypeId(row.getLong("booktypeid"));
                voucher.setBookNumber(row.getString("booktypenumber"));
                voucher.setBookName(row.getString("booktypename"));

                // The institution number gets a "gl_" prefix plus the book type number, mirroring
                // the "fa_" prefix used for fixed-asset cards.
                voucher.setInstitutionIssuesNo("gl_" + row.getString("booktypenumber"));
                voucher.setInstitutionIssuesName(row.getString("booktypename"));
                // The Bill keeps the raw period number; only the XML map receives the formatted
                // version.
                voucher.setPeriodNumber(row.getString("periodnumber"));

                voucher.setOrgId(row.getLong("org"));
                voucher.setPeriodId(row.getLong("periodid"));

                // 准备xml数据
                Map<String, Object> field2ValueMap = new HashMap<String, Object>(filedDynObjColl.size());

                // xml节点自定义配置
                if (filedDynObjColl.size() > 0) {
                    // 循环 凭证xml配置
                    for (DynamicObject fieldDynObj : filedDynObjColl) {
                        // 获取xmlfiled字段名称
                        String xmlFiled = fieldDynObj.getString("xmlfiled");
                        String fieldValue = ArchiveUtil.getFieldValue(row, fieldDynObj);
                        // A configured key equal to the id field gets the id prefixed with
                        // "gl_voucher"; for example, id 123 becomes "gl_voucher123".
                        if (xmlFiled.equals(idField)) {
                            field2ValueMap.put(idField, "gl_voucher" + row.getLong(idField));
                        } else if (xmlFiled.equals(periodField)) {
                            String periodNumber;
                            if (context.isAws()) {
                                // Reads the same value as fieldValue again, then formats it
                                // according to the aws flag.
                                periodNumber = CreateXmlUtil.dealPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            } else {
                                periodNumber = CreateXmlUtil
                                        .dealAdjustmentPeriodNumber(ArchiveUtil.getFieldValue(row, fieldDynObj));
                            }
                            field2ValueMap.put(periodField, periodNumber);
                        } else if (xmlFiled.equals(descField)) {
                            // A configured description field goes both into the map and onto the
                            // voucher's desc.
                            field2ValueMap.put(xmlFiled, fieldValue);
                            voucher.setDesc(fieldValue);
                        } else {
                            field2ValueMap.put(xmlFiled, fieldValue);
                        }
                    }
                } else {
                    // 无自定义配置时使用默认填充模式
                    voucher.setDesc(row.getString(descField));
                    // 凭证id
                    field2ValueMap.put("billid", "gl_voucher" + row.getLong(idField));
                    // 组织编码
                    field2ValueMap.put("voucherorgnumber", row.getString("orgnumber"));
                    // 组织名称
                    field2ValueMap.put("voucherorgname", row.getString("orgname"));
                    // 期间
                    field2ValueMap.put("period",
                            CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));
                    // 凭证号(单据编号)
                    field2ValueMap.put("vouchernum", row.getString("billno"));
                    // 附件张数
                    field2ValueMap.put("attachnum", row.getString("attachment"));
                    // 凭证类型
                    field2ValueMap.put("vouchertype", row.getString("vouchertypename"));
                    // 本位币编码
                    field2ValueMap.put("currency", row.getString("localcurnumber"));
                    // 本位币借方金额
                    field2ValueMap.put("totaldebitloc", row.getString("debitlocamount"));
                    // 本位币贷方金额
                    field2ValueMap.put("totalcreditloc", row.getString("creditlocamount"));
                    // 审核人姓名
                    field2ValueMap.put("auditing", row.getString("auditorname"));
                    // 制单人姓名
                    field2ValueMap.put("creater", row.getString("creatorname"));
                    // 记账日期
                    field2ValueMap.put("accountdate", row.getDate("accountdate") == null ? ""
                            : DateUtil.getTimeStr(row.getDate("accountdate")));
                    // 过账日期
                    field2ValueMap.put("posting_date", row.getDate("posting_date") == null ? ""
                            : DateUtil.getTimeStr(row.getDate("posting_date")));
                }
                // In default mode the period always goes through dealPeriodNumber regardless of
                // the aws flag. Null accounting and posting dates become "".
                voucher.setField2ValueMap(field2ValueMap);
                resultList.add(voucher);
            }
            // Logged after the loop, so it appears only once every row has been converted.
            LogUtil.printLog(logger,
                    ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "DataProvider_0", "fi-aef-common", new Object[0]),
                    context.getBillType(), context.getIds().size(), Thread.currentThread().getName());
            return resultList;
        }
    }

    /**
     * 补充xml需要的字段
     * @param selectFields
     * @return
     */
    private String supplementFields(String selectFields, String billType) {
        // gl_voucher uses fixed org, booktype and period paths. Other types resolve their org
        // field from configuration in the else branch.
        if ("gl_voucher".equals(billType)) {
            // The leading space makes the check match an alias such as "org.number orgnumber". A
            // bare field named orgnumber right after a comma does not match, so the alias would
            // still be appended.
            if (!selectFields.contains(" orgnumber")) {
                selectFields += ",org.number orgnumber";
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += ",org.name orgname";
            }

            if (!selectFields.contains(" booktypenumber")) {
                selectFields += ",booktype.number booktypenumber";
            }
            if (!selectFields.contains(" booktypename")) {
                selectFields += ",booktype.name booktypename";
            }
            if (!selectFields.contains(" periodnumber")) {
                selectFields += ",period.number periodnumber";
            }

        } else {
            // The archive org field configured for this bill type wins over the entity's main org.
            // For example, a configured "xorg" yields ",xorg.number orgnumber".
            Map<String, String> billType2ArchiveOrgCfgFieldMap =
                    BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
            MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
            String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? type.getMainOrg()
                    : billType2ArchiveOrgCfgFieldMap.get(billType);
            if (!selectFields.contains(" orgnumber")) {
                selectFields += "," + mainOrg + ".number orgnumber";
            }
            if (!selectFields.contains(" orgname")) {
                selectFields += "," + mainOrg + ".name orgname";
            }
        }
        // Returns the input unchanged when all needed aliases are already present.
        return selectFields;
    }

    /**
     * Empty here, like archiveXbrl and archiveReceipt below; calling it on this class does
     * nothing.
     */
    public void archiveReferenceBills(ArchiveContext context) {

    }

    /**
     * XBRL 
     * */
    public void archiveXbrl(ArchiveContext context) {

    }

    public void archiveReceipt(ArchiveContext context) {

    }

    /**
     * 供外部传入一些必要参数
     * @param context 归档上下文
     * @param contextData 上下文参数
     * @param archiveVoucherLogicUnit 凭证处理业务层，（供外部调用使用）
     * @param documentServerHandler 影像接口定义
     */
    public void initProvider(ArchiveContext context, ContextData contextData, ArchiveVoucherLogicUnit archiveVoucherLogicUnit, IDocumentServerHandler documentServerHandler) {
        
    }
    
    /**
    * 供外部使用，批处理结束后的处理
    * @param context 归档上下文
    * @param contextData 上下文参数
    */
   public void endProvider(ArchiveContext context, ContextData contextData) {
       
   }
    
    /** 获取所有要归档的账号信息 */
    List<AccountObj> getAllAccounts(ArchiveContext context) {

        return null;
    }
}
