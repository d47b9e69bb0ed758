/*
 * Builds new, unsaved archive-record DynamicObjects from entity metadata and fills their fields,
 * leaving persistence to the caller. Three methods build "aef_acelre" records: one from a Bill,
 * one for reports whose bill number is the bill type's description, and one for general-ledger
 * reports whose bill number is an account number. The fourth builds an "aef_acelre_tax" record
 * from an ArchiveLogInfo. Each sets billstatus "C" and writes a single user id into the filing,
 * creator, auditor and modifier fields and a single date into the execution, create and modify
 * times. getArhieveRecordRptDynamicObject never sets status; the other three set status "2" only
 * when the needwritebackstatus parameter is true.
 */
package kd.fi.aef.logic.common;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.logic.model.Bill;

/**
 * 功能描述 工具类
 **/
public class ArchiveRecordUtils {


    /**
     * With a null bill, billno, billid, org, filingperiod and booktype are not set and keep the
     * entity's defaults; batchcode and the remaining fields are still written.
     */
    public static DynamicObject getArhieveRecordDynamicObject(String billType, String application, Long schemeId, Bill bill, Long userId, Date date, String uploadway, String optype ,String reason,Date billbizdate,String uniquekey,String batchCode){
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype",billType);
        temp.set("application",application);
        temp.set("wayid",schemeId);
        if(null != bill) {
            temp.set("billno", bill.getBillNo());
            temp.set("billid", bill.getBillId());
            temp.set("org",bill.getOrgId());
            // The filing period is recorded only for bill types accepted by
            // JudgeBillType.isFinaceBill or for the two cash types named here.
            if(JudgeBillType.isFinaceBill(billType)||"cas_bankstatement".equals(billType)||"cas_balanceadjust".equals(billType)){
                temp.set("filingperiod",bill.getPeriodId());
                // Book type is set only for "gl_voucher", and only when the outer check accepted
                // it; neither cash type can reach this branch.
                if("gl_voucher".equals(billType)){
                    temp.set("booktype",bill.getBookTypeId());
                }
            }
        }
        temp.set("batchcode",batchCode);
        temp.set("uploadway",uploadway);
        temp.set("type",optype);
        temp.set("reason",reason);
        temp.set("billbizdate",billbizdate);
        temp.set("uniquekey",uniquekey);
        // The parameter is read with false as its default, so status is left unset unless
        // needwritebackstatus is explicitly true.
        if(SysParamConfig.getBoolean("needwritebackstatus", false)){
            temp.set("status", "2");
        }
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }

    /**
     * schemeId arrives as a string and is parsed with Long.valueOf, so null or non-numeric text
     * throws NumberFormatException before any further field is set. org and filingperiod come from
     * the map keys "org" and "endperiod", and a missing key stores null. This variant sets neither
     * batchcode nor status.
     */
    public static DynamicObject getArhieveRecordRptDynamicObject(String billType, String appId, String schemeId, Map<String, Object> map, Date date, String uploadway , Long billId,Long userId,String optype,String reason,Date billbizdate,String uniquekey){
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype",billType);
        temp.set("application",appId);
        temp.set("wayid",Long.valueOf(schemeId));
        temp.set("org",map.get("org"));
        temp.set("filingperiod",map.get("endperiod"));
        // Report records have no bill number of their own, so the bill type's description is
        // stored in billno.
        temp.set("billno", BillType.getBillTypeDesc(billType));
        temp.set("billid", billId);
        temp.set("uploadway",uploadway);
        temp.set("type",optype);
        temp.set("reason",reason);
        temp.set("billbizdate",billbizdate);
        temp.set("uniquekey",uniquekey);
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }

    /**
     * Same as the report variant except that billno holds the account number, and batchcode,
     * booktype and the conditional status are also set; schemeId is parsed the same way and fails
     * the same way.
     */
    public static DynamicObject getGlRptDynamicObject(String billType, String accountNumber, String appId, String schemeId, Map<String, Object> map, Date date, String uploadway , Long billId,Long userId,String optype,String reason,Date billbizdate,String uniquekey,String batchcode,Long booktypeId){
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype",billType);
        temp.set("application",appId);
        temp.set("wayid",Long.valueOf(schemeId));
        temp.set("org",map.get("org"));
        temp.set("filingperiod",map.get("endperiod"));
        temp.set("billno", accountNumber);
        temp.set("billid", billId);
        temp.set("uploadway",uploadway);
        temp.set("type",optype);
        temp.set("reason",reason);
        temp.set("billbizdate",billbizdate);
        temp.set("uniquekey",uniquekey);
        temp.set("batchcode",batchcode);
        temp.set("booktype",booktypeId);
        if(SysParamConfig.getBoolean("needwritebackstatus", false)){
            temp.set("status", "2");
        }
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }

    /**
     * 封装进项税凭证，销项税凭证业务单据信息对象
     */
    public static DynamicObject getArhieveDynamicObject(ArchiveLogInfo archiveLogInfo){
        // Uses the separate tax record entity, which adds group, otherdata_tag, taxarchivedata,
        // skssqq and skssqz to the common fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre_tax");
        DynamicObject temp = (DynamicObject)type.createInstance();
        temp.set("billtype",archiveLogInfo.getBilltype());
        temp.set("application",archiveLogInfo.getApplication());
        temp.set("wayid",archiveLogInfo.getSchemeId());
        temp.set("billno",archiveLogInfo.getBillno());
        temp.set("billid",archiveLogInfo.getBillid());
        temp.set("org",archiveLogInfo.getOrgId());
        temp.set("batchcode",archiveLogInfo.getBatchCode());
        temp.set("uploadway",archiveLogInfo.getUploadway());
        temp.set("type",archiveLogInfo.getType());
        temp.set("reason",archiveLogInfo.getReason());
        temp.set("billbizdate",archiveLogInfo.getBillbizdate());
        temp.set("group",archiveLogInfo.getGroupId());
        temp.set("otherdata_tag",archiveLogInfo.getOtherdata());
        temp.set("filingperiod", archiveLogInfo.getPeriod());
        temp.set("taxarchivedata", archiveLogInfo.getTaxarchivedata());
        temp.set("group", archiveLogInfo.getGroupId());
        temp.set("skssqq", archiveLogInfo.getSkssqq());
        temp.set("skssqz", archiveLogInfo.getSkssqz());
        if (SysParamConfig.getBoolean("needwritebackstatus", false)) {
            temp.set("status", "2");
        }
        temp.set("billstatus", "C");
        // User id and date both come from archiveLogInfo, so a null there leaves the four user
        // fields and three time fields null.
        temp.set("filingid", archiveLogInfo.getUserId());
        temp.set("creator", archiveLogInfo.getUserId());
        temp.set("auditor", archiveLogInfo.getUserId());
        temp.set("modifier", archiveLogInfo.getUserId());
        temp.set("fexetime", archiveLogInfo.getDate());
        temp.set("createtime", archiveLogInfo.getDate());
        temp.set("modifytime", archiveLogInfo.getDate());
        return temp;
    }
}
