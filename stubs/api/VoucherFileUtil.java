/* Stand-in for the host platform (the maker's voucher file library): XBRL taken out of OFD/PDF files, and JSON written as XBRL. */
package api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class VoucherFileUtil {
    /** OFD is a zip: copies the first .xml/.xbrl entry with "xbrl" in its name to destXmlPath. */
    public static void extractXBRLFromOFD(String srcPath, String destXmlPath) throws Exception {
        try (ZipFile zip = new ZipFile(srcPath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName().toLowerCase();
                if (!entry.isDirectory() && name.contains("xbrl") && isXbrlName(name)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        write(in, destXmlPath);
                    }
                    return;
                }
            }
        }
        throw new IOException("no XBRL file in " + srcPath);
    }

    /** Writes the PDF's first embedded .xml/.xbrl file to destXmlPath. */
    public static void extractXBRLFromPDF(String srcPath, String destXmlPath) throws Exception {
        try (PDDocument doc = PDDocument.load(new File(srcPath))) {
            PDEmbeddedFilesNameTreeNode tree = new PDDocumentNameDictionary(doc.getDocumentCatalog()).getEmbeddedFiles();
            PDEmbeddedFile file = tree == null ? null : find(tree);
            if (file == null) {
                throw new IOException("no embedded XBRL file in " + srcPath);
            }
            try (InputStream in = file.createInputStream()) {
                write(in, destXmlPath);
            }
        }
    }

    private static PDEmbeddedFile find(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            for (Map.Entry<String, PDComplexFileSpecification> e : names.entrySet()) {
                PDComplexFileSpecification spec = e.getValue();
                String name = spec.getFileUnicode() != null ? spec.getFileUnicode() : spec.getFilename();
                PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
                if (file != null && isXbrlName(String.valueOf(name != null ? name : e.getKey()).toLowerCase())) {
                    return file;
                }
            }
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                PDEmbeddedFile file = find(kid);
                if (file != null) {
                    return file;
                }
            }
        }
        return null;
    }

    private static boolean isXbrlName(String lowerName) {
        return lowerName.endsWith(".xml") || lowerName.endsWith(".xbrl");
    }

    private static void write(InputStream in, String destPath) throws IOException {
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            Files.createDirectories(dest.getParentFile().toPath());
        }
        Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * An XBRL instance: root xbrli:xbrl, a schemaRef to "configId.xsd", and one element per top-level JSON
     * field (objects become nested elements, arrays repeat the element).
     */
    public static String json2Xbrl(String json, String configId) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("xbrli:xbrl", "http://www.xbrl.org/2003/instance");
        root.addNamespace("link", "http://www.xbrl.org/2003/linkbase");
        root.addNamespace("xlink", "http://www.w3.org/1999/xlink");
        Namespace ns = new Namespace(configId, "urn:aef:xbrl:" + configId);
        root.add(ns);
        root.addElement("link:schemaRef", "http://www.xbrl.org/2003/linkbase")
                .addAttribute(QName.get("type", "xlink", "http://www.w3.org/1999/xlink"), "simple")
                .addAttribute(QName.get("href", "xlink", "http://www.w3.org/1999/xlink"), configId + ".xsd");
        addFields(root, JSON.parseObject(json, Feature.OrderedField), ns);
        return doc.asXML();
    }

    private static void addFields(Element parent, JSONObject obj, Namespace ns) {
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            Object v = e.getValue();
            for (Object item : v instanceof JSONArray ? (JSONArray) v : Collections.singletonList(v)) {
                Element el = parent.addElement(QName.get(e.getKey(), ns));
                if (item instanceof JSONObject) {
                    addFields(el, (JSONObject) item, ns);
                } else if (item != null) {
                    el.setText(String.valueOf(item));
                }
            }
        }
    }
}
