/*
 * Tests how JDomB9Utils builds archive description XML: plain child elements, the file list of a
 * main file with its attachments, and the reference-bill list filtered by bill type.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.aef.logic.model.Attach;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class JDomB9UtilsTest {

    private static Attach attach(String name) {
        Attach attach = new Attach();
        attach.setFileName(name);
        return attach;
    }

    @Test
    public void buildsDescription() {
        Element data = DocumentHelper.createDocument().addElement("data");
        // A null value still adds the element, left empty as <desc/>.
        JDomB9Utils.addChildAndName(data, "desc", null);
        JDomB9Utils.addChildAndName(data, "billno", "B-1");
        // With prefix 12 and main file 12.pdf, the main file comes first under its own name. Each
        // attachment follows as the prefix, 0 and its source name joined by underscores, so a.pdf
        // becomes 12_0_a.pdf.
        JDomB9Utils.addFiles(JDomB9Utils.addChildAndName(data, "file-list"), "file", Arrays.asList(attach("a.pdf"), attach("b.png")), "12", "12.pdf");
        assertEquals("<data><desc/><billno>B-1</billno><file-list>"
                + "<file><name>12.pdf</name><srcname>12.pdf</srcname></file>"
                + "<file><name>12_0_a.pdf</name><srcname>a.pdf</srcname></file>"
                + "<file><name>12_0_b.png</name><srcname>b.png</srcname></file></file-list></data>", data.asXML());
    }

    @Test
    public void refBillsOfAllowedTypes() {
        Map<String, Set<Long>> refBills = new LinkedHashMap<>();
        // Bill id 0 is expected to be left out of the output while 5 is kept. The linked
        // collections fix the element order.
        refBills.put("ap_finapbill", new LinkedHashSet<>(Arrays.asList(5L, 0L)));
        refBills.put("er_dailyreimbursebill", Collections.singleton(7L));
        Element all = DocumentHelper.createElement("refbill-list");
        // A null allowed-types set lets every bill type through.
        JDomB9Utils.addChildAndNameForRefbills(all, "refbill", refBills, null);
        assertEquals("<refbill-list><refbill><billid>5</billid><billtype>ap_finapbill</billtype></refbill>"
                + "<refbill><billid>7</billid><billtype>er_dailyreimbursebill</billtype></refbill></refbill-list>", all.asXML());
        Element some = DocumentHelper.createElement("refbill-list");
        // With only er_dailyreimbursebill allowed, just bill 7 remains, as one element.
        JDomB9Utils.addChildAndNameForRefbills(some, "refbill", refBills, Collections.singleton("er_dailyreimbursebill"));
        assertEquals(1, some.elements().size());
    }
}
