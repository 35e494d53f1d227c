/*
 * Stand-in for the licence / registration server (the real one cannot be had here).
 * It ALWAYS REFUSES: every request line ("REGISTER;...", "SERIALIZATION;...") is answered with
 * "REFUSED;<command>". No licence, key or registration is ever granted, so the app's trial and
 * expiry checks stay in force.
 *
 * Run: java stubs/licence-server/LicenceServerStub.java [port]   (default 5200, on 127.0.0.1)
 * The app reaches it through setting Registration/Server = "127.0.0.1;5200" (the default).
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenceServerStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5200;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> answer(client)).start();
            }
        }
    }

    private static void answer(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.contains(";") ? line.substring(0, line.indexOf(';')) : line;
                out.write("REFUSED;" + command + "\n");
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }
}
