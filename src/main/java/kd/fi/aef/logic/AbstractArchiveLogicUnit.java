/*
 * Defines the fixed sequence that every archive logic unit follows, while subclasses supply the
 * data and the handling of each row. doAction stores the context and derives print template ids
 * and upload flags from it. It then picks a document server handler by upload way and prepares the
 * data, taking the list form first and the map form only if the list is empty. Each row goes to
 * the subclass as a RowResult, which can lead to attachment uploads and adds archive objects to
 * contextData. After that come the batch upload and the save and after-save hooks. The upload,
 * reverse and file-info helpers share the context, the flags and contextData, so they only make
 * sense after doAction has set them.
 */
package kd.fi.aef.logic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

/**
 * 档案处理逻辑单元抽象类
 */
public abstract class AbstractArchiveLogicUnit {
    /**
     * Distributed cache for the archive module, shared by all units.
     */
    protected final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    /**
     * Null until execute runs initDocumentServerHandler; every upload, notice and reverse call
     * goes through it.
     */
    protected IDocumentServerHandler documentServerHandler;
    
    /**
     * Collects archive objects from row results and file path records from successful uploads, for
     * the save step and saveFilePath.
     */
    protected ContextData contextData = new ContextData();
    protected Map<Long, List<Attach>> attachMap;

    /**
     * 归档失败的数据
     */
    protected List<DynamicObject> errDyns=new ArrayList<>(16);
    //附件上传文件id与单据文件id的map
    protected Map<Object, FileDesc> billFileMap = new HashMap<>(100);
    
    /**
     * uploadAttachments fills this one item for every attachment, so a subclass must assign it
     * before any row needs attachment upload.
     */
    protected FileUploadItem fileUploadItem;
    
    /**
     * Set when the unit is constructed, not when doAction runs.
     */
    protected Date currentDate = new Date();
    
    protected String billName;
    // 公共复用资源参数
    public static final String NAME = "name";
    public static final String NUMBER = "number";

    public static final String DATASOURCE = "cangqiong";
    
    //归档上下文内容，有些内容是方法可以直接拼凑过来的，但有些变量会在处理单条结果中被覆盖(如result.getArchiveObject()),无法在方法间共享需要外部调用者补充到上下文中
    protected ArchiveContext context;
    /**
     * User, tenant and account are read from the current request when the unit is constructed, so
     * the unit must be created on the thread serving that request.
     */
    protected Long userId = UserServiceHelper.getCurrentUserId();
    protected String tenantId = RequestContext.get().getTenantId();
    protected String accountId = RequestContext.get().getAccountId();

