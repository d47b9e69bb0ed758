/*
 * Holds the results of one output run as a mutable bean: a list of Bill objects, FileDesc entries
 * keyed by Object, a set of Object ids named errIds, attachment lists keyed by Object, some text
 * fields and one FileUploadItem. No field has an initializer, so every getter returns null until
 * its setter runs. Each setter stores the caller's reference as given.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class FacardOutputData {
	List<Bill> billList;
	/**
	 * Keys are typed Object, so lookups must use the same key class that filled the map; a Long
	 * and an Integer of equal value are different keys.
	 */
	Map<Object, FileDesc> billFileMap;
	Set<Object> errIds;

	Map<Object, List<Attach>> attachMap;
	String description;
	String billName;
	FileUploadItem fileUploadItem;
	String xmlFileName;

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}

	public List<Bill> getBillList() {
		return billList;
	}

	public void setBillList(List<Bill> billList) {
		this.billList = billList;
	}

	public Map<Object, FileDesc> getBillFileMap() {
		return billFileMap;
	}

	public void setBillFileMap(Map<Object, FileDesc> billFileMap) {
		this.billFileMap = billFileMap;
	}

	public Set<Object> getErrIds() {
		return errIds;
	}

	public void setErrIds(Set<Object> errIds) {
		this.errIds = errIds;
	}

	public Map<Object, List<Attach>> getAttachMap() {
		return attachMap;
	}

	public void setAttachMap(Map<Object, List<Attach>> attachMap) {
		this.attachMap = attachMap;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FileUploadItem getFileUploadItem() {
		return fileUploadItem;
	}

	public void setFileUploadItem(FileUploadItem fileUploadItem) {
		this.fileUploadItem = fileUploadItem;
	}

	public String getXmlFileName() {
		return xmlFileName;
	}

	public void setXmlFileName(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

}
