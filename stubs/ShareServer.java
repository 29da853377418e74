package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the share server behind https://sonar-app.example/: keeps uploaded files in a
 * folder and lists them as INI sections. It speaks HTTPS with the key in a PKCS12 key store.
 * Run: java stubs/ShareServer.java PORT FOLDER KEYSTORE PASSWORD
 */
public class ShareServer
{
    private final HttpsServer server;
    private final File folder;

    public ShareServer(int port, File folder, File keyStore, String password) throws Exception
    {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore))
        {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/inf.php", this::list);
        server.createContext("/share_files/", this::download);
        server.createContext("/upload.php", this::upload);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** inf.php?ext=xff|csv: one section per kept file of that kind. */
    private void list(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getQuery();
        String ext = "." + (query == null ? "" : query.replace("ext=", ""));
        StringBuilder ini = new StringBuilder();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(ext));
        for (File file : files == null ? new File[0] : files)
        {
            String[] point = {"0", "0", "0"};
            if (ext.equals(".csv"))
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                    if (line.split(",").length >= 3 && !line.toLowerCase().contains("latitude"))
                    {
                        point = line.trim().split(",");
                        break;
                    }
            ini.append('[').append(file.getName()).append("]\r\n")
                    .append("lt=").append(point[0]).append("\r\nln=").append(point[1]).append("\r\ndp=").append(point[2])
                    .append("\r\nsz=").append(file.length()).append("\r\ntm=").append(file.lastModified() / 1000).append("\r\n");
        }
        reply(exchange, 200, ini.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** share_files/NAME: the kept file. */
    private void download(HttpExchange exchange) throws IOException
    {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile())
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        else
            reply(exchange, 404, new byte[0]);
    }

    /** upload.php: keeps the multipart part uploaded_file under its file name. */
    private void upload(HttpExchange exchange) throws IOException
    {
        List<String> type = exchange.getRequestHeaders().get("Content-Type");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + (type == null ? "" : type.get(0).replaceFirst(".*boundary=", ""));
        int part = text.indexOf("name=\"uploaded_file\"");
        int nameStart = text.indexOf("filename=\"", part) + 10;
        int dataStart = text.indexOf("\r\n\r\n", part) + 4;
        int dataEnd = text.indexOf("\r\n" + boundary, dataStart);
        if (part < 0 || nameStart < 10 || dataStart < 4 || dataEnd < 0)
        {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String name = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName();
        Files.write(new File(folder, name).toPath(), text.substring(dataStart, dataEnd).getBytes(StandardCharsets.ISO_8859_1));
        reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception
    {
        new ShareServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
        System.out.println("Share server on https://127.0.0.1:" + args[0] + "/ keeping " + args[1]);
    }
}