    //实施文件中心返回状态码
    private static String SUCCESSCODE = "0000";
    
    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);
  //单据ID和单据打印ID和转换类型的对象
    protected Map<Long,PrintIdandType> billIdAndPrintIdMap;
    /**
     * Set only when the context carries a print sample id; otherwise it stays null.
     */
    protected String printId;
    protected String flag;
    /**
     * Read from the multarchive system parameter in initAbstractArchiveLogicUnit.
     */
    protected boolean multarchive;
    /**
     * True only for a reverse run (isReverse "2") with upload way "5" or "6", or with upload way
     * "3" when the archivetoxinghan parameter is on; uploadFile and noticeArchive then skip the
     * server upload.
     */
    protected boolean isNotNeedUploadFile;
    /**
     * When true, the set*RelatedInfo helpers keep the URL as the file path and download nothing.
     */
    protected boolean archiveByFilePath;
    
  //初始化业务单元的元服务
	public void initAbstractArchiveLogicUnit() {
		// Reads context, so doAction must assign it first. An explicit print sample id wins.
		// Without one, only isReverse "1" builds billIdAndPrintIdMap: for report forms and tax
		// archives only a tax archive whose range JSON has taxarchivedata "bill" builds it, and
		// for other bill types it is built when a template tag is present; in every other case the
		// map stays null.
		this.billName = LogicUtils.getBillName(context.getBillType());
		// 传入了打印模板参数时直接取打印模板
		if (StringUtils.isNotBlank(context.getPrintsampleId())) {
			printId = ArchiveSchemeHelper.queryPrintId(context.getPrintsampleId(), context.getPrintType());
		} else {
			if ("1".equals(context.getIsReverse())) {
	            // 报表及税务归档按各自规则取打印模板
	           if (JudgeBillType.isRptFrom(context.getBillType()) || JudgeBillType.isFinaceRpt(context.getBillType())
	        		   ||"tax".equals(context.getArchieveType())) {
                if ("tax".equals(context.getArchieveType())) {
                    // The range report JSON must parse to a map, or rangeMap.get throws a
                    // NullPointerException.
                    Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils
                            .fromJsonString(context.getArchiveRangeReport(), Map.class);
                    if ("bill".equals(rangeMap.get("taxarchivedata"))) {
                        List<PrintTemplate> templateList = SerializationUtils
                                .fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                        Set<Long> tempIds = new HashSet<>(context.getIds());
                        billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, context.getBillType(), tempIds);
                    }
                }
           }else {
        	   if (StringUtils.isNotBlank(context.getPrintTemplatetag())) {
                   List<PrintTemplate> templateList = SerializationUtils
                           .fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                   Set<Long> tempIds = new HashSet<>(context.getIds());
                   billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, context.getBillType(), tempIds);
               }  
		} 
	}
		}
		
		if ("2".equals(context.getIsReverse())) {
			// Each reverse run gets a new generated page id in the context.
			context.setPageId(DBServiceHelper.genStringId());
		}

		this.flag = LogicUtils.getFlag(context.getIsReverse());
		this.multarchive = SysParamConfig.getBoolean("multarchive");

		//判断是否需要上传当前档案关联单据,true为不需要,false反之
		this.isNotNeedUploadFile = "3".equals(context.getUploadWay()) && "2".equals(context.getIsReverse())
				&& SysParamConfig.getBoolean("archivetoxinghan");
		this.isNotNeedUploadFile = this.isNotNeedUploadFile
	            || ("5".equals(context.getUploadWay()) && "2".equals(context.getIsReverse()));
		this.isNotNeedUploadFile = this.isNotNeedUploadFile
	            || ("6".equals(context.getUploadWay()) && "2".equals(context.getIsReverse()));

		// Depends only on upload way "5" and the archivebyfilepath parameter, not on isReverse.
		this.archiveByFilePath = ("5".equals(context.getUploadWay()) && SysParamConfig.getBoolean("archivebyfilepath"));
	}

	/**
	 * 该方法为业务处理单元入口
	 * 
	 * @param context
	 */
	public void doAction(ArchiveContext context) throws Exception {
		// Must come before initialization, because initAbstractArchiveLogicUnit and execute read
		// the context field.
		this.context = context;
		// 加载元数据(档案方案)
		this.initAbstractArchiveLogicUnit();
		// Records the concrete subclass name as the current unit before the processing steps run.
		context.setCurUnit(this.getClass().getName());
		// 执行业务处理内容
		this.execute();
	}

	/**
	 * 业务处理过程
	 */
	private void execute() throws Exception {
		// 根据上传方式初始化不同的上传服务器处理类
		this.initDocumentServerHandler(context);
		// 获取准备数据（可拓展）
		Object prepareData = this.prePareDataObject();
		// -----------------------------------1.循环处理每一行数据，并剥离出与上级无关的数据存入map以便回调保存档案-----------------
		this.handleRowData(prepareData);
		// 批量上传处理
		this.getDocumentServerHandler().handleBatchUpload();
		// -----------------------------------2.保存档案数据（可拓展）-------------------------------------------------------
		this.saveArchiveRecords(context);
		// -----------------------------------3.归档后续处理（可拓展）-------------------------------------------------------
		this.afterSaveArchiveRecords(context);
	}

	protected IDocumentServerHandler getDocumentServerHandler() {
		return this.documentServerHandler;
	}

	public ContextData getContextData() {
		return contextData;
	}

	private void initDocumentServerHandler(ArchiveContext context) throws Exception {
		// The handler is chosen by upload way and initialized before any row is handled, because
		// attachment uploads during row handling already call it.
		this.documentServerHandler = LogicUtils.getDocumentServerByUploadWay(context.getUploadWay());
		this.documentServerHandler.initServer();
	}

	/**
	 * 处理每一行数据
	 * 
	 * @param prepareData
	 */
	@SuppressWarnings("unchecked")
	private void handleRowData(Object prepareData) {
		// When both prepare methods return nothing, prepareData is null, neither branch runs and
		// no row is handled, but the batch upload and save steps still run.
		RowResult result=null;
		if (prepareData instanceof List) {
			List<Object> list = (List<Object>) prepareData;
			for (int i = 0; i < list.size(); i++) {
				result = this.handleEachRowForList(list.get(i));
				handleEachRowResult(result);
			}
		} else if (prepareData instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) prepareData;
			for (Map.Entry<Object, Object> entry:map.entrySet()) {
				result = this.handleEachRowForMap(entry.getKey(), entry.getValue());
				handleEachRowResult(result);
			}
		}
	}

	/**
	 * 处理每行数据，包括上传附件和后续需要档案处理的数据
	 * @param result
	 */
	private void handleEachRowResult(RowResult result) {
		//是否需要后续处理
		if(!result.isNeedHandle()) {
			// Rows that need no handling get neither attachment upload nor archive object.
			return;
		}
		//---------------------1.处理附件(如不需要附件上传或reverse上传不需要附件则跳过)-----------------------------
		if (documentServerHandler.isneedattachfile(context.getIsArchieveAttach()) && "1".equals(context.getIsReverse())) {
			List<Attach> list = getAttachments(result, context);
			if(list != null && list.size()>0) {
				this.uploadAttachments(result,list,context);
			}
		}
		//----------------------2.处理档案对象例如：档案entryMap--------------------------------------------------
		if (result.getArchiveObject() != null) {
			// Only non-null archive objects are collected; the subclass's save step reads them
			// from contextData.
			contextData.getArchiveObjects().add(result.getArchiveObject());
		}
	}

	/**
	 * 后续处理可扩展
	 * 
	 * @param context
	 */
	protected void afterSaveArchiveRecords(ArchiveContext context) {

	}

	/**
	 * 档案保存前处理可扩展
	 */
	protected void beforeSaveArchiveRecords(ArchiveContext context) {

	}

    /**
     * Uploads one file and returns the server result. A failed result raises KDBizException with
     * the server's error code and message, while a null result is returned as it is. On success
     * with a URL, a path record is queued in contextData when the handler keeps path records.
     */
    public Result uploadFile(FileUploadItem fileUploadItem, String billName, String className, boolean isXmlFile) {
        // 重推且无需上传文件时: 上传单据XML时直接重推档案
        if ("2".equals(context.getIsReverse()) && isNotNeedUploadFile && isXmlFile) {
            // For a reverse run that needs no upload, a bill XML file is reversed on the server
            // instead of being uploaded.
            return this.reverse(fileUploadItem, billName, className);
        }
        // 兼容调用接口上传状态信息, 特殊处理单据XML
        if (isXmlFile) {
            // The file path is dropped for XML files before the upload.
            fileUploadItem.setFilePath(null);
        }
        Result result = this.documentServerHandler.uploadFile(fileUploadItem);
        if (result != null && !result.isSucceed()) {
            logger.error(String.format("[uploadFile][%s]%s AbstractArchiveLogicUnit uploadFile fail:%s", className,
                    billName, result.getErrorMessage()));

            throw new KDBizException(new ErrorCode(result.getErrorCcode(), result.getErrorMessage()));
        }
        //保存文件路径
        if (result != null && result.isSucceed() && StringUtils.isNotEmpty(result.getUrl())
                && getDocumentServerHandler().isNeedSaveArchivePathRecords()) {

            // The path record uses the current time, not currentDate, together with the bill id
            // and file name taken from the item.
            DynamicObject path = SaveArchiveUtils.getBillPathDynamicObject(result.getUrl(), context.getBillType(),
                    1, fileUploadItem.getBillId(), this.userId, fileUploadItem.getFileName(),
                    new Date());

            contextData.addFilePath(path);
        }

        return result;

    }

	/**
	 * 推送后的后续处理
	 */
	protected void afterHanle(ArchiveContext context) {

	}

	/**
	 * 保存档案可扩展
	 * 
	 * @param context
	 */
	protected void saveArchiveRecords(ArchiveContext context) {

	}

	/**
	 * 上传附件
	 */
	protected void uploadAttachments(RowResult result,List<Attach> attaches,ArchiveContext context) {
		// Only internal files are uploaded; the file name is the row key joined to the attachment
		// name, so key 1001 and "a.pdf" give "1001_a.pdf". gl_voucher always uses business type 2.
		// An IOException from the download becomes a KDBizException carrying the stack trace text.
		try {
			if (attaches != null) {
				for (Attach attach : attaches) {
					String url = attach.getUrl();
					if (attach.isInternalFile()) {
						fileUploadItem.setFileName(result.getCurrenKey().toString() + "_" + attach.getFileName());
						fileUploadItem.setBusinessType(
								"gl_voucher".equals(context.getBillType()) ? 2 : BusinessTypeUtils.getBusinessType(context.getBillType(), true));
						fileUploadItem.setBatchCode(context.getBatchcode());
						this.setAttachmentsRelatedInfo(fileUploadItem, url, null);
						this.uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
					}
				}
			}
		} catch (IOException e) {
			logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName,
					ExceptionUtils.getExceptionStackTraceMessage(e)));
			throw new KDBizException(
					String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。",
							"ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common", new Object[0]),
							billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
	}

	protected abstract List<Attach> getAttachments(RowResult result,ArchiveContext context);

	/**
	 * 处理每一行的Map数据
	 */
	protected abstract RowResult handleEachRowForMap(Object key,Object value);

	/**
	 * 处理每一行的List数据
	 * 
	 * @param row
	 */
	protected abstract RowResult handleEachRowForList(Object row);

	/**
	 * 准备处理数据，分支处理种类
	 * 
	 * @return
	 */
	private Object prePareDataObject() {
		// The map is prepared only when the list is null or empty; when both are empty the result
		// is null.
		Object returnObj = null;
		List<?> list = this.prepareListData();
		if (list != null && !list.isEmpty()) {//优先执行prepareListData
			returnObj = list;
		} else {//若为空，则尝试执行prePareMapData
			Map<String, ?> map = this.prePareMapData();
			if (map != null && !map.isEmpty()) {
				returnObj = map;
			}
		}
		return returnObj;
	}

	/**
	 * 准备MAP类型的数据
	 * 
	 * @return
	 */
	protected abstract Map<String, ?> prePareMapData();

	/**
	 * 准备List类型的数据
	 * 
	 * @return
	 */
	protected abstract List<?> prepareListData();
	
	

	/**
	 *保存文件与单据的关联关系
	 */
	protected void saveFilePath() {
        // Saves the queued path records in one call, and only when there are some and the handler
        // keeps path records.
        if (!contextData.getAllFilePaths().isEmpty() && this.getDocumentServerHandler().isNeedSaveArchivePathRecords()) {
			SaveServiceHelper.save(contextData.getAllFilePaths().toArray(new DynamicObject[0]));	
		}
	}

	/**
	 * 归档后的后续处理
	 */
	protected void noticeArchive(FileUploadItem fileUploadItem) {
		// 重推且无需上传文件时不发送通知
		if ("2".equals(context.getIsReverse()) && isNotNeedUploadFile) {
			// A reverse run that skips the upload sends no notice either; any other failed notice
			// raises KDBizException.
			return;
		}
        Result result = this.getDocumentServerHandler().sendNotice(fileUploadItem);
		if (result != null && !result.isSucceed()) {
			throw new KDBizException(result.getErrorMessage());
		}
	}

    /**
     * An item with no bill ids counts as success and never reaches the server.
     */
    protected Result reverse(FileUploadItem fileUploadItem, String billName, String className) {
        if (fileUploadItem == null || fileUploadItem.getBillidsMap() == null || fileUploadItem.getBillidsMap().size() == 0) {
            Result returnResult = new Result();
            returnResult.setSucceed(true);
            return returnResult;
        } else {
            Result result = getDocumentServerHandler().reverse(fileUploadItem);
            if (result != null && !result.isSucceed()) {
				// billidsMap的key以'.'分隔, 按后段映射前段
                Map<String, String> billidsMap = fileUploadItem.getBillidsMap();
                // Every key must have the form "front.back" with distinct back parts; otherwise
                // split or toMap throws. Example: key "100.200" maps "200" to "100".
                Map<String, String> idsMap =
                    billidsMap.keySet().stream().collect(Collectors.toMap(key -> key.split("\\.")[1], key -> key.split("\\.")[0]));
                List<Object> errorMapList = new ArrayList<>(billidsMap.size());
                // A list result holds per-bill failures: only rows whose billid is a known back
                // part become errors, with errorId set to the front part and the message prefixed
                // by the billidsMap value for the full key.
                if (result.getData() != null && result.getData() instanceof List) {
                    // 返回单据校验失败结果
					List<Map<String, String>> data = (List<Map<String, String>>)result.getData();
                    for (Map<String, String> row : data) {
                        String key = row.get("billid");
                        String value = row.get("message");
                        if (idsMap.containsKey(key)) {
                            logger.error(String.format("[reverse][%s]%s AbstractArchiveLogicUnit reverse fail:%s-%s", className,
                                billName, key, value));
                            Map<String, Object> errorMap = new HashMap<>(2);
                            errorMap.put("errorId", idsMap.get(key));
                            errorMap.put("errorMessage",
                                String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common",
                                    new Object[0]), billidsMap.get(idsMap.get(key) + '.' + key), value));
                            errorMapList.add(errorMap);
                        }
                    }
                } else {
					// 返回重推失败结果
                    for (Map.Entry<String, String> entry : billidsMap.entrySet()) {
                        Map<String, Object> errorMap = new HashMap<>(2);
						errorMap.put("errorId", idsMap.get(entry.getKey().split("\\.")[1]));
                        errorMap.put("errorMessage",
                            String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common",
                                new Object[0]), entry.getValue(), result.getErrorMessage()));
                        errorMapList.add(errorMap);
                    }
                }
                logger.error(String.format("[reverse][%s]%s AbstractArchiveLogicUnit reverse fail:%s-%s", className, billName,
                    result.getErrorCcode(), result.getErrorMessage()));
                // The collected error maps travel as the exception's arguments after the failure
                // is logged.
                throw new KDBizException(new ErrorCode(result.getErrorCcode(), result.getErrorMessage()), errorMapList.toArray());
            }
            return result;
        }
    }

	/**
	 * 根据参数设置信息
	 *
	 * @param fileUploadItem
	 * @param url
	 * @param fileDesc
	 * @throws IOException
	 */
	public void setAttachmentsRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc)
			throws IOException {
		// An empty URL leaves the item untouched. Otherwise the URL becomes the file path, and a
		// non-empty download replaces it with bytes, base64 and MD5, also recording size and MD5
		// in fileDesc when one is given; an empty download keeps the URL as the path.
		if (StringUtils.isEmpty(url)) {
			return;
		}
		fileUploadItem.setFilePath(url);
		if (!this.archiveByFilePath) {
			byte[] fileData = FileUtils.downLoadHttpsFile(url);
			// 如果文件为空，则不上传
			if (fileData.length > 0) {
				String md5 = FpyOperateUtil.fileMD5(fileData);
				fileUploadItem.setFilebase64(LogicUtils.toBase64(fileData));
				fileUploadItem.setFileMD5(md5);
				fileUploadItem.setFileBytes(fileData);
				fileUploadItem.setFilePath(null);
				if (fileDesc != null) {
					fileDesc.setFilesize(fileData.length);
					fileDesc.setMd5(md5);
				}
			}
		}
	}

	public FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName,
	 			String period, String batchNumber, int businessType, String fileName, String url, FileDesc fileDesc,
	 			String institutionIssuesNo, String institutionIssuesName) throws IOException {
	 		// Builds the variant that also carries the institution issue number and name; the file
	 		// content is filled from the URL afterwards.
	 		FileUploadItem fileUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period,
	 				batchNumber, businessType, fileName, null, institutionIssuesNo, institutionIssuesName);
	 		setPrintFileRelatedInfo(fileUploadItem, url, fileDesc);
	 		return fileUploadItem;
	 	}

	public FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName,
			String period, String batchNumber, int businessType, String fileName, String url, FileDesc fileDesc)
			throws IOException {
		// Same as the overload above, but without the institution issue fields.
		FileUploadItem fileUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period,
				batchNumber, businessType, fileName, null);
		setPrintFileRelatedInfo(fileUploadItem, url, fileDesc);
		return fileUploadItem;
	}

	public void setPrintFileRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc)
			throws IOException {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// A bare config key query is turned into a temp file download path, so "configKey=x"
		// becomes "tempfile/download.do?configKey=x".
		if (url.startsWith("configKey=")) {
			url = "tempfile/download.do?" + url;
		}
		fileUploadItem.setFilePath(url);
		if (!this.archiveByFilePath) {
			byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
			if (pdfData.length > 0) {
				// 计算文件md5
				String md5 = FpyOperateUtil.fileMD5(pdfData);
				fileUploadItem.setFileMD5(md5);
				// 文件bytes
				fileUploadItem.setFileBytes(pdfData);
				fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
				fileUploadItem.setFilePath(null);
				if (fileDesc != null) {
					fileDesc.setFilesize(pdfData.length);
					fileDesc.setMd5(md5);
				}
			}
		}
	}

	/**
	 * Like the print variant but with no URL rewrite and no fileDesc, using the downloader that
	 * accepts any URL.
	 */
	public void setAnyFileRelatedInfo(FileUploadItem fileUploadItem, String url) throws IOException {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		fileUploadItem.setFilePath(url);
		if (!this.archiveByFilePath) {
			byte[] pdfData = FileUtils.downLoadAnyUrl(url);
			if (pdfData.length > 0) {
				// 计算文件md5
				String md5 = FpyOperateUtil.fileMD5(pdfData);
				fileUploadItem.setFileMD5(md5);
				// 文件bytes
				fileUploadItem.setFileBytes(pdfData);
				fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
				fileUploadItem.setFilePath(null);
			}
		}
	}

	protected void setTempFileRelatedInfo(FileUploadItem fileUploadItem, String url, FileDesc fileDesc)
			throws IOException {
		// Same steps as setPrintFileRelatedInfo without the configKey rewrite; open to subclasses
		// only.
		if (StringUtils.isEmpty(url)) {
			return;
		}
		fileUploadItem.setFilePath(url);
		if (!this.archiveByFilePath) {
			byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
			if (pdfData.length > 0) {
				// 计算文件md5
				String md5 = FpyOperateUtil.fileMD5(pdfData);
				fileUploadItem.setFileMD5(md5);
				// 文件bytes
				fileUploadItem.setFileBytes(pdfData);
				fileUploadItem.setFilebase64(LogicUtils.toBase64(pdfData));
				fileUploadItem.setFilePath(null);
				if (fileDesc != null) {
					fileDesc.setMd5(md5);
					fileDesc.setFilesize(pdfData.length);
				}
			}
		}
	}

}
