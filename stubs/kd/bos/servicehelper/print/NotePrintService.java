package kd.bos.servicehelper.print;
/* Stand-in for the host platform (kd.bos): prints one bill (or the report open at the page) with an old-style template. */

import java.util.Collections;

import kd.bos.print.service.PrintRenderer;

public class NotePrintService {
    public byte[] createSinglePdf(String pageId, String formId, String tplId, Object pkId) {
        return PrintRenderer.print(pageId, formId, tplId, Collections.singletonList(pkId));
    }
}
