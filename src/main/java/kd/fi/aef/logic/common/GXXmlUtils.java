/*
 * Builds XML for an external archive service: a batch document of vouchers returned as bytes, plus
 * two request messages, one asking the service to parse an uploaded Info.xml and one asking it to
 * reverse an archive. createBatchVoucherXml walks the voucher DataSet row by row and adds one
 * voucher element per row. It fills that element from maps keyed by the row's vouchertoken id:
 * linked bills, entry lines, XBRL files and the attachment descriptor. The private helpers build
 * those sub-lists, and tobytes serializes the finished document. All three builders read the
 * archive key from the gxerparchivekey system parameter and fall back to a fixed default string
 * when it is unset.
 */
package kd.fi.aef.logic.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.JDomB9Utils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.MD5;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.FileUploadItem;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class GXXmlUtils {
    private static final Log logger = LogFactory.getLog(GXXmlUtils.class);
    /**
     * 凭证集合的xml
     *
     * @param xmlSet     库里查出的所有凭证各个字段
     * @param billFileMap 各个单据对应的附件原始文件 fileName MD5值 fileKey FileType fileSize
     * @return Xml文本内容
     */
    public static byte[] createBatchVoucherXml(DataSet xmlSet, Map<Object,FileDesc> billFileMap, Map<String, Object> otherData,Map<Long,List<Map<String,String>>> voucherentry) {
        // 根节点
        Document document = DocumentHelper.createDocument();
        // The root holds header first and data second; summary is appended to header only after
        // the loop, so it becomes the last child of header.
        Element docinfo = document.addElement("docinfo");
        //头部文件
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        // billType and xmlDesc are cast to String, so any other value type in otherData fails the
        // cast.
        JDomB9Utils.addChildAndName(header, "doctype", (String) otherData.get("billType"));
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        // Only the current year and month, in the pattern used by getTimeStr.
        JDomB9Utils.addChildAndName(header, "time", getTimeStr());
        JDomB9Utils.addChildAndName(header, "desc", (String)otherData.get("xmlDesc"));
        //data文件
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data");

        //对比集合
        Map<Long, Map<String, Set<Long>>> linkUpBills = (Map<Long, Map<String, Set<Long>>>) otherData.get("linkUpBills");
        // Both maps are dereferenced inside the loop, so otherData must carry linkUpBills and
        // xbrlDescMap whenever xmlSet has rows; refBillTypes may be absent.
        Map<Long,List<FileDesc>> xbrlDescMap = (Map<Long,List<FileDesc>>) otherData.get("xbrlDescMap");
        //明细信息
        int i = 0;
        // The row's vouchertoken id is the single key used to look up linkUpBills, voucherentry,
        // xbrlDescMap and billFileMap for that voucher.
        for (Row row : xmlSet) {
            // i is the 1-based position of the row in the DataSet and is written as the voucher
            // id, so the third row gets id 3 whatever its token is.
            i++;
            Long id = row.getLong("vouchertoken");
            //源单的处理
            Map<String, Set<Long>> refBillMap = linkUpBills.get(id);
            Element data = JDomB9Utils.addChildAndName(datalist, "voucher");
            JDomB9Utils.addChildAndName(data, "id", i+"");
            // 单据id
            JDomB9Utils.addChildAndName(data, "billid", "gl_voucher"+id.toString());
            //分支机构代码
            JDomB9Utils.addChildAndName(data, "branchcode", row.getString("branchcode"));
            JDomB9Utils.addChildAndName(data, "voucherbr", row.getString("voucherbr"));
            // 凭证日期期间
            JDomB9Utils.addChildAndName(data, "voucherper", dealPeriodNumber(row.getString("periodnumber")));
            // 凭证日期-年
            JDomB9Utils.addChildAndName(data, "voucherdate", DateUtil.getTimeStr(row.getDate("accountdate")).substring(0, 4));
            // 凭证日期
            JDomB9Utils.addChildAndName(data, "accountdate", DateUtil.getTimeStr(row.getDate("accountdate")));
            // 凭证号
            JDomB9Utils.addChildAndName(data, "vouchernum", row.getString("vouchernum"));
            // 凭证类型
            JDomB9Utils.addChildAndName(data, "vouchertype", row.getString("vouchertype"));
            // 凭证总金额
            JDomB9Utils.addChildAndName(data, "totalamount", row.getBigDecimal("debitlocamount").toString());
            // 币种
            JDomB9Utils.addChildAndName(data, "currency", row.getString("currency"));
            // 凭证唯一标识
            JDomB9Utils.addChildAndName(data, "vouchertoken", row.getString("vouchertoken"));
            // 交易流水 没有则用凭证id
            String barcode = id.toString();
            // The barcode defaults to the token id and is replaced by the description only when
            // the description is non-empty and either sourcetype is "8" or sourcesys is "ai"; a
            // row with sourcetype "8" and an empty description keeps the id.
            if (StringUtils.isNotEmpty(row.getString("description")) && ("8".equals(row.getString("sourcetype")) || "ai".equals(row.getString("sourcesys")))) {
                barcode = row.getString("description");
            }
            JDomB9Utils.addChildAndName(data, "barcode", barcode);
            // 审核
            JDomB9Utils.addChildAndName(data, "approval", row.getString("approval") == null ? "null" : row.getString("approval"));
            //复核
            JDomB9Utils.addChildAndName(data, "review");
            // 记帐日期
            JDomB9Utils.addChildAndName(data, "posting", row.getDate("posting") == null ? "" : DateUtil.getTimeStr(row.getDate("posting")));
            //出纳
            JDomB9Utils.addChildAndName(data, "cashier");
            // 登账
            JDomB9Utils.addChildAndName(data, "touching", row.getString("touching"));
            //制单
            JDomB9Utils.addChildAndName(data, "preparer");
            // 凭证附件数
            JDomB9Utils.addChildAndName(data, "documentattachednum", row.getString("documentattachednum"));
            // 单据类型和单据id封装对象没有
            JDomB9Utils.addChildAndName(data, "billcodes");

            //摘要
            JDomB9Utils.addChildAndName(data,"voucherdesc",row.getString("voucherdesc"));

            //是否存在xbrl
            JDomB9Utils.addChildAndName(data,"isxbrl","1");

            //处理关联单据 relationjelines
            Element relationjelines = JDomB9Utils.addChildAndName(data, "relationjelines");
                // refBillMap is null for a voucher that has no entry in linkUpBills, and it is
                // passed on unchanged.
                addChildAndNameForRefbills(relationjelines, "relationjeline", refBillMap, (Set<String>)otherData.get("refBillTypes"));
            //分录信息
            Element voucherjelines = JDomB9Utils.addChildAndName(data,"voucherjelines");
            // A voucher missing from voucherentry gives null here, and addChildForEntry then
            // leaves voucherjelines empty.
            addChildForEntry(voucherjelines,"voucherjeline",voucherentry.get(id));
            //xbrl信息
            Element xbrlfilelist = JDomB9Utils.addChildAndName(data,"xbrlfilelist");
            // xbrlfilelist is written for every voucher but filled only when the map holds a
            // non-empty list for this id; isxbrl is "1" either way.
            if(xbrlDescMap.size()>0&&xbrlDescMap.get(id)!=null&&xbrlDescMap.get(id).size()>0){
                addChildAndNameForXbrls(xbrlfilelist, "xbrlfile", xbrlDescMap.get(id));
            }

            //处理附件信息
            Element filelist = JDomB9Utils.addChildAndName(data, "filelist" );
            // Each voucher gets exactly one file element.
            Element file = JDomB9Utils.addChildAndName(filelist, "file" );
            // billFileMap must hold an entry for every token id, looked up with the Long id as
            // key, because fileDesc and its filesize are dereferenced without a null check.
            FileDesc fileDesc = billFileMap.get(id);
            // name and srcname both take the descriptor's name.
            JDomB9Utils.addChildAndName(file, "name", fileDesc.getName()); // （附件名称）
            JDomB9Utils.addChildAndName(file, "srcname", fileDesc.getName()); // （附件名称）
            JDomB9Utils.addChildAndName(file, "md5", fileDesc.getMd5()); // （md5值）
            JDomB9Utils.addChildAndName(file, "ext", fileDesc.getExt()); // 扩展名
            JDomB9Utils.addChildAndName(file, "filesize", fileDesc.getFilesize().toString()); // 附件大小
            JDomB9Utils.addChildAndName(file, "isencryp", "0") ; // 不加密
            //splines-spline 流转记录
            Element splines = JDomB9Utils.addChildAndName(data,"splines");
            // A single flow record is written per voucher, stamped with the current request user's
            // id and name, with empty department fields.
            Element spline = JDomB9Utils.addChildAndName(splines,"spline");
            JDomB9Utils.addChildAndName(spline, "activityname", ResManager.loadKDString("归档","GXXmlUtils_0", "fi-aef-common"));
            JDomB9Utils.addChildAndName(spline, "content",ResManager.loadKDString("归档","GXXmlUtils_0", "fi-aef-common"));
            // new Date() is called per row, so createtime can differ between vouchers of one
            // batch.
            JDomB9Utils.addChildAndName(spline, "createtime", DateUtil.getDateString(new Date(),"yyyy-MM-dd HH:mm:ss"));
            JDomB9Utils.addChildAndName(spline, "useraccount", RequestContext.get().getUserId());
            JDomB9Utils.addChildAndName(spline, "username", RequestContext.get().getUserName());
            JDomB9Utils.addChildAndName(spline, "departcode");
            JDomB9Utils.addChildAndName(spline, "departname");
        }
        //summary为data节点加密钥的两次MD5
        String archivekey = SysParamConfig.get("gxerparchivekey")==null?"ARCHIVE_KEY":SysParamConfig.get("gxerparchivekey");
        // This must run after the loop because it hashes the finished data subtree: MD5 is applied
        // twice to the data XML text concatenated with the archive key. Any element added to data
        // after this point would no longer match the summary.
        JDomB9Utils.addChildAndName(header, "summary", MD5.digest(MD5.digest(datalist.asXML() +  archivekey)));
        return tobytes(document);
    }
    /**
     * 生成通知解析Info.xml的请求xml
     * @param fileUploadItem
     * @return
     */
    public static String getArchiveXmlString(FileUploadItem fileUploadItem) {
        // The key fallback is the same as in createBatchVoucherXml.
        String archivekey = SysParamConfig.get("gxerparchivekey")==null?"ARCHIVE_KEY":SysParamConfig.get("gxerparchivekey");
        // date is read once and used for both time and ticket, so the timestamp inside the ticket
        // hash always equals the one sent; the ticket is hashed once, unlike the double-hashed
        // summary.
        String date = DateUtil.getDateString(new Date(),"yyyyMMddHHmmss");
        Document document = DocumentHelper.createDocument();
        Element params = document.addElement("params");
        Element safety = JDomB9Utils.addChildAndName(params, "safety");
        JDomB9Utils.addChildAndName(safety, "clientcode", "CLIENT_CODE");
        JDomB9Utils.addChildAndName(safety, "servicecode", "SIIT");
        JDomB9Utils.addChildAndName(safety, "time", date);
        JDomB9Utils.addChildAndName(safety, "ticket", MD5.digest(date+"CLIENT_CODE"+archivekey));
        //服务体
        Element serverbody = JDomB9Utils.addChildAndName(params, "serverbody");
        JDomB9Utils.addChildAndName(serverbody, "servername", "tellCanParsing");
        //services
        Element services = JDomB9Utils.addChildAndName(serverbody, "services");
        Element service = JDomB9Utils.addChildAndName(services, "service");
        JDomB9Utils.addChildAndName(service, "serviceid");
        // filepath comes from the upload item's custom string, while filename and filenumber are
        // fixed to Info.xml and 1.
        JDomB9Utils.addChildAndName(service, "filepath", fileUploadItem.getCustomString());
        JDomB9Utils.addChildAndName(service, "filename", "Info.xml");
        JDomB9Utils.addChildAndName(service, "filenumber", "1");
        JDomB9Utils.addChildAndName(service, "priority", "0");
        JDomB9Utils.addChildAndName(service, "doctype", fileUploadItem.getBillType());
        return document.asXML();
    }

    /**
     * 反归请求单据xml
     * @param extMap
     * @return
     */
    public static String getReveralXmlString(Map<String, Object> extMap) {
        // The safety block is built exactly as in getArchiveXmlString; only servername and the
        // service body differ.
        String archivekey = SysParamConfig.get("gxerparchivekey")==null?"ARCHIVE_KEY":SysParamConfig.get("gxerparchivekey");
        String date = DateUtil.getDateString(new Date(),"yyyyMMddHHmmss");
        Document document = DocumentHelper.createDocument();
        Element params = document.addElement("params");
        Element safety = JDomB9Utils.addChildAndName(params, "safety");
        JDomB9Utils.addChildAndName(safety, "clientcode", "CLIENT_CODE");
        JDomB9Utils.addChildAndName(safety, "servicecode", "SIIT");
        JDomB9Utils.addChildAndName(safety, "time", date);
        JDomB9Utils.addChildAndName(safety, "ticket", MD5.digest(date+"CLIENT_CODE"+archivekey));
        //服务体
        Element serverbody = JDomB9Utils.addChildAndName(params, "serverbody");
        JDomB9Utils.addChildAndName(serverbody, "servername", "sendReArchive");
        //services
        Element services = JDomB9Utils.addChildAndName(serverbody, "services");
        Element service = JDomB9Utils.addChildAndName(services, "service");
        JDomB9Utils.addChildAndName(service, "serviceid");
        // extMap values under billtype, orgnumber, orgname, name and number are cast to String.
        JDomB9Utils.addChildAndName(service, "retype", (String) extMap.get("billtype"));
        JDomB9Utils.addChildAndName(service, "voucherper");
        JDomB9Utils.addChildAndName(service, "branchcode", (String) extMap.get("orgnumber"));
        JDomB9Utils.addChildAndName(service, "branchname", (String) extMap.get("orgname"));
        JDomB9Utils.addChildAndName(service, "opname", (String) extMap.get("name"));
        JDomB9Utils.addChildAndName(service, "opcode", (String) extMap.get("number"));
        JDomB9Utils.addChildAndName(service, "opreson", ResManager.loadKDString("反归档","GXXmlUtils_1", "fi-aef-common"));
        // extMap must hold a non-null billids list; an empty list yields an empty numbers element,
        // otherwise each id becomes one number/voucherid in list order.
        List<Long> billids = (List<Long>) extMap.get("billids");
        Element numbers = JDomB9Utils.addChildAndName(service, "numbers");
        for (Long billid: billids) {
            Element number = JDomB9Utils.addChildAndName(numbers, "number");
            JDomB9Utils.addChildAndName(number,"voucherid",Long.toString(billid));
        }
        return document.asXML();
    }

    private static String getSysName() {
        // The creator name is a localized resource string, not read from the request context.
        return ResManager.loadKDString("苍穹","CreateXmlUtil_0", "fi-aef-common");
    }

    private static String getTimeStr() {
        // A new SimpleDateFormat with the year-month pattern is created on every call.
        Date date=new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM");
        return sdf.format(date);
    }

    /**
     * Null or empty input is returned unchanged, input of six or more characters is cut to its
     * first six, and shorter input is returned as is; for example "12345678" gives "123456" and
     * "12345" stays "12345".
     */
    private static String dealPeriodNumber(String periodNumber) {
        if (StringUtils.isEmpty(periodNumber)) {
            return periodNumber;
        }
        if(periodNumber.length()>=6){
            periodNumber =periodNumber.substring(0, 4) + periodNumber.substring(4, 6);
        }
        return periodNumber;
    }

    /**
     * A null type set is replaced by an empty set before delegating to JDomB9Utils, and a null
     * refBillMap is passed through.
     */
    private static void addChildAndNameForRefbills(Element relationjelines,
                                                   String refbillNodeName,
                                                   Map<String, Set<Long>> refBillMap, Set<String> refBillTypes) {
        // A null refBillTypes writes no relation line here.
        JDomB9Utils.addChildAndNameForRefbills(relationjelines, refbillNodeName, refBillMap,
                refBillTypes == null ? java.util.Collections.<String>emptySet() : refBillTypes);
    }
    /**
     * 处理xbrl
     * @param xbrlfilelist
     * @param xbrlfile
     * @param xbrls
     */
    private static void addChildAndNameForXbrls(Element xbrlfilelist,
                                                   String xbrlfile,
                                                   List<FileDesc> xbrls) {
        // One xbrlfile element is written per descriptor in list order, with the same fields as
        // the attachment file element; each filesize must be non-null.
        for (FileDesc fileDesc : xbrls){
            Element xbrl = xbrlfilelist.addElement(xbrlfile);
            JDomB9Utils.addChildAndName(xbrl, "name", fileDesc.getName()); // （附件名称）
            JDomB9Utils.addChildAndName(xbrl, "srcname", fileDesc.getName()); // （附件名称）
            JDomB9Utils.addChildAndName(xbrl, "md5", fileDesc.getMd5()); // （md5值）
            JDomB9Utils.addChildAndName(xbrl, "ext", fileDesc.getExt()); // 扩展名
            JDomB9Utils.addChildAndName(xbrl, "filesize", fileDesc.getFilesize().toString()); // 附件大小
            JDomB9Utils.addChildAndName(xbrl, "isencryp", "0") ; // 不加密
        }


    }


    /**
     * A null or empty list adds nothing, leaving the parent element without children.
     */
    private static void addChildForEntry(Element averagevouchers, String averagevoucher,
                                         List<Map<String,String>> voucherentryList) {
        if(voucherentryList!=null&&voucherentryList.size()>0){
            for (int i = 0; i < voucherentryList.size(); i++) {
                Map<String,String> entryMap = voucherentryList.get(i);
                Element entry = averagevouchers.addElement(averagevoucher);
                // linenum is the list index plus one, so the second entry gets linenum 2.
                JDomB9Utils.addChildAndName(entry,"linenum", (i+1)+"");
                // A key missing from the entry map yields null text for that child.
                JDomB9Utils.addChildAndName(entry,"summary",entryMap.get("summary"));
                JDomB9Utils.addChildAndName(entry,"accountsubjects",entryMap.get("accountsubjects"));
                JDomB9Utils.addChildAndName(entry,"cur",entryMap.get("cur"));
                // focur, attr1 and zfial are always written as empty elements.
                JDomB9Utils.addChildAndName(entry,"focur"); //不需要
                JDomB9Utils.addChildAndName(entry,"attr1"); //不需要
                JDomB9Utils.addChildAndName(entry,"debit",entryMap.get("debit"));
                JDomB9Utils.addChildAndName(entry,"credit",entryMap.get("credit"));
                JDomB9Utils.addChildAndName(entry,"zfial"); //不需要
                JDomB9Utils.addChildAndName(entry,"debitorcredit",entryMap.get("debitorcredit"));
                JDomB9Utils.addChildAndName(entry,"ledgername",entryMap.get("ledgername"));
                JDomB9Utils.addChildAndName(entry,"detailname",entryMap.get("detailname"));
                JDomB9Utils.addChildAndName(entry,"recordedamount",entryMap.get("recordedamount"));
            }
        }
    }

    /**
     * xml转化byte[]
     *
     * @param document xml文档
     * @return
     */
    private static byte[] tobytes(Document document) {

        // Serializes the whole document through dom4j's XMLWriter into memory and returns the
        // bytes.
        ByteArrayOutputStream byteOut = null;
        XMLWriter xmlWriter = null;
        try {
            byteOut = new ByteArrayOutputStream();
            xmlWriter = new XMLWriter(byteOut);
            xmlWriter.write(document);
            // The bytes are taken before the finally block closes the streams; closing a
            // ByteArrayOutputStream does not alter the returned array.
            return byteOut.toByteArray();
        } catch (IOException e) {
            // A write failure surfaces as a KDBizException with a localized message.
            throw new KDBizException(ResManager.loadKDString("Documen转化为byte[]失败。", "CreateXmlUtil_1", "fi-aef-common"));
        } finally {
            // Close failures are only logged, so they neither replace the returned bytes nor the
            // exception thrown from the write.
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common"));
                }
            }
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common"));
                }
            }
        }
    }


}
