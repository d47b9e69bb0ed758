package kd.bos.print.core.service;
/* Stand-in for the host platform (kd.bos): the files a print job produced (temp file cache paths). */

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
