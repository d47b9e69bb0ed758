/*
 * Carries report-form export state, mostly as maps keyed by tab or report name, plus the year
 * value, a month map keyed by Long, collected KDBizException objects and upload items. Every
 * collection starts empty with initial capacity 16, and only bcmperiod and fileUploadItem start
 * null, so callers can add to the maps and lists without creating them first. Getters return the
 * held collections themselves, so changes made through them show in this object. Setters replace
 * the reference outright, so passing null makes the next getter return null.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.aef.logic.model.FileUploadItem;

public class ReportFormOutputData {
    // 页签名称 --> 主体模型id
    Map<String, Long> rptModelMap = new HashMap<>(16);

    // 页签名称 --> 业务组织Id
    Map<String, Long> rptOrgMap = new HashMap<>(16);

    // 页签名称 --> 按编码获取名称
    Map<String, String> rptGetNameMap = new HashMap<>(16);

    // 页签名称 --> 按编码获取页签所属组织名称
    Map<String, String> rptGetOrgMap = new HashMap<>(16);

    // 报表名称 --> 调用的报表路径地址格式中的URL路径
    Map<String, String> rptUrlMap = new HashMap<>(16);

    // 所有报表名称
    List<String> allKeys = new ArrayList<>(16);

    // 年度
    Long bcmperiod;

    // 报表月
    Map<Long, String> rptTypeMap = new HashMap<>(16);

    // 异常集合
    List<KDBizException> kdBizExceptions = new ArrayList<>(16);

    // 上传附件信息（支持一次性上传多个）
    List<FileUploadItem> fileUploadItemList = new ArrayList<>(16);

    // 上传附件信息
    FileUploadItem fileUploadItem;

    /**
     * fileUploadItemList and fileUploadItem are separate fields, so setting one leaves the other
     * unchanged.
     */
    public List<FileUploadItem> getFileUploadItemList() {
        return fileUploadItemList;
    }

    public void setFileUploadItemList(List<FileUploadItem> fileUploadItemList) {
        this.fileUploadItemList = fileUploadItemList;
    }

    public Map<String, Long> getRptModelMap() {
        return rptModelMap;
    }

    public void setRptModelMap(Map<String, Long> rptModelMap) {
        this.rptModelMap = rptModelMap;
    }

    public Map<String, Long> getRptOrgMap() {
        return rptOrgMap;
    }

    public void setRptOrgMap(Map<String, Long> rptOrgMap) {
        this.rptOrgMap = rptOrgMap;
    }

    public Map<String, String> getRptGetNameMap() {
        return rptGetNameMap;
    }

    public void setRptGetNameMap(Map<String, String> rptGetNameMap) {
        this.rptGetNameMap = rptGetNameMap;
    }

    public Map<String, String> getRptGetOrgMap() {
        return rptGetOrgMap;
    }

    public void setRptGetOrgMap(Map<String, String> rptGetOrgMap) {
        this.rptGetOrgMap = rptGetOrgMap;
    }

    /**
     * Kept as a List, so it keeps insertion order and can hold the same name twice, unlike the map
     * keys.
     */
    public List<String> getAllKeys() {
        return allKeys;
    }

    public void setAllKeys(List<String> allKeys) {
        this.allKeys = allKeys;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }

    public Map<String, String> getRptUrlMap() {
        return rptUrlMap;
    }

    public void setRptUrlMap(Map<String, String> rptUrlMap) {
        this.rptUrlMap = rptUrlMap;
    }

    /**
     * This is a boxed Long that stays null until set, so unboxing it before setBcmperiod runs
     * throws a NullPointerException.
     */
    public Long getBcmperiod() {
        return bcmperiod;
    }

    public void setBcmperiod(Long bcmperiod) {
        this.bcmperiod = bcmperiod;
    }

    public Map<Long, String> getRptTypeMap() {
        return rptTypeMap;
    }

    public void setRptTypeMap(Map<Long, String> rptTypeMap) {
        this.rptTypeMap = rptTypeMap;
    }

    /**
     * The same list object is returned each time, so callers can append exceptions while a run
     * goes on and read them all afterwards.
     */
    public List<KDBizException> getKdBizExceptions() {
        return kdBizExceptions;
    }

    public void setKdBizExceptions(List<KDBizException> kdBizExceptions) {
        this.kdBizExceptions = kdBizExceptions;
    }
}
