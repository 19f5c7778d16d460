// Stand-in for the collection server that the SDK posts its reports to, which can't be had here.
// Run: java stubs/ReportServer.java [port]  (127.0.0.1:8707 by default, where InfocConfig.reportUrl points)
// Answers each POST with 200 and prints each record line of the body, its fields URL-decoded.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8707;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    StringBuilder record = new StringBuilder("record:");
                    for (String field : line.split("&")) {
                        record.append("  ").append(URLDecoder.decode(field, "UTF-8"));
                    }
                    System.out.println(record);
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("ReportServer listening on http://127.0.0.1:" + port + "/");
    }
}
