package kd.bos.servicehelper;
/* Stand-in for the host platform (kd.bos): calls into other apps of the host. A registry maps "app/service/method" to the
 * stand-ins in kd.bos.servicehelper.dispatch; write-back and ticket-list services are the ones that the store's
 * aef_archivewriteconfig / aef_billconfig rows name. */

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.dispatch.DeclareService;
import kd.bos.servicehelper.dispatch.FileHandleService;
import kd.bos.servicehelper.dispatch.IscResourceService;
import kd.bos.servicehelper.dispatch.JournalRptDataService;
import kd.bos.servicehelper.dispatch.ReportPrintMsService;
import kd.bos.servicehelper.dispatch.TicketService;
import kd.bos.servicehelper.dispatch.WriteBackService;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("cas/JournalRptDataService/getJournalRptDataFileUrl", p -> JournalRptDataService.getJournalRptDataFileUrl(cast(p[0])));
        SERVICES.put("eafc_collect/FileHandleService/upload", p -> FileHandleService.upload(cast(p[0])));
        SERVICES.put("eafc_collect/FileHandleService/startAnalysis", p -> FileHandleService.startAnalysis(cast(p[0])));
        SERVICES.put("eafc_collect/FileHandleService/isRepeatArchive", p -> FileHandleService.isRepeatArchive(cast(p[0])));
        SERVICES.put("iscb/IscResourceService/importResourceWithPattern", p -> IscResourceService.importResourceWithPattern((String) p[0]));
        SERVICES.put("bei/viewreceipt/findReceiptIdByids", p -> TicketService.findReceiptIdByids((String) p[0], cast(p[1])));
        SERVICES.put("bei/viewreceipt/findReceiptUrlByIds", p -> TicketService.findReceiptUrlByIds((String) p[1], cast(p[2])));
        SERVICES.put("bei/ElecBillArchive/getBizBillTicketList", p -> TicketService.getBizBillTicketList((String) p[0], cast(p[1])));
        SERVICES.put("bdtaxr/ArchiveService/createDeclareTempFile",
                p -> DeclareService.createDeclareTempFile(p[0], (String) p[1], (String) p[2], (String) p[3]));
        SERVICES.put("bcm/ReportPrintMsService/getPrintUrls", p -> ReportPrintMsService.getPrintUrls(cast(p[0])));
    }

    /**
     * The cloud id only appears in the error text, and the method runs in this process from the
     * local registry; the platform dispatches the call to the named app's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> service = SERVICES.get(appId + "/" + serviceName + "/" + methodName);
        if (service == null && "writeBack".equals(methodName) && configured("aef_archivewriteconfig", "writebackplugin", appId, serviceName)) {
            service = p -> WriteBackService.writeBack((String) p[0], (String) p[1], cast(p[2]));
        }
        if (service == null && "getBizBillTicketList".equals(methodName) && configured("aef_billconfig", "servicename", appId, serviceName)) {
            service = p -> TicketService.getBizBillTicketList((String) p[0], cast(p[1]));
        }
        if (service == null) {
            throw new KDBizException(String.format("No service %s/%s/%s.%s in the host.", cloudId, appId, serviceName, methodName));
        }
        return service.apply(params);
    }

    /** Runs the API script "number" with params[0].paramMap (url, method, data, headers, timeout). */
    public static Object invokeExternalService(String app, String number, Object... params) {
        Map<String, Object> call = cast(params[0]);
        return IscResourceService.execute(app, number, cast(call.get("paramMap")));
    }

    private static boolean configured(String entity, String field, String appId, String serviceName) {
        return QueryServiceHelper.exists(entity, new QFilter[] {new QFilter(field, "=", serviceName), new QFilter("appid", "=", appId)});
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
