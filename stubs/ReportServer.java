// Stand-in for the remote error-report server that an app's url names, which can't be had here.
// Run: java stubs/ReportServer.java PORT DIR
// Listens on 127.0.0.1 only; stores the body of each POST from reportError as a new numbered
// ".zip" file in DIR and answers 200 "OK".

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ReportServer {

    private static int count = 0;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file;
            synchronized (ReportServer.class) {
                do {
                    file = new File(dir, ++count + ".zip");
                } while (file.exists());
            }
            Files.copy(exchange.getRequestBody(), file.toPath());
            System.out.println("Saved report " + file);
            byte[] ok = "OK".getBytes();
            exchange.sendResponseHeaders(200, ok.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ok);
            }
        });
        server.start();
        System.out.println("Report server on http://127.0.0.1:" + args[0] + "/report, saving to " + dir);
    }
}
