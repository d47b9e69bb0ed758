/*
 * Connects archive records to the DowJonesVideoImp image interface. convertArchiveInfo wraps an
 * upload item's bytes in an ArchiveInfo keyed by bill type plus bill id. deleteImagesByDowJones
 * loads archive records, asks DowJonesVideoImp to delete each bill's images, and deletes the
 * records whose images are gone. The caller's idList is reused: it comes in as the ids to load, is
 * cleared, and leaves holding the ids of the deleted records.
 */
package kd.fi.aef.logic.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * kd.fi.aef.logic.common.DOWJONESUtils
 * <p>
 * dow jones工具类
 *
 */
public class DOWJONESUtils {

    /**
     * 根据FileUploadItem构建ArchiveInfo
     *
     * @param fileUploadItem 中间文件数据包对象
     * @return ArchiveInfo 归档文件对象
     */
    public static ArchiveInfo convertArchiveInfo(FileUploadItem fileUploadItem) {
        // A null item gives null rather than an exception.
        if (fileUploadItem != null) {
            ArchiveInfo archiveInfo = new ArchiveInfo();
            // 获取单据标识
            String billType = fileUploadItem.getBillType();
            // 获取单据id
            Long billId = fileUploadItem.getBillId();
            archiveInfo.setBill(billType);
            archiveInfo.setBillid(billId);
            // Plain concatenation with no separator: bill type "gl_voucher" with id 123 gives
            // "gl_voucher123".
            archiveInfo.setBillDowsId(getBillDowsId(fileUploadItem));

            // The PDF is named with the same bill-type-plus-id string followed by ".pdf".
            FileInfo pdfInfo = new FileInfo(billType + billId + ".pdf", fileUploadItem.getFileBytes());
            archiveInfo.setPdfInfo(pdfInfo);

            return archiveInfo;
        } else {
            return null;
        }
    }

    /**
     * 根据FileUploadItem获取唯一符号Id
     *
     * @param fileUploadItem 中间文件数据包对象
     * @return BillDowsId
     */
    public static String getBillDowsId(FileUploadItem fileUploadItem) {
        // Throws NullPointerException on a null item, because there is no null check here.
        return fileUploadItem.getBillType() + fileUploadItem.getBillId();
    }

    /**
     * Dow Jone影像接口
     * 根据归档记录删除影像
     *
     * @param billEntityType 归档记录实体类型
     * @return 处理结果
     */
    public static OperationResult deleteImagesByDowJones(List<Long> idList, OperationResult result, MainEntityType billEntityType) {
        String billTypeValue = billEntityType.getName();
        // 是否为报表归档记录
        boolean isRpt = "aef_acelre_rpt".equals(billTypeValue);

        // 根据要删除的记录Id加载对应数据包对象列表
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(new Long[0]), billEntityType);
        // Counts only the records actually loaded, so ids with no matching record add nothing to
        // the bill count.
        result.setBillCount(result.getBillCount() + dynamicObjects.length);
        // 清空后用于收集成功删除影像的记录Id
        idList.clear();

        for (int i = 0; i < dynamicObjects.length; i++) {
            // 获取单据id
            Long billid = dynamicObjects[i].getLong("billid");
            // 获取单据类型
            String billType;
            if (isRpt) {
                billType = dynamicObjects[i].getString("billtype");
            } else {
                billType = dynamicObjects[i].getDynamicObject("billtype").getString("number");
            }
            try {
                // 调用dow jones接口删除单据影像
                boolean flag = DowJonesVideoImp.deleteBillInfo(billType, billid);
                if (flag) {
                    // Only records whose images the interface confirmed deleted are queued for
                    // record deletion.
                    idList.add(Long.valueOf(dynamicObjects[i].getLong("id")));
                } else {
                    result.setSuccess(false);
                    OperateErrorInfo error = OperationResultUtils.createOperateErrorInfo(dynamicObjects[i].getString("billno"));
                    result.addErrorInfo(error);
                    // 出错时先删除已成功的记录
                    QFilter idFilter = new QFilter("id", "in", idList);
                    // Deletes the records collected so far at once. idList is not cleared, so the
                    // final delete below covers these ids again, and the loop continues with the
                    // next record.
                    DeleteServiceHelper.delete(billTypeValue, new QFilter[]{idFilter});
                }
            } catch (BillNotExistException be) {
                // A missing bill counts as already removed only for finance reports, so only their
                // archive records are still deleted.
                if (JudgeBillType.isFinaceRpt(billType)) {
                    idList.add(Long.valueOf(dynamicObjects[i].getLong("id")));
                } else {
                    result.setSuccess(false);
                    OperateErrorInfo error = OperationResultUtils.createOperateErrorInfo(dynamicObjects[i].getString("billno"));
                    result.addErrorInfo(error);
                }
            } catch (CannotConnectToSysException e) {
                // After a connection failure the record is kept and an error is logged against its
                // bill number; the loop goes on with the remaining records.
                result.setSuccess(false);
                OperateErrorInfo error = OperationResultUtils.createOperateErrorInfo(dynamicObjects[i].getString("billno"));
                result.addErrorInfo(error);
            }
        }

        // 删除影像已成功删除的记录
        QFilter idFilter = new QFilter("id", "in", idList);
        // Deletes from the record entity that was loaded.
        DeleteServiceHelper.delete(billTypeValue, new QFilter[]{idFilter});
        // success is set to false only by a failure branch; otherwise it keeps the value the
        // caller passed in.
        return result;
    }
}
