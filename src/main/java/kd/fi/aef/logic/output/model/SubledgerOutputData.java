/*
 * Holds subledger export data: two maps from Long account id to a name and to a number, a list of
 * string-to-string maps named xmlInfos, period, account book and institution-issues strings, text
 * fields, a flag string and one FileUploadItem. The two maps and the list start empty, while every
 * String and the FileUploadItem start null. Only the two institutionIssues fields are private. The
 * other fields have package access, so code in this package can read or write them without the
 * accessors.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.aef.logic.model.FileUploadItem;

public class SubledgerOutputData {

	/**
	 * accountIdAndName and accountIdAndNumber are separate maps, so an id put into one is not
	 * added to the other; look both up with the same Long id.
	 */
	private Map<Long,String> accountIdAndName = new HashMap<Long,String>();
	
	private Map<Long,String> accountIdAndNumber = new HashMap<Long,String>();
	
	 /**
	  * Each element is its own map, and the list keeps insertion order and accepts duplicates.
	  */
	 private List<Map<String, String>> xmlInfos = new ArrayList<Map<String, String>>();
	
	String periodName;

	String periodNumber;

	String accountBookNo;

	String accountBookName;
	
	//核算项目组织编号
	private String institutionIssuesNo;
	
	//核算项目组织名称
	private String institutionIssuesName;
	
	String billName;
	
	String xmlFileDesc;

	String xmlDesc;
	
	/**
	 * Held as a String with no default, so it is null until setFlag runs.
	 */
	String flag;
	
	FileUploadItem fileUploadItem;
	public String getInstitutionIssuesNo() {
		return institutionIssuesNo;
	}

	public void setInstitutionIssuesNo(String institutionIssuesNo) {
		this.institutionIssuesNo = institutionIssuesNo;
	}

	public String getInstitutionIssuesName() {
		return institutionIssuesName;
	}

	public void setInstitutionIssuesName(String institutionIssuesName) {
		this.institutionIssuesName = institutionIssuesName;
	}
	public FileUploadItem getFileUploadItem() {
		return fileUploadItem;
	}

	public void setFileUploadItem(FileUploadItem fileUploadItem) {
		this.fileUploadItem = fileUploadItem;
	}

	public Map<Long, String> getAccountIdAndName() {
		return accountIdAndName;
	}

	public void setAccountIdAndName(Map<Long, String> accountIdAndName) {
		this.accountIdAndName = accountIdAndName;
	}

	public Map<Long, String> getAccountIdAndNumber() {
		return accountIdAndNumber;
	}

	public void setAccountIdAndNumber(Map<Long, String> accountIdAndNumber) {
		this.accountIdAndNumber = accountIdAndNumber;
	}

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public String getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}

	public String getAccountBookNo() {
		return accountBookNo;
	}

	public void setAccountBookNo(String accountBookNo) {
		this.accountBookNo = accountBookNo;
	}

	public String getAccountBookName() {
		return accountBookName;
	}

	public void setAccountBookName(String accountBookName) {
		this.accountBookName = accountBookName;
	}



	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}



	public String getXmlFileDesc() {
		return xmlFileDesc;
	}

	public void setXmlFileDesc(String xmlFileDesc) {
		this.xmlFileDesc = xmlFileDesc;
	}

	

	public String getXmlDesc() {
		return xmlDesc;
	}

	public void setXmlDesc(String xmlDesc) {
		this.xmlDesc = xmlDesc;
	}



	/**
	 * Returns the held list itself, so adding to it changes this object's data.
	 */
	public List<Map<String, String>> getXmlInfos() {
		return xmlInfos;
	}

	public void setXmlInfos(List<Map<String, String>> xmlInfos) {
		this.xmlInfos = xmlInfos;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

}
