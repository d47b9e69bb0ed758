/*
 * Runs the archive page's logic unit for one scheme, chosen by the context's upload way and bill
 * type. The constructor passes scheme and option to ArchiveEngineImpl, then copies the two fpy
 * URLs from the option into the shared context. runPageUnit builds a fresh unit per call and runs
 * it on that context. Way "2" gives FTP units; "3", "5" and "6" share the fpy mapping; "4" gives
 * the output units only when the configured handler is OutDocumentServerHandler; every other case
 * returns false.
 */
package kd.fi.aef.common;

import kd.bos.dataentity.OperateOption;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.aef.logic.output.impl.OutDocumentServerHandler;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveCasReportByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveCommonBillByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveElecstatementWithVATinvoice;
import kd.fi.aef.logicunit.fpy.ArchiveFacardfinByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveGeneralledByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveGeneralledByFpyLogicUnitNew;
import kd.fi.aef.logicunit.fpy.ArchiveMultGlvoucherByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveReportFormByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveSubledgerByFpyLogicUnit;
import kd.fi.aef.logicunit.fpy.ArchiveTaxByFpyLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveBillByFtpLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveReportFormByFtpLogicUnit;
import kd.fi.aef.logicunit.ftp.ArchiveRptByFtpLogicUnit;
import kd.fi.aef.logicunit.out.OutElecstatementWithVATinvoice;
import kd.fi.aef.logicunit.out.OutGlvoucherWithVATinvoice;

/**
 * Runs one archive scheme started from the archive page: the kd.fi.aef.logicunit unit that fits
 * the upload way and bill type, or the engine's own unit where that family has none.
 */
public class ArchivePageEngin extends ArchiveEngineImpl {

    /**
     * Kept because getFpyLogicUnit reads the "archivetype" variable when the unit is chosen, not
     * at construction.
     */
    private final OperateOption option;

    public ArchivePageEngin(SchemeEntry scheme, OperateOption option) {
        super(scheme, option);
        this.option = option;
        // Set after super returns, so the URLs are in the context before any unit runs.
        context.setFpyUploadUrl(option.getVariableValue("fpyUploadUrl"));
        context.setFpyNoticeUrl(option.getVariableValue("fpyNoticeUrl"));
    }

    @Override
    protected boolean runPageUnit() {
        AbstractArchiveLogicUnit unit = getPageLogicUnit();
        if (unit == null) {
            return false;
        }
        // The unit reads and writes the same context object the engine holds, so values it sets
        // stay visible to the engine afterwards.
        unit.doAction(context);
        return true;
    }

    private AbstractArchiveLogicUnit getPageLogicUnit() {
        String uploadWay = context.getUploadWay();
        String billType = context.getBillType();
        if ("2".equals(uploadWay)) {
            // Report forms are tested before financial reports, so a type for which both checks
            // hold goes to the report-form unit.
            if (JudgeBillType.isRptFrom(billType)) {
                return new ArchiveReportFormByFtpLogicUnit();
            }
            return JudgeBillType.isFinaceRpt(billType) ? new ArchiveRptByFtpLogicUnit() : new ArchiveBillByFtpLogicUnit();
        }
        if ("3".equals(uploadWay) || "5".equals(uploadWay) || "6".equals(uploadWay)) {
            return getFpyLogicUnit(billType);
        }
        // The class name must match the system parameter exactly; with any other handler, way "4"
        // returns null like an unknown way.
        if ("4".equals(uploadWay) && OutDocumentServerHandler.class.getName().equals(SysParamConfig.get(SysParamConfig.EXT_HANDLEIMPL_PATH))) {
            if ("gl_voucher".equals(billType)) {
                return new OutGlvoucherWithVATinvoice();
            }
            if ("bei_elecstatement".equals(billType)) {
                return new OutElecstatementWithVATinvoice();
            }
        }
        // Reached for way "4" with other bill types, e.g. "ar_finarbill", and for any other or
        // null upload way, so runPageUnit returns false.
        return null;
    }

    /** Bill types mapped as ArchiveEngineImpl maps them to its own units. */
    private AbstractArchiveLogicUnit getFpyLogicUnit(String billType) {
        // Checked before the bill type, so a tax run uses the tax unit whatever bill type the
        // scheme names.
        if ("tax".equals(option.getVariableValue("archivetype"))) {
            return new ArchiveTaxByFpyLogicUnit();
        }
        switch (billType) {
            case "gl_voucher":
                return new ArchiveMultGlvoucherByFpyLogicUnit();
            case "gl_rpt_generalledger":
                return context.isSupportGeneralledgerNew() ? new ArchiveGeneralledByFpyLogicUnitNew() : new ArchiveGeneralledByFpyLogicUnit();
            case "gl_rpt_subledger":
                return new ArchiveSubledgerByFpyLogicUnit();
            case "fa_card_fin":
                return new ArchiveFacardfinByFpyLogicUnit();
            case "aef_rpt":
                return new ArchiveReportFormByFpyLogicUnit();
            case "cas_bankjournalformrpt":
            case "cas_cashjournalformrpt":
                return new ArchiveCasReportByFpyLogicUnit();
            default:
                // Example: "bei_elecstatement" with the XBRL pilot flag off falls through to the
                // common bill unit.
                if ("bei_elecstatement".equals(billType) && context.getIsxbrlpilot()) {
                    return new ArchiveElecstatementWithVATinvoice();
                }
                return new ArchiveCommonBillByFpyLogicUnit();
        }
    }
}
