/*
 * Moves archive files between remote sources, local working folders and zip bundles. Bytes come
 * from HTTP URLs, temp-file-cache URLs, the attachment file service or print output. Working
 * folders sit under the "user.home" configuration path and are keyed by the current account and
 * user; each get...Dir method creates its folder if it is absent. XBRL is extracted from OFD or
 * PDF files into these folders, and the export methods then zip a folder's top-level files and
 * delete the folder. The print helpers pick the old note-print service or the new print-work
 * pipeline by an int type code and return bytes or a URL.
 */
package kd.fi.aef.common.util;

import api.VoucherFileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileUtils {
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Subfolder name under the per-user download folder, used by getElecLastDir for extracted XBRL
     * files.
     */
    private static final String elecDir = "elecDir";
    /**
     * Subfolder name under the pool folder; getPoolXbrlDir puts one folder per pageId below it.
     */
    private static final String xbrlDir = "xbrlDir";


    /**
     * 下载文件
     *
     * @param urlstr 路径
     * @return 文件
     * @throws IOException
     */
    public static byte[] downLoadAnyUrl(String urlstr) throws IOException {

        // The source is chosen by the shape of the string; a null urlstr fails with
        // NullPointerException at startsWith.
        byte[] data = null;
        if (urlstr.startsWith("http")) { //http地址
            // Strings carrying "configKey=" are read back through the temp file cache
            // (downLoadFileFromUrl); other http strings are opened as plain URL streams.
            if (urlstr.contains("configKey=")) {
                data = downLoadFileFromUrl(urlstr);
            } else {
                data = downLoadFromUrl(urlstr);
            }
        } else {  //文件服务器的地址
            data = downLoadHttpsFile(urlstr);
        }

        return data;
    }

    /**
     * @param url 打印文件地址
     * @return
     * @throws IOException
     */
    public static byte[] downLoadFromPrintUrl(String url) throws IOException {
        // The whole print file is buffered in memory; the stream is closed in finally even when
        // the copy throws, and the IOException then reaches the caller.
        InputStream inputStream = BosPrintServiceHelper.getFileInputStream(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, bos);
        } finally {
            closeInputStreamQuietly(inputStream);
        }
        return bos.toByteArray();
    }

    /**
     * 从Url中获取文件内容
     *
     * @param urlstr url
     * @return 文件字节
     * @throws IOException
     */
    public static byte[] downLoadFromUrl(String urlstr) throws IOException {
        URL url = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        url = new URL(urlstr);
        // openStream runs before the try, so a failed connection throws with nothing opened to
        // close.
        DataInputStream dataInputStream = new DataInputStream(url.openStream());
        try {
            IOUtils.copy(dataInputStream, bos);
        } finally {
            closeInputStreamQuietly(dataInputStream);
        }
        return bos.toByteArray();
    }


    /**
     * 获取下载文件的目录
     *
     * @return 目录
     */
    public static String getElecLastDir() {
        // The folder is AEFDOWNLOAD/<accountId><userId>/elecDir. It is created on demand, so
        // extractElecXBRL can write into it straight away.
        String lastDir = getSecondLastDir() + File.separator + elecDir;
        File file = getFile(lastDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return lastDir;
    }

    /**
     * 获取下载的电子文件
     *
     * @param urlstr 文件路径
     * @return 电子文件字节
     */
    public static byte[] getElecFile(String urlstr) {
        // Reads the whole local file into memory. On any failure, including a missing file, the
        // result is an empty array rather than an exception.
        File file = getFile(urlstr);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream dataInputStream = null;
        try {
            dataInputStream = new FileInputStream(file);
            IOUtils.copy(dataInputStream, bos);
        } catch (Exception e) {
            logger.error(e);
            // A file read in part is no content: callers take an empty result as no file.
            bos.reset();
        } finally {
            closeInputStreamQuietly(dataInputStream);
        }
        return bos.toByteArray();
    }

    public static String extractElecXBRL(String ofdFilePath, String ticketType, String uniqueCode) {
        // The file name joins the type, today's yyyyMMdd date and the code. For ticketType "inv"
        // and uniqueCode "A1" it gives elecDir/inv_<yyyyMMdd>_A1.xml.
        String date = DateUtil.format(new Date(), "yyyyMMdd");
        String fullPath = getElecLastDir() + File.separator + ticketType + "_" + date + "_" + uniqueCode + ".xml";
        try {
            // The extension check is case-sensitive. A path ending in neither ".ofd" nor ".pdf"
            // writes nothing, yet fullPath is still returned.
            if (ofdFilePath.endsWith(".ofd")) {
                VoucherFileUtil.extractXBRLFromOFD(ofdFilePath, fullPath);
            } else if (ofdFilePath.endsWith(".pdf")) {
                VoucherFileUtil.extractXBRLFromPDF(ofdFilePath, fullPath);
            }
        } catch (Exception e) {
            // Any extraction error becomes a KDBizException whose text carries the full stack
            // trace message.
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败{%s}。", "FileUtils_0", "fi-aef-common"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return fullPath;
    }

    public static String getPoolDir() {
        // Account id and user id are joined with no separator; account "100" and user "7" give
        // folder "1007" under ARCHIVEPOOL.
        String dirPath = ConfigurationUtil.getString("user.home") + File.separator + "ARCHIVEPOOL" + File.separator + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId();
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    public static String getPoolXbrlDir(String pageId) {
        // Each pageId gets its own XBRL folder under the pool. exportPool zips this folder and
        // then deletes it.
        String dirPath = getPoolDir() + File.separator + xbrlDir + File.separator + pageId;
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    public static String getLastXbrlDir() {
        // Returns the same per-account-and-user download folder as getSecondLastDir, creating it
        // if absent.
        return getSecondLastDir();
    }

    public static void zipSpecFile(String dirPath) {
        // The zip sits beside the folder it packs: "/x/batch" gives "/x/batch.zip". Because of
        // that, deleting the folder afterwards keeps the zip.
        String zipName = dirPath + ".zip";
        File zipFile = getFile(zipName);
        File zipDir = getFile(dirPath);
        File[] fileList = zipDir.listFiles();
        // listFiles gives null when dirPath is not a readable folder; that case and an empty
        // folder both take the logging branch.
        if (null != fileList && fileList.length > 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                // The source folder is kept: the error goes to the caller before the delete below.
                logger.error("文件压缩失败", e);
                throw e;
            }
        } else {
            logger.info(String.format("压缩的目标文件夹为空，%s", dirPath));
        }
        // Reached both after a successful zip and when the folder was empty, so the source folder
        // is gone in either case.
        deleteFile(dirPath);
    }

    /**
     * 压缩下载目录，返回压缩文件路径
     *
     * @param socialcreditcode 压缩文件名称的一部分
     * @return
     */
    public static Map<String, String> exportNew(String socialcreditcode) {
        Map<String, String> exportResult = new HashMap<>();
        // The zip is placed in the AEFDOWNLOAD root, outside the per-user folder deleted below, so
        // it outlives that delete.
        String zipFilePath = getXbrlTempPath(socialcreditcode);
        File zipFile = getFile(zipFilePath);
        String zipDirPath = getSecondLastDir();
        File zipDir = getFile(zipDirPath);
        File[] fileList = zipDir.listFiles();
        if (null != fileList && fileList.length != 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                // The source folder is kept: the error goes to the caller before the delete below.
                logger.error("文件压缩失败", e);
                throw e;
            }
            // Callers find the zip under key "fileName". An empty folder leaves the map empty,
            // which is how "nothing exported" is reported.
            if (zipFile.exists()) {
                exportResult.put("fileName", zipFile.getPath());
            }
            deleteFile(zipDirPath);
            logger.info("文件压缩结果{}", SerializationUtils.toJsonString(exportResult));
        } else {
            logger.info(String.format("导出的文件为空，%s", zipDirPath));// 文件为空则只删除文件夹。
            deleteFile(zipDirPath);
        }
        return exportResult;
    }

    private static void zipFiles(File[] srcFiles, File zipFile) {
        // The zip file is created up front; an existing file of the same name is reused and
        // overwritten by the stream below.
        if (!zipFile.exists()) {
            try {
                // createNewFile returns false if the file appeared between the exists check and
                // this call; that is treated as an invalid file.
                if (!zipFile.createNewFile()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("创建文件出错，文件%s不合法。", "FileUtils_3", "fi-aef-common"),
                            zipFile.getAbsolutePath()));
                }
            } catch (IOException e) {
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        }

        // Resources close in reverse order, so the ZipOutputStream finishes the archive before the
        // underlying file stream closes.
        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            for (File srcFile : srcFiles) {
                // A subfolder such as elecDir holds working files of a run, not files to pack.
                if (srcFile.isDirectory()) {
                    continue;
                }
                try (FileInputStream fileInputStream = new FileInputStream(srcFile)) {
                    // Entries use bare file names with no folder part, so the archive is flat;
                    // names cannot clash because they come from one folder listing.
                    ZipEntry zipEntry = new ZipEntry(srcFile.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    // Copies in 1024-byte chunks until read returns -1, so large files are never
                    // held whole in memory.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }
                    zipOutputStream.closeEntry();
                }
            }
        } catch (IOException e) {
            logger.error(e);
            // The half-written zip is no result.
            zipFile.delete();
            throw new KDBizException(e.getMessage());
        }
    }

    private static String getXbrlTempPath(String socialcreditcode) {
        // Shared download root with no account or user part; the timestamp in the name keeps
        // successive exports apart.
        String dirPath = ConfigurationUtil.getString("user.home") + File.separator + "AEFDOWNLOAD";
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Produces a name like AEFDOWNLOAD/receiver_<code>_<millis>.zip.
        return dirPath + File.separator + "receiver_" + socialcreditcode + "_" + System.currentTimeMillis() + ".zip";
    }

    private static void zipFile(String[] files, ZipOutputStream out, String dirName) {
        try {
            for (String fileName : files) {
                File file = getFile(fileName);
                String path = file.getAbsolutePath();
                if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    if (null != listFiles) {
                        String[] tempFiles = new String[listFiles.length];
                        int i = 0;
                        for (File tempFile : listFiles) {
                            tempFiles[i++] = tempFile.getAbsolutePath();
                        }
                        zipFile(tempFiles, out, dirName);
                    }
                } else {
                    int dirIndex = -1;
                    if (path.contains(dirName)) {
                        dirIndex = path.indexOf(dirName);
                    }
                    if (dirIndex == -1) {
                        return;
                    }
                    path = path.substring(dirIndex);
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        ZipEntry entry = new ZipEntry(path);
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int n = 0;
                        byte[] buf = new byte[1024];
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        out.closeEntry();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static String getSecondLastDir() {
        // Per-user download root AEFDOWNLOAD/<accountId><userId>. getElecLastDir, getLastXbrlDir
        // and exportNew all build on it, so exportNew packs whatever those writers left here.
        String dirPath = ConfigurationUtil.getString("user.home") + File.separator + "AEFDOWNLOAD" + File.separator + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId();
        File file = getFile(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    public static String getXbrlWriteDir(String path) {
        // Treats path as a folder and creates it with any parents; the argument is returned
        // unchanged.
        File file = getFile(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 解析OFD或PDF文件中的xbrl文件
     *
     * @param ofdFilePath
     * @param xbrlPath
     */
    public static void extractXBRL(String ofdFilePath, String xbrlPath) {
        // Same OFD/PDF dispatch as extractElecXBRL, but the caller chooses the output path and
        // nothing is returned. Other extensions are silently ignored.
        try {
            if (ofdFilePath.endsWith(".ofd")) {
                VoucherFileUtil.extractXBRLFromOFD(ofdFilePath, xbrlPath);
            } else if (ofdFilePath.endsWith(".pdf")) {
                VoucherFileUtil.extractXBRLFromPDF(ofdFilePath, xbrlPath);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败{%s}。", "FileUtils_0", "fi-aef-common"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    public static Map<String, String> exportPool(String socialCreditCode, String pageId) {
        Map<String, String> exportResult = new HashMap<>();
        // The zip goes in the pool root rather than in the pageId folder, so the delete at the end
        // does not remove it.
        String zipFilePath = getPoolDir() + File.separator + "receiver_" + socialCreditCode + "_" + System.currentTimeMillis() + ".zip";
        File zipFile = getFile(zipFilePath);
        // Creates the pageId folder when absent, so a page with no prior output yields an empty
        // listing and an empty result map.
        String zipDirPath = getPoolXbrlDir(pageId);
        File zipDir = getFile(zipDirPath);
        File[] fileList = zipDir.listFiles();
        if(null != fileList && fileList.length != 0) {
            try {
                zipFiles(fileList, zipFile);
            } catch (Exception e) {
                // The source folder is kept: the error goes to the caller before the delete below.
                logger.error("文件压缩失败", e);
                throw e;
            }
            if(zipFile.exists()) {
                exportResult.put("fileName", zipFile.getPath());
            }
            deleteFile(zipDirPath);
            logger.info("文件压缩结果{}", SerializationUtils.toJsonString(exportResult));
        } else {
            logger.info(String.format("导出的文件为空，%s", zipDirPath));
            deleteFile(zipDirPath);
        }
        return exportResult;
    }

    /**
     * 删除文件或文件夹。
     *
     * @param deletePath
     */
    public static void deleteFile(String deletePath) {
        // A path that does not exist is a no-op rather than an error.
        File file = getFile(deletePath);
        if (file.exists()) {
            deleteKd(file);
        }
    }

    /**
     * Deletes depth-first: files in a folder first, then subfolders recursively, then the folder
     * itself. The first file that cannot be deleted throws and leaves the remaining items in
     * place.
     */
    public static void deleteKd(File file) {
        if (!file.isDirectory()) {
            // 非文件夹，直接删除
            if (!file.delete()) {// 删除文件失败，异常
                throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common"),
                        file.getAbsolutePath()));
            }
        } else if (file.isDirectory()) {
            // 文件夹，则先删除文件夹下的内容
            File[] fileList = file.listFiles();
            for (File delfile : fileList) {
                // 删除子文件
                if (!delfile.isDirectory()) {
                    if (!delfile.delete()) {// 删除文件失败，异常
                        throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common"),
                                delfile.getAbsolutePath()));
                    }
                } else if (delfile.isDirectory()) { // 递规的方式删除文件夹
                    deleteKd(delfile);
                }
            }
            if (!file.delete()) {// 删除文件失败，异常
                throw new KDBizException(String.format(ResManager.loadKDString("原文件%s无法删除。", "FileUtils_1", "fi-aef-common"),
                        file.getAbsolutePath()));
            }
        }
    }

    /**
     * 将字节数组写入文件。
     *
     * @param data
     * @param fileName
     */
    public static void writeToFile(byte[] data, String fileName) {
        // A null array logs and returns without touching the file. An empty array still creates or
        // truncates the file to zero bytes.
        if (null == data) {
            logger.error("writeToFile传入的字节数组为null");
            return;
        }
        // FileOutputStream truncates an existing file. A missing parent folder raises
        // FileNotFoundException, which is wrapped below.
        try (FileOutputStream fos = new FileOutputStream(getFile(fileName))) {
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("保存文件出错。", "FileUtils_2", "fi-aef-common"),
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 将 json 转化为 xbrl 文件字节。
     *
     * @return
     */
    public static byte[] json2Xbrl(String json, String configId) {
        // The full json is logged at info level on every call, so large inputs enlarge the log.
        logger.info("json2Xbrl参数[json：{}，configId：{}]", json, configId);
        byte[] xbrlBytes = null;
        try {
            String xbrlStr = VoucherFileUtil.json2Xbrl(json, configId);
            // A null string from the converter passes through as a null result rather than an
            // error; other strings are encoded as UTF-8.
            if (null != xbrlStr) {
                xbrlBytes = xbrlStr.getBytes("UTF-8");
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析xbrl文件失败{%s}。", "FileUtils_0", "fi-aef-common"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return xbrlBytes;
    }

    public static String saveAsUrl(InputStream in, String fileName) {
        // Stores the stream in the temp file cache and returns its URL. This overload passes 50 *
        // 100 = 5000 as the third argument.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().
                saveAsUrl(fileName, in, 50 * 100);
    }

    public static String saveAsUrl(byte[] bytes, String fileName) {
        // The byte-array overload passes 50 * 100 * 60 = 300000, sixty times the stream overload's
        // value. getPrintUrl stores old-template PDFs through this overload.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().
                saveAsUrl(fileName, bytes, 50 * 100 * 60);
    }

    /**
     * 从临时文件缓存的Url中获取文件内容
     *
     * @param urlstr url
     * @return 文件字节
     * @throws IOException
     */
    public static byte[] downLoadFileFromUrl(String urlstr) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // urlstr is the URL returned by saveAsUrl; the cache resolves it back to the stored
        // content.
        InputStream inputStream = cache.getInputStream(urlstr);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, bos);
        } finally {
            closeInputStreamQuietly(inputStream);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the copied bytes.
            closeOutputStreamQuietly(bos);
        }
        return bos.toByteArray();
    }

    /**
     * 从文件服务器下载文件。
     *
     * @param attachUrl
     * @return
     * @throws IOException
     */
    public static byte[] downLoadHttpsFile(String attachUrl) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService(); // 获取附件服务类
        // The attachment service writes the file into the in-memory stream; failures surface as
        // the service's own exceptions.
        attachmentFileService.download(attachUrl, outStream, null); // 从文件服务器获取文件流
        return outStream.toByteArray();
    }

    /**
     * 新模板,获取字节数组
     *
     * @param pageId
     * @param formId
     * @param templateId
     * @param pkIds
     * @param printType
     * @return
     */
    public static byte[] getNewPrintByte(String pageId,String formId,String templateId,List<Object> pkIds,String printType) {
        // Builds one PrintWork holding one PrintTask in the current print language. pageId is set
        // on both the work and the task.
        PrintWork work = new PrintWork();
        work.setPageId(pageId);
        work.setPrintLang(PrintContext.get().getLang());
        work.setExpType("1");
        PrintTask task = new PrintTask();
        task.setFormId(formId);
        task.setPageId(pageId);
        task.setPrintType(printType);
        task.setTplId(templateId);
        task.setPkIds(pkIds);

        work.add(task);
        List<String> urls = new ArrayList<>(2);
        // execPrint runs before the try below, so its failures reach the caller unwrapped. Only
        // failures while reading the file are wrapped with formId.
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        // Every produced attachment path is collected, but only the first one is read.
        for (PrtAttach.AttachDetail attachDetail : attachDetails) {
            urls.add(attachDetail.getFilePath());
        }
        try {
            // No attachment means no bytes: null is returned rather than an error.
            if (urls.size() <= 0) return null;
            InputStream inputStream = BosPrintServiceHelper.getFileInputStream(urls.get(0));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                IOUtils.copy(inputStream, bos);
            } finally {
                closeInputStreamQuietly(inputStream);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("%1$s获取新打印模板的pdf失败：%2$s", "ArchiveOpService_9", "fi-aef-opplugin"),
                    formId, ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(message);
        }

    }

    /**
     * Runs the same print request as getNewPrintByte but returns the first attachment path without
     * reading it, or null when none was produced.
     */
    private static String getNewPrintUrl(String pageId,String formId,String templateId,List<Object> pkIds,String printType){
            PrintWork work = new PrintWork();
            work.setPageId(pageId);
            work.setPrintLang(PrintContext.get().getLang());
            work.setExpType("1");
            PrintTask task = new PrintTask();
            task.setFormId(formId);
            task.setPageId(pageId);
            task.setPrintType(printType);
            task.setTplId(templateId);
            task.setPkIds(pkIds);

            work.add(task);
            List<String> urls = new ArrayList<>(2);
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
            for (PrtAttach.AttachDetail attachDetail : attachDetails) {
                urls.add(attachDetail.getFilePath());
            }
            return urls.size() == 0 ? null : urls.get(0);
    }

    public static byte[] getPrintByte(String pageId,String formId, String templateId,List<Object> pkIds,String printType,int type) {
        byte[] returnBytes = null;
        try {
            // Type 0 only logs and falls through, so the result is null. Any value other than 1 or
            // 2 also returns null without logging.
            if (type == 0) {
                //模板为空，记录日志。
                logger.error("参数pageId:{},formId：{},pkIds：{},templateId：{} 取不到打印模板，请检查模板是否被禁用。", pageId, formId, pkIds, templateId);
            }
            if (type == 1) {
                NotePrintService printService = new NotePrintService();
                // A null pkIds becomes a one-element list holding a placeholder Object so that
                // pkIds.get(0) works. An empty non-null list still fails there with
                // IndexOutOfBoundsException.
                if (pkIds == null) {
                    Object object = new Object();
                    pkIds = new ArrayList<>(1);
                    pkIds.add(object);
                }
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{}", pageId, formId, pkIds, templateId);
                // The old template prints a single PDF for the first primary key only; any further
                // keys are ignored.
                returnBytes = printService.createSinglePdf(pageId, formId, templateId, pkIds.get(0));
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId, returnBytes == null ? "null" : returnBytes.length);
            }
            if (type == 2) {
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId);
                // The new template sends the whole pkIds list to the print pipeline, unlike type
                // 1.
                returnBytes = getNewPrintByte(pageId,formId, templateId, pkIds,printType);
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId, returnBytes == null ? "null" : returnBytes.length);
            }
            return returnBytes;
        } catch (Exception e) {
            String templateParams = String.format(
                    ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s]", "FileUtils_4", "fi-aef-common"),
                    formId,
                    pkIds,
                    templateId);
            logger.error(templateParams + "。printerror:" + e);
            throw e;
        }
    }

    /**
     * 兼容新老模板，获取打印的URL
     * @param pageId
     * @param formId
     * @param templateId
     * @param pkIds
     * @param printType
     * @param type
     * @return
     */
    public static String getPrintUrl(String pageId,String formId, String templateId, List<Object> pkIds,String printType,int type) {
        String returnUrl = null;
        try {
            if (type == 0) {
                //模板为空，记录日志。
                logger.error("参数pageId:{},formId：{},pkIds：{},templateId：{} 取不到打印模板，请检查模板是否被禁用。", pageId, formId, pkIds, templateId);
            }
            if (type == 1) {
                NotePrintService printService = new NotePrintService();
                if (pkIds == null) {
                    Object object = new Object();
                    pkIds = new ArrayList<>(1);
                    pkIds.add(object);
                }
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{}", pageId, formId, pkIds, templateId);
                byte[] returnBytes = printService.createSinglePdf(pageId, formId, templateId, pkIds.get(0));
                // The PDF is stored in the temp file cache under "<pk>.pdf": primary key 123 gives
                // "123.pdf". The returned value is that cache URL.
                returnUrl = saveAsUrl(returnBytes,pkIds.get(0)+".pdf");
                logger.info("旧模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId, returnUrl);
            }
            if (type == 2) {
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId);
                // For the new template the result is the print service's file path, not a
                // temp-cache URL. downLoadFromPrintUrl reads such a path.
                returnUrl = getNewPrintUrl(pageId,formId, templateId, pkIds,printType);
                logger.info("新模板参数pageId:{},formId：{},pkIds：{},templateId：{},返回值：{}", pageId, formId, pkIds, templateId, returnUrl);
            }
            return returnUrl;
        } catch (Exception e) {
            String templateParams = String.format(
                    ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s]", "FileUtils_4", "fi-aef-common"),
                    formId,
                    pkIds,
                    templateId);
            logger.error(templateParams + "。printerror:" + e);
            throw e;
        }
    }

    /**
     * Accepts null. Any exception from close is swallowed, so it is fit for finally blocks where
     * the main error must not be masked.
     */
    public static void closeOutputStreamQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception ioe) {
        }
    }

    /**
     * Input counterpart of closeOutputStreamQuietly: null accepted, close failures discarded.
     */
    public static void closeInputStreamQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ioe) {
        }
    }

    private static File getFile(String path) {
        // Rebuilds the path as its folder part plus its name part before making the File:
        // "/tmp/a/b.zip" becomes "/tmp/a/" + "b.zip". Every path in this class passes through
        // here.
        return new File(FilenameUtils.getFullPath(path) + FilenameUtils.getName(path));
    }
}
