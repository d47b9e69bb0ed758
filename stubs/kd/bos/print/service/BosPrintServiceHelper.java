package kd.bos.print.service;
/* Stand-in for the host platform (kd.bos): runs a print job (one PDF per task, in the temp file cache) and reads files back. */

import java.io.InputStream;
import java.util.Collections;

import kd.bos.cache.CacheFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {
    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        for (PrintTask task : work.getTasks()) {
            byte[] pdf = PrintRenderer.print(task.getPageId(), task.getFormId(), task.getTplId(),
                    task.getPkIds() == null ? Collections.emptyList() : task.getPkIds());
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(PrintRenderer.saveToTemp(task.getFormId() + ".pdf", pdf)));
        }
        return attach;
    }

    public static InputStream getFileInputStream(String path) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
    }
}
