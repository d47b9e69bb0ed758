/*
 * Holds tax-bill output: a raw bill list, FileDesc entries keyed by Object, attachment lists keyed
 * by Long and one upload item. All four fields start null until their setters run.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

public class TaxBillOutputData  {
	/**
	 * This is a raw List, so elements come back as Object and need a cast.
	 */
	List billList;
	Map<Object, FileDesc> billFileMap;
	Map<Long, List<Attach>> attachMap;
	FileUploadItem fileUploadItem;

	
	public List getBillList() {
		return billList;
	}

	public void setBillList(List billList) {
		this.billList = billList;
	}

	public Map<Object, FileDesc> getBillFileMap() {
		return billFileMap;
	}

	/**
	 * Stores the map that getBillFileMap returns.
	 */
	public void setBillFileNameMap(Map<Object, FileDesc> billFileMap) {
		this.billFileMap = billFileMap;
	}

	public Map<Long, List<Attach>> getAttachMap() {
		return attachMap;
	}

	public void setAttachMap(Map<Long, List<Attach>> attachMap) {
		this.attachMap = attachMap;
	}

	public FileUploadItem getFileUploadItem() {
		return fileUploadItem;
	}

	public void setFileUploadItem(FileUploadItem fileUploadItem) {
		this.fileUploadItem = fileUploadItem;
	}

	
}
