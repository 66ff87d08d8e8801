/*
 * Stand-in for Aliyun Log Service (Loghub), which can't be reached from here. It serves PutLogs
 * alone, on 127.0.0.1 port 80, for the project/logstore pairs it is given, and keeps each log it
 * takes. The aliyun-log SDK reaches it through a hosts file that maps <project>.localhost here.
 */
package loghub;

import com.aliyun.openservices.log.common.Logs;
import com.aliyun.openservices.log.util.LZ4Encoder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Value;

public class LoghubStub {

    /**
     * One log as the stand-in took it.
     */
    @Value
    public static class StoredLog {
        String project;
        String logStore;
        String topic;
        int time;
        Map<String, String> contents;
    }

    private final Set<String> stores;

    private final List<StoredLog> logs = new CopyOnWriteArrayList<>();

    private HttpServer server;

    /**
     * @param stores "project/logstore" pairs that exist
     */
    public LoghubStub(String... stores) {
        this.stores = Arrays.stream(stores).collect(Collectors.toSet());
    }

    public LoghubStub start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/logstores/", this::putLogs);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<StoredLog> getLogs() {
        return logs;
    }

    // POST /logstores/<logStore>/shards/lb, Host: <project>.<endpoint>
    private void putLogs(HttpExchange exchange) {
        // This stub ignores the request signature and access key, so wrong credentials still
        // succeed, unlike Log Service, which checks the signature and refuses bad keys.
        try {
            String project = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
            String logStore = exchange.getRequestURI().getPath().split("/")[2];
            if(stores.stream().noneMatch(s -> s.startsWith(project + "/"))) {
                answer(exchange, 404, "ProjectNotExist", "Project " + project + " does not exist");
                return;
            }
            if(!stores.contains(project + "/" + logStore)) {
                answer(exchange, 404, "LogStoreNotExist", "logstore " + logStore + " does not exist");
                return;
            }
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            if("lz4".equals(exchange.getRequestHeaders().getFirst("x-log-compresstype")))
                body = LZ4Encoder.decompressFromLhLz4Chunk(body,
                        Integer.parseInt(exchange.getRequestHeaders().getFirst("x-log-bodyrawsize")));
            Logs.LogGroup group = Logs.LogGroup.parseFrom(body);
            for(Logs.Log item : group.getLogsList()) {
                Map<String, String> contents = new LinkedHashMap<>();
                item.getContentsList().forEach(c -> contents.put(c.getKey(), c.getValue()));
                logs.add(new StoredLog(project, logStore, group.getTopic(), item.getTime(), contents));
                System.out.println("[loghub] " + project + "/" + logStore + " topic=" + group.getTopic()
                        + " time=" + item.getTime() + " " + contents);
            }
            answer(exchange, 200, null, null);
        } catch (Exception e) {
            // A body that fails to parse gets no status here, the connection is simply closed,
            // whereas Log Service answers with an error code.
            e.printStackTrace();
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String errorCode, String errorMessage)
            throws Exception {
        exchange.getResponseHeaders().set("x-log-requestid", UUID.randomUUID().toString());
        if(errorCode == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = ("{\"errorCode\":\"" + errorCode + "\",\"errorMessage\":\"" + errorMessage + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Runs the stand-in alone, e.g. with the arguments demo/events demo/audit.
     */
    public static void main(String[] args) throws Exception {
        new LoghubStub(args).start();
        System.out.println("[loghub] stand-in listening on 127.0.0.1:80 for " + Arrays.toString(args));
    }
}
