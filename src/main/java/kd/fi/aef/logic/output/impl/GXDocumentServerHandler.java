/*
 * Archives to a GX FTP server and builds the batch XML description for vouchers and common bills.
 * initServer reads one service configuration row into a static GXFTPUtil that all instances share.
 * uploadFile creates that helper on first use, while sendNotice passes it on as it stands, so a
 * notice sent before any init or upload hands GXUtils a null helper. generateDescriptFile queries
 * the bills to archive, adds their entry rows and file descriptors, and fills the upload item
 * taken from the context data with the XML bytes. Path records, archive references and attachment
 * files are all switched off.
 */
package kd.fi.aef.logic.output.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.GXFTPUtil;
import kd.fi.aef.logic.common.GXUtils;
import kd.fi.aef.logic.common.GXXmlUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

public class GXDocumentServerHandler implements IDocumentServerHandler {
    /**
     * Static, so one helper built by initServer is reused by every instance until initServer runs
     * again.
     */
    private static GXFTPUtil ftpUtil;

    private static final Log logger = LogFactory.getLog(GXDocumentServerHandler.class);

    @Override
    public void initServer(){
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "ArchiveOpService_4", "fi-aef-opplugin");
            throw new KDBizException(message);
        }
        String serviceip = imageConfig.getString("serviceip");
        // The port is read as an int here, unlike the string port of the other server handler;
        // username and password go to the helper unchanged.
        int serviceport = imageConfig.getInt("serviceport");
        ftpUtil = new GXFTPUtil(serviceip, serviceport,imageConfig.getString("username"), imageConfig.getString("password"));
    }

    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        // This covers the case where initServer never ran in this process: the configured server is read.
        if(ftpUtil == null){
            initServer();
        }
        return GXUtils.upload(ftpUtil, uploadData);
    }

    @Override
    public Result sendNotice(FileUploadItem uploadData){
        return GXUtils.noticeArchive(ftpUtil,uploadData);
    }

    @Override
    public boolean isXbrlPoint(ArchiveContext context){
        // Gives the same result as the interface default.
        return context.getIsxbrlpilot();
    }

    @Override
    public boolean isNeedSaveArchivePathRecords() {
        return false;
    }

    @Override
    public boolean isNeedArchiveRef() {
        return false;
    }

    @Override
    public boolean isneedattachfile(String isArchieveAttach) {
        // Always false whatever the flag, so even "1" does not archive attachments for this
        // target.
        return false;
    }

    @Override
    public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        // COMMON_BILL falls through to VOUCHER, so both build the same XML; any other type gets no
        // description file and returns null.
        switch (descriptType){
            case COMMON_BILL:
            case VOUCHER:
                return generateVoucherXMLFile(context,data);
            default:
                return null;
        }
    }

    /**
     * 凭证获取各种关联信息并生成xml文件
     */
    private FileUploadItem generateVoucherXMLFile(ArchiveContext context, ContextData data) {
        // The aliases become the column names of the DataSet given to createBatchVoucherXml, so
        // renaming one changes what the XML builder receives.
        final String select = "id vouchertoken, billno vouchernum, org.id org,org.number branchcode, org.name voucherbr, period.number periodnumber, " +
                "bookeddate accountdate,attachment documentattachednum, vouchertype.name vouchertype, localcur.number currency, debitlocamount, " +
                "creditlocamount, vdescription voucherdesc, booktype.number booktypenumber, booktype.name booktypename, creator.name touching, auditor.name approval," +
                " posttime posting, sourcetype, sourcesys.number sourcesys, description";

        // The same need-archive id list drives the header query and the entry lookup, so headers
        // and entries cover the same bills.
        QFilter needArchiveVoucherFilter = new QFilter("id", "in", context.getNeedArchiveIds());
        // The entity queried is the context's bill type, so common bills are read with this
        // voucher field list too.
        DataSet needArchiveset = QueryServiceHelper.queryDataSet("FPYDocumentServerHandler.generateVoucherXMLFile", context.getBillType(), select, new QFilter[]{needArchiveVoucherFilter}, null);
        // The builder iterates the copy, and the original is closed in finally whether building
        // succeeds or throws.
        DataSet xmlSet = needArchiveset.copy();
        Map<Long, List<Map<String, String>>> voucherentry = ArchiveUtil.getVoucherentry(context.getNeedArchiveIds());
        // The item held in the context data is filled in and returned, so the caller's voucher
        // output data sees the same object.
        FileUploadItem fileUploadItem =  data.getVoucherOutputData().getFileUploadItem();
        Map<Object, FileDesc> billFileMap = data.getVoucherOutputData().getBillFileMap();
        Map<String,Object> otherData = data.getOtherData();
        // billType is written into the shared otherData map, so later readers of that map also see
        // it.
        otherData.put("billType", context.getBillType());
        byte[] xmlbyte = null;
        try {
            xmlbyte = GXXmlUtils.createBatchVoucherXml(xmlSet, billFileMap, otherData,voucherentry);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}。", context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common"), context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        } finally {
            needArchiveset.close();
        }
        // Name, business type and blank base64 and MD5 are fixed, so the description content is
        // carried only in the bytes.
        fileUploadItem.setFilebase64("");
        fileUploadItem.setBusinessType(1);
        fileUploadItem.setFileName("Info.xml");
        fileUploadItem.setFileMD5("");
        fileUploadItem.setFileBytes(xmlbyte);
        return fileUploadItem;
    }
    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result,MainEntityType billEntityType,OperateOption operateOption,ThreadPool threadPoolCash){
        // Delegates to the GX delete helper; option and thread pool are not used.
        return GXUtils.deleteImagesByGX(idList,result, billEntityType);
    }
}
