package server;
/* Stand-in for the outside GX archive system of upload way 4 (GXDocumentServerHandler) on 127.0.0.1 with free ports:
 * a real Apache FtpServer that keeps the files in the folder, and the SOAP notice endpoint (timerInterfaceService). */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;

/**
 * The FTP user is the one of aef_serviceconfig. The notice endpoint reads the request XML in the envelope's param:
 * tellCanParsing answers return "0" when filepath holds Info.xml, UploadEnd.txt and ProcEnd.txt, else "1";
 * sendReArchive answers "0" and gives the vouchers back when each voucherid stands in a received Info.xml of its retype
 * (doctype, vouchertoken) and was not given back before, else "1". received() has one line per stored file
 * ("ftp <path> <bytes>") and per notice ("notice <servername> <filepath> <return>"; a re-archive: "notice sendReArchive
 * <billtype> <billids> <return>").
 */
public class GxArchiveServer extends LoopbackServer {
    private static final Pattern PARAM = Pattern.compile("<param>\\s*<!\\[CDATA\\[(.*)]]>\\s*</param>", Pattern.DOTALL);
    private static final Pattern VOUCHERID = Pattern.compile("<voucherid>([^<]*)</voucherid>");
    private final FtpServer ftp;
    private final Listener listener;
    /** "<doctype> <vouchertoken>" of the vouchers given back by sendReArchive. */
    private final Set<String> givenBack = new HashSet<>();

    private GxArchiveServer(File folder, String username, String password) {
        super(folder, "/");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(users);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
                FtpFile file = session.getFileSystemView().getFile(request.getArgument());
                received.add("ftp " + file.getAbsolutePath() + " " + file.getSize());
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        ftp = factory.createServer();
        try {
            users.save(user);
            ftp.start();
        } catch (FtpException e) {
            throw new IllegalStateException("GX stand-in does not start", e);
        }
        listen();
    }

    public static GxArchiveServer start(File folder, String username, String password) {
        return new GxArchiveServer(folder, username, password);
    }

    public int getFtpPort() {
        return listener.getPort();
    }

    /** The notice web service URL (system parameter gxwebipport). */
    public String getNoticeUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/webservices/SIIT_TIMER_COMMONINTERFACE.asmx";
    }

    @Override
    public void stop() {
        super.stop();
        ftp.stop();
    }


    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** "0" when every voucher of the request is held (received in an Info.xml of its type, not given back yet), else "1". */
    private synchronized String reArchive(String request) throws IOException {
        String type = tag(request, "retype");
        Set<String> held = new HashSet<>();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path info : paths.filter(p -> p.endsWith("Info.xml")).collect(Collectors.toList())) {
                String xml = new String(Files.readAllBytes(info), StandardCharsets.UTF_8);
                if (type.equals(tag(xml, "doctype"))) {
                    for (Matcher v = Pattern.compile("<vouchertoken>([^<]*)</vouchertoken>").matcher(xml); v.find(); ) {
                        held.add(type + " " + v.group(1).trim());
                    }
                }
            }
        }
        held.removeAll(givenBack);
        Set<String> asked = new HashSet<>();
        for (Matcher v = VOUCHERID.matcher(request); v.find(); ) {
            asked.add(type + " " + v.group(1).trim());
        }
        if (!held.containsAll(asked)) {
            return "1";
        }
        givenBack.addAll(asked);
        return "0";
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        Matcher m = PARAM.matcher(new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8));
        String request = m.find() ? m.group(1) : "";
        String servername = tag(request, "servername");
        String filepath = tag(request, "filepath");
        File dir = new File(folder, filepath);
        String code;
        if ("tellCanParsing".equals(servername)) {
            code = new File(dir, "Info.xml").isFile() && new File(dir, "UploadEnd.txt").isFile() && new File(dir, "ProcEnd.txt").isFile() ? "0" : "1";
        } else {
            code = "sendReArchive".equals(servername) ? reArchive(request) : "2";
        }
        StringBuilder ids = new StringBuilder();
        for (Matcher v = VOUCHERID.matcher(request); v.find(); ) {
            ids.append(ids.length() == 0 ? " " : ",").append(v.group(1));
        }
        received.add("notice " + servername + " " + (filepath.isEmpty() ? tag(request, "retype") + ids : filepath) + " " + code);
        byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:timerInterfaceServiceResponse xmlns:ns2=\"http://webservice.timer.siit.com/\"><return>" + code
                + "</return></ns2:timerInterfaceServiceResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
