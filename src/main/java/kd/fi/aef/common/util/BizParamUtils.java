package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizParamUtils {

    /**
     * bill type → org field to archive by, from aef_archiveorgcfg rows (billtype, orgfield). Bill
     * types without a row are absent, so callers use the entity's main org.
     */
    public static Map<String, String> getBillType2ArchiveOrgCfgFieldMap(Set<String> billTypes) {
        Map<String, String> result = new HashMap<>(8);
        // An empty billTypes set matches no rows and gives an empty map.
        for (DynamicObject row : QueryServiceHelper.query("aef_archiveorgcfg", "billtype,orgfield",
                new QFilter("billtype", QCP.in, billTypes).toArray())) {
            // Rows with a blank orgfield are skipped, so that type falls back to the main org. If
            // a type has several rows, the last one returned wins.
            if (StringUtils.isNotBlank(row.getString("orgfield"))) {
                result.put(row.getString("billtype"), row.getString("orgfield").trim());
            }
        }
        return result;
    }
}
