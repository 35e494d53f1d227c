/*
 * Stand-in for an FTP server (test use only: no FTP server library is served here). It listens on
 * 127.0.0.1, where a host/port setting points the app (e.g. CustomerScreen/FTPHost, FTPPort),
 * takes one login (user, password) and serves a local folder read-only: USER, PASS, SYST, TYPE,
 * PWD, CWD (folders below the root only), PASV, LIST (Unix "ls -l" lines), NLST, RETR, NOOP, QUIT;
 * any other command is answered 502. One client at a time; the commands it got: commands().
 */
package stubs.ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.TcpStandIn;

public class FtpServerStandIn extends TcpStandIn {

    private final File root;
    private final String user;
    private final String password;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    public FtpServerStandIn(File root, String user, String password) throws IOException {
        this.root = root.getCanonicalFile();
        this.user = user;
        this.password = password;
        start("ftp-stand-in");
    }

    /** The commands received so far (PASS with its argument hidden). */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    @Override
    protected void serve(InputStream stream, OutputStream output) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        File cwd = root;
        String givenUser = null;
        boolean loggedIn = false;
        ServerSocket pasv = null;
        reply(out, "220 FTP stand-in ready");
        String line;
        while ((line = in.readLine()) != null) {
            int sp = line.indexOf(' ');
            String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
            String arg = sp < 0 ? "" : line.substring(sp + 1);
            commands.add(cmd.equals("PASS") ? "PASS ***" : line);
            if (cmd.equals("USER")) {
                givenUser = arg;
                reply(out, "331 Password required");
            } else if (cmd.equals("PASS")) {
                // PASS without an earlier USER gets 530 here, where a real FTP server answers 503
                // for the bad sequence.
                loggedIn = user.equals(givenUser) && password.equals(arg);
                reply(out, loggedIn ? "230 Logged in" : "530 Login incorrect");
            } else if (cmd.equals("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else if (cmd.equals("SYST")) {
                reply(out, "215 UNIX Type: L8");
            } else if (cmd.equals("NOOP")) {
                reply(out, "200 OK");
            } else if (!loggedIn) {
                reply(out, "530 Not logged in");
            } else if (cmd.equals("TYPE")) {
                // The type argument is ignored and every transfer sends the file's bytes
                // unchanged, unlike a real server, which converts line endings in ASCII type.
                reply(out, "200 Type set");
            } else if (cmd.equals("PWD")) {
                reply(out, "257 \"/" + root.toPath().relativize(cwd.toPath()).toString().replace('\\', '/') + "\"");
            } else if (cmd.equals("CWD")) {
                File dir = resolve(cwd, arg);
                if (dir != null && dir.isDirectory()) {
                    cwd = dir;
                    reply(out, "250 Directory changed");
                } else {
                    reply(out, "550 No such directory");
                }
            } else if (cmd.equals("PASV")) {
                if (pasv != null) pasv.close();
                pasv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                int p = pasv.getLocalPort();
                reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")");
            } else if (cmd.equals("LIST") || cmd.equals("NLST")) {
                if (pasv == null) { reply(out, "425 Use PASV first"); continue; }
                StringBuilder listing = new StringBuilder();
                // Any path argument of LIST or NLST is ignored and the current folder is listed,
                // unlike a real server; every entry gets the same fixed date.
                File[] files = cwd.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (cmd.equals("NLST"))
                            listing.append(f.getName()).append("\r\n");
                        else
                            listing.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--")
                                    .append(" 1 ftp ftp ").append(f.isDirectory() ? 0 : f.length())
                                    .append(" Jan 01 12:00 ").append(f.getName()).append("\r\n");
                    }
                }
                transfer(out, pasv, listing.toString().getBytes(StandardCharsets.UTF_8));
                pasv = null;
            } else if (cmd.equals("RETR")) {
                File f = resolve(cwd, arg);
                if (pasv == null || f == null || !f.isFile()) {
                    reply(out, "550 No such file");
                    continue;
                }
                transfer(out, pasv, Files.readAllBytes(f.toPath()));
                pasv = null;
            } else {
                // PORT, REST, STOR and the rest fall here with 502, so only passive, whole-file,
                // read-only transfers work, unlike a real server.
                reply(out, "502 Command not implemented");
            }
        }
    }

    /** A path below the root, relative to cwd (or to the root when it starts with '/'), else null. */
    private File resolve(File cwd, String path) throws IOException {
        File f = (path.startsWith("/") ? new File(root, path.substring(1)) : new File(cwd, path)).getCanonicalFile();
        return f.toPath().startsWith(root.toPath()) ? f : null;
    }

    private void transfer(Writer out, ServerSocket pasv, byte[] data) throws IOException {
        reply(out, "150 Opening data connection");
        try (ServerSocket ps = pasv; Socket d = ps.accept()) {
            OutputStream os = d.getOutputStream();
            os.write(data);
            os.flush();
        }
        reply(out, "226 Transfer complete");
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }
}
