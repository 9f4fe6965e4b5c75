// Stand-in for the photo FTP servers (ftp.upload.example, ftp.photoserver.example), for local runs and tests;
// not the real server. One user FTP_USER / FTP_PASSWORD with write permission; passive mode on 127.0.0.1.
package expressstub;

import java.io.File;
import java.util.List;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpStub {
    private static FtpServer server;
    private static File home;

    private FtpStub() {}

    /** Starts (or restarts) on 127.0.0.1:port with the user's home in homeDir, creating FotoLetture2/2025 and /2023. */
    public static synchronized FtpServer start(int port, File homeDir) throws FtpException {
        stop();
        home = homeDir.getAbsoluteFile();
        new File(home, "FotoLetture2/2025").mkdirs();
        new File(home, "FotoLetture2/2023").mkdirs();
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = umf.createUserManager(); // no user file: kept in memory
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        um.save(user);
        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", lf.createListener());
        sf.setUserManager(um);
        server = sf.createServer();
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The FTP user's home folder; uploads land in home()/FotoLetture2/2025 and /2023. */
    public static synchronized File home() {
        return home;
    }
}
