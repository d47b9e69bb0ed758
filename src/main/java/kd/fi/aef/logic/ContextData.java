/*
 * Holds the working state for one archive output run: two lists of DynamicObject records (archive
 * objects and file paths), a free-form key/value map, and one output-model object for each kind of
 * output (bill, voucher, FacardOutputData, report form, CasRptOutputData, subledger, general
 * ledger, tax bill). Every field starts as a new empty instance, so the getters return non-null
 * values until a setter is passed null. Getters hand back the stored object itself rather than a
 * copy, so callers fill these objects in place, and setters swap the whole reference.
 */
package kd.fi.aef.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.logic.output.model.CasRptOutputData;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.FacardOutputData;
import kd.fi.aef.logic.output.model.GeneralledgerOutputData;
import kd.fi.aef.logic.output.model.ReportFormOutputData;
import kd.fi.aef.logic.output.model.SubledgerOutputData;
import kd.fi.aef.logic.output.model.TaxBillOutputData;
import kd.fi.aef.logic.output.model.VoucherOutputData;

/**
 * 功能描述 报文上下文
 **/

public class ContextData {

    /**
     * Archive records collected for the run; starts empty, and setArchiveObjects replaces the list
     * rather than its contents.
     */
    List<DynamicObject> archiveObjects = new ArrayList<>();

    /**
     * File path records; addFilePath appends here, and getAllFilePaths and getFilePaths both
     * return this same list.
     */
    List<DynamicObject> filePaths = new ArrayList<>();

    /**
     * Free-form values keyed by string for data that has no typed field here; starts as an empty
     * HashMap.
     */
    Map<String, Object> otherData = new HashMap<>();


    // 封装单据类
    CommonBillOutputData commonBillOutputData = new CommonBillOutputData();

    // 封装凭证信息类
    VoucherOutputData voucherOutputData = new VoucherOutputData();

    /**
     * Created eagerly like the other output models, so getFacardOutputData is non-null unless a
     * setter stores null.
     */
    FacardOutputData facardOutputData = new FacardOutputData();

    // 封装报表归档信息类
    ReportFormOutputData reportFormOutputData = new ReportFormOutputData();

    /**
     * Also created eagerly, so getCasRptOutputData is non-null until setCasRptOutputData stores
     * another value.
     */
    CasRptOutputData casRptOutputData = new CasRptOutputData();

    // 封装明细账报表信息类
    SubledgerOutputData subledgerOutputData = new SubledgerOutputData();

    //封装总账报表的信息类
    GeneralledgerOutputData generalledgerOutputData = new GeneralledgerOutputData();

    //封装税票信息类
    TaxBillOutputData taxBillOutputData = new TaxBillOutputData();


    /**
     * Appends to whichever list setFilePaths last stored, so a list handed to that setter is
     * changed by later calls; after setFilePaths(null) this throws NullPointerException.
     */
    public void addFilePath(DynamicObject filePath){
        this.filePaths.add(filePath);
    }

    /**
     * Returns the same list as getFilePaths, not a copy; additions made through it are seen by
     * every holder of this context.
     */
    public List<DynamicObject> getAllFilePaths() {
        return filePaths;
    }

    public List<DynamicObject> getArchiveObjects() {
        return archiveObjects;
    }

    public CasRptOutputData getCasRptOutputData() {
        return casRptOutputData;
    }

    public void setCasRptOutputData(CasRptOutputData casRptOutputData) {
        this.casRptOutputData = casRptOutputData;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up
     * here, and null makes the getter return null.
     */
    public void setArchiveObjects(List<DynamicObject> archiveObjects) {
        this.archiveObjects = archiveObjects;
    }

    public List<DynamicObject> getFilePaths() {
        return filePaths;
    }

    /**
     * The given list becomes the target of addFilePath.
     */
    public void setFilePaths(List<DynamicObject> filePaths) {
        this.filePaths = filePaths;
    }

    public Map<String, Object> getOtherData() {
        return otherData;
    }

    /**
     * Replaces the whole map; entries held in the previous map are no longer reachable through
     * this context.
     */
    public void setOtherData(Map<String, Object> otherData) {
        this.otherData = otherData;
    }

    public CommonBillOutputData getCommonBillOutputData() {
        return commonBillOutputData;
    }

    public void setCommonBillOutputData(CommonBillOutputData commonBillOutputData) {
        this.commonBillOutputData = commonBillOutputData;
    }

    public VoucherOutputData getVoucherOutputData() {
        return voucherOutputData;
    }

    public void setVoucherOutputData(VoucherOutputData voucherOutputData) {
        this.voucherOutputData = voucherOutputData;
    }

    public FacardOutputData getFacardOutputData() {
        return facardOutputData;
    }

    public void setFacardOutputData(FacardOutputData facardOutputData) {
        this.facardOutputData = facardOutputData;
    }

    public ReportFormOutputData getReportFormOutputData() {
        return reportFormOutputData;
    }

    public void setReportFormOutputData(ReportFormOutputData reportFormOutputData) {
        this.reportFormOutputData = reportFormOutputData;
    }

    public SubledgerOutputData getSubledgerOutputData() {
        return subledgerOutputData;
    }

    public void setSubledgerOutputData(SubledgerOutputData subledgerOutputData) {
        this.subledgerOutputData = subledgerOutputData;
    }

    public GeneralledgerOutputData getGeneralledgerOutputData() {
        return generalledgerOutputData;
    }

    public void setGeneralledgerOutputData(GeneralledgerOutputData generalledgerOutputData) {
        this.generalledgerOutputData = generalledgerOutputData;
    }

    public TaxBillOutputData getTaxBillOutputData() {
        return taxBillOutputData;
    }

    public void setTaxBillOutputData(TaxBillOutputData taxBillOutputData) {
        this.taxBillOutputData = taxBillOutputData;
    }
}
