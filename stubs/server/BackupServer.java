package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the app's own backup server: a small HTTP server on loopback that keeps the
 * accounts given on its command line (email:password) with their subscribed flag, and stores each
 * user's uploads under dataFolder/uid/, served back under usr_bkups/uid/.
 * Usage: java server.BackupServer port dataFolder email:password...
 */
public class BackupServer
{
    public static class Account
    {
        public final String uid, email, createdAt;
        public String password;
        public boolean subscribed;

        Account(String uid, String email, String password)
        {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.createdAt = new Date().toString();
        }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public int requests;
    private final File data;
    private final HttpServer http;

    public BackupServer(int port, File data, String... accounts) throws IOException
    {
        this.data = data;
        for(String account : accounts)
        {
            String[] parts = account.split(":", 2);
            String uid = String.valueOf(this.accounts.size() + 1);
            this.accounts.put(uid, new Account(uid, parts[0], parts[1]));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException
    {
        String[] accounts = java.util.Arrays.copyOfRange(args, 2, args.length);
        BackupServer server = new BackupServer(Integer.parseInt(args[0]), new File(args[1]), accounts);
        System.out.println("Backup server on " + server.address());
    }

    public String address()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public File folder(String uid)
    {
        return new File(data, uid);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        requests++;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Account user = accounts.get(q.get(path.equals("/chgpass.php") ? "uid" : "id"));
        try
        {
            if(path.equals("/login.php"))
            {
                Account found = null;
                for(Account a : accounts.values())
                    if(a.email.equals(q.get("email")) && a.password.equals(q.get("password")))
                        found = a;
                if(found == null)
                    json(ex, "{\"success\":0,\"error\":1,\"error_msg\":\"Incorrect email or password!\"}");
                else
                    json(ex, "{\"success\":1,\"error\":0,\"uid\":\"" + found.uid + "\",\"email\":\"" + found.email
                            + "\",\"created_at\":\"" + found.createdAt + "\"}");
            }
            else if(path.equals("/chgpass.php"))
            {
                if(user == null)
                    json(ex, "{\"success\":0,\"error\":2}");
                else if(!user.password.equals(q.get("oldpassword")))
                    json(ex, "{\"success\":0,\"error\":3}");
                else
                {
                    user.password = q.get("newpassword");
                    json(ex, "{\"success\":1,\"error\":0}");
                }
            }
            else if(path.startsWith("/usr_bkups/"))
            {
                File file = new File(data, path.substring("/usr_bkups/".length()));
                if(!file.isFile())
                    send(ex, 404, new byte[0]);
                else
                {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    send(ex, 200, Files.readAllBytes(file.toPath()));
                }
            }
            else if(user == null)
            {
                send(ex, 404, new byte[0]);
            }
            else if(path.equals("/subscribe.php") || path.equals("/unsubscribe.php"))
            {
                user.subscribed = path.equals("/subscribe.php");
                json(ex, "{\"success\":1,\"error\":0}");
            }
            else if(path.equals("/issubsd.php"))
            {
                json(ex, "{\"success\":1,\"subscribed\":" + (user.subscribed ? 1 : 0) + "}");
            }
            else if(path.equals("/upload.php"))
            {
                File file = new File(folder(user.uid), q.get("name"));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), read(ex.getRequestBody()));
                json(ex, "{\"success\":1,\"error\":0}");
            }
            else if(path.equals("/piclist.php"))
            {
                String[] names = new File(folder(user.uid), "pics").list();
                StringBuilder list = new StringBuilder("[");
                for(String name : new TreeSet<>(java.util.Arrays.asList(names == null ? new String[0] : names)))
                    list.append(list.length() > 1 ? "," : "").append('"').append(name).append('"');
                json(ex, list.append("]").toString());
            }
            else
                send(ex, 404, new byte[0]);
        }
        catch(RuntimeException e)
        {
            send(ex, 500, new byte[0]);
        }
    }

    private void json(HttpExchange ex, String body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException
    {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        try(OutputStream out = ex.getResponseBody())
        {
            if(!head)
                out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<>();
        if(raw != null)
            for(String pair : raw.split("&"))
            {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }
}
