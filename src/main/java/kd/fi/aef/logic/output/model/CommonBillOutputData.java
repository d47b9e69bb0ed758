package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Output of a common-bill run: the bills, their printed files and attachments (as for vouchers, but starting
 * empty), and the images.
 */
public class CommonBillOutputData extends VoucherOutputData {
    private Map<String, Object> imageMap = new HashMap<>();

    /**
     * The inherited collections are replaced with new empty ones, so each common-bill run starts
     * with no bills, files or attachments.
     */
    public CommonBillOutputData() {
        billList = new ArrayList<>();
        billFileMap = new HashMap<>();
        attachMap = new HashMap<>();
    }

    public Map<String, Object> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, Object> imageMap) {
        this.imageMap = imageMap;
    }
}
