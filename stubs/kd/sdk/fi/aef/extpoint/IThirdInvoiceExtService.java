package kd.sdk.fi.aef.extpoint;
/* Stand-in for the host platform (aef SDK): extension point that gives the third-party invoices of vouchers. */

import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

public interface IThirdInvoiceExtService {
    HashMap<Long, JSONArray> getInvoice(List<Long> voucherIds);
}
