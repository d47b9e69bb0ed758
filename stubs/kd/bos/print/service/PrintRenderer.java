package kd.bos.print.service;
/* Stand-in for the host platform (kd.bos): the print engine of both print paths. Renders the report view open at a page,
 * or the store rows of a bill (properties and entry rows), as text lines into a PDF (pdfbox, Helvetica). */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;

public final class PrintRenderer {
    private static final float MARGIN = 40;
    private static final float LEADING = 12;
    private static final int WIDTH = 110;

    private PrintRenderer() {
    }

    /** The PDF of the report view open at pageId, else of the rows of formId with the given ids. */
    public static byte[] print(String pageId, String formId, String tplId, List<?> pkIds) {
        // The template id only shows up in the title, and the bill or report is printed as plain
        // text lines; the platform's print engine lays the output out by the print template.
        String title = EntityStore.type(formId).getDisplayName() + " (" + formId + ", template " + tplId + ")";
        List<String> lines = new ArrayList<>();
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view instanceof ReportView) {
            ReportView report = (ReportView) view;
            lines.add("Filter: " + line(report.getModel().getDataEntity()));
            for (DynamicObject row : ((ReportListModel) report.getReportList().getReportModel()).getRows()) {
                lines.add(line(row));
            }
            return pdf(title, lines);
        }
        for (Object pk : pkIds) {
            DynamicObject bill = EntityStore.find(formId, pk);
            if (bill == null) {
                throw new KDBizException(formId + ": no row with id " + pk);
            }
            lines.addAll(describe(bill));
            lines.add("");
        }
        return pdf(title, lines);
    }

    /** One line per property; an entry gives one line per entry row. */
    public static List<String> describe(DynamicObject o) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int i = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    lines.add("  " + e.getKey() + "[" + i++ + "]: " + line(row));
                }
            } else {
                lines.add(e.getKey() + ": " + text(o, e.getKey()));
            }
        }
        return lines;
    }

    /** The properties of a row on one line (entries left out). */
    public static String line(DynamicObject o) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(text(o, e.getKey()));
            }
        }
        return sb.toString();
    }

    private static String text(DynamicObject o, String key) {
        Object v = o.get(key);
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String number = ref.getString("number");
            String name = ref.getString("name");
            if (number == null && name == null) {
                return ref.getString("id") != null ? ref.getString("id") : "{" + line(ref) + "}";
            }
            return (number == null ? "" : number + " ") + (name == null ? "" : name);
        }
        return Values.str(v);
    }

    public static byte[] pdf(String title, List<String> lines) {
        List<String> all = new ArrayList<>();
        all.add(title);
        all.add("");
        for (String l : lines) {
            for (int i = 0; i < Math.max(1, l.length()); i += WIDTH) {
                all.add(l.substring(i, Math.min(l.length(), i + WIDTH)));
            }
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream cs = null;
            float y = 0;
            for (String l : all) {
                if (cs == null || y < MARGIN) {
                    if (cs != null) {
                        cs.endText();
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 9);
                    cs.setLeading(LEADING);
                    y = page.getMediaBox().getHeight() - MARGIN;
                    cs.newLineAtOffset(MARGIN, y);
                }
                cs.showText(latin1(l));
                cs.newLine();
                y -= LEADING;
            }
            cs.endText();
            cs.close();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("PRINT_ERROR", "cannot render " + title));
        }
    }

    /** The standard font has Latin-1 glyphs only: other characters print as '?'. */
    private static String latin1(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // The platform's print engine prints characters such as CJK text, which this renderer
            // replaces with '?'.
            sb.append(c < 32 || (c > 126 && c < 160) || c > 255 ? '?' : c);
        }
        return sb.toString();
    }

    /** Puts a file in the temp file cache and returns its URL. */
    public static String saveToTemp(String fileName, byte[] data) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, data, 3600);
    }
}
