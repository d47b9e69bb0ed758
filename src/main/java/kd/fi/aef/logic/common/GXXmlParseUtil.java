/*
 * Sends request XML to the archive web service inside a SOAP envelope and reads the service's
 * result code from the reply. GXUtils calls invoke and passes the reply to getResultMsg.
 * getResultMsg installs a per-thread map that the recursive getCode fills with leaf element texts
 * keyed by name, then reads the "return" entry and clears the map.
 */
package kd.fi.aef.logic.common;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.SysParamConfig;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GXXmlParseUtil {
    /**
     * Shared only between getResultMsg and getCode on one thread; getCode expects getResultMsg to
     * have set it.
     */
    private static ThreadLocal<Map<String, String>> localMap = new ThreadLocal();

    public static String getResultMsg(String xml) throws DocumentException {
        // A fresh map on each call keeps values from a previous reply out of this one.
        localMap.set(new HashMap(16));
        SAXReader reader = new SAXReader();
        try {
            // external entities are not allowed in the response
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        try {
            Document document = reader.read(new StringReader(xml));
            // Yields the text of a leaf named "return" at any depth, or null if the reply has
            // none.
            return getCode(document.getRootElement()).get("return");
        } finally {
            // Removing the map keeps it from leaking to the next task on a pooled thread, also
            // when parsing throws.
            localMap.remove();
        }
    }

    public static Map<String, String> getCode(Element root) {
        Map<String, String> local = localMap.get();
        List<Element> elements = root.elements();
        if (elements != null) {
            for (Element e : elements) {
                // Branch elements are descended into but not stored. Among same-named leaves, the
                // one visited last wins; with two return leaves, the later one is kept.
                if (e.elements().size() > 0) {
                    getCode(e);
                }

                if (e.elements().size() == 0) {
                    local.put(e.getName(), e.getTextTrim());
                }
            }
        }

        return local;
    }

    public static String invoke(String xml) throws Exception {
        // CDATA lets the request XML travel as the text of param instead of being parsed as part
        // of the envelope.
        String cDATAxml = "<![CDATA[" + xml + "]]>";
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.timer.siit.com/\">\r\n   <soapenv:Header/>\r\n   <soapenv:Body>\r\n      <web:timerInterfaceService>\r\n         <!--Optional:-->\r\n         <param>" + cDATAxml + "</param>\r\n      </web:timerInterfaceService>\r\n   </soapenv:Body>\r\n</soapenv:Envelope>";
        String url = "http://203.0.113.28:8093/siitarct_mysql/webservices/SIIT_TIMER_COMMONINTERFACE.asmx?wsdl";
        // A non-blank gxwebipport system parameter replaces the built-in endpoint.
        String gxwebipport = SysParamConfig.get("gxwebipport");
        if(StringUtils.isNotBlank(gxwebipport)){
            url = gxwebipport;
        }

        // Requests containing the text sendReArchive are sent under the delete key; all others go
        // under the notice key.
        return FpyOperateUtil.sendHttpByApic(xml.contains("sendReArchive") ? "fi-aef-delete" : "fi-aef-notice", "POST", url, body).toString();
    }

}
