// Stand-in for the cloud device manager: a plain HTTP server on localhost that speaks the device's protocol.
package com.ge.dspmicro.stubs;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Queues tasks for the devices, hands them to the next sync, and prints what the devices upload.
 */
public class CloudDeviceManager {

    private final HttpServer server;

    private final PrintStream out;

    private final Queue<EdgeGatewayTask> tasks = new ConcurrentLinkedQueue<>();

    private final List<OutputStream> notificationStreams = new CopyOnWriteArrayList<>();

    /** Starts the server on the port of localhost, 0 for a free one; out gets what it receives. */
    public CloudDeviceManager(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/devices/", this::handle);
        server.start();
        out.println("Cloud device manager listening on http://localhost:" + getPort());
    }

    /** The only argument is the port, 8181 by default. */
    public static void main(String[] args) throws IOException {
        new CloudDeviceManager(args.length > 0 ? Integer.parseInt(args[0]) : 8181, System.out);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a task for the next sync and notifies the devices. */
    public void queue(EdgeGatewayTask task) {
        tasks.add(task);
        out.println("queued task " + json(task));
        for (OutputStream stream : notificationStreams) {
            try {
                stream.write(("data: " + task.getTaskId() + "\n\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            } catch (IOException e) {
                notificationStreams.remove(stream);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // /devices/{id}/{action}
        String[] path = exchange.getRequestURI().getPath().split("/");
        String action = path.length == 4 ? exchange.getRequestMethod() + " " + path[3] : "";
        InputStream body = exchange.getRequestBody();
        int code = 200;
        byte[] answer = new byte[0];
        switch (action) {
            case "POST sync":
                StringBuilder received = new StringBuilder("sync " + path[2]);
                for (Status status; (status = Status.parseDelimitedFrom(body)) != null;) {
                    received.append("\n  status ").append(json(status));
                }
                out.println(received);
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                for (EdgeGatewayTask task; (task = tasks.poll()) != null;) {
                    task.writeDelimitedTo(pending);
                }
                answer = pending.toByteArray();
                break;
            case "POST status":
            case "POST info":
                out.println((path[3].equals("info") ? "machine info " : "device status ") + path[2] + " "
                        + ByteString.readFrom(body).toStringUtf8());
                break;
            case "POST tasks":
                EdgeGatewayTask.Builder task = EdgeGatewayTask.newBuilder();
                try {
                    JsonFormat.parser().merge(ByteString.readFrom(body).toStringUtf8(), task);
                } catch (InvalidProtocolBufferException e) {
                    code = 400;
                    answer = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
                    break;
                }
                if (task.getTaskId().isEmpty()) {
                    task.setTaskId(UUID.randomUUID().toString());
                }
                queue(task.build());
                answer = (json(task) + "\n").getBytes(StandardCharsets.UTF_8);
                break;
            case "GET notifications":
                // Any Authorization header of the form "Bearer" followed by one non-blank word is
                // accepted, since only its shape is checked; the token is never validated against
                // a sign-in service here.
                if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
                    code = 401;
                    break;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().flush();
                notificationStreams.add(exchange.getResponseBody());
                out.println("notification stream of " + path[2] + " open");
                return;
            default:
                code = 404;
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static String json(MessageOrBuilder message) {
        try {
            return JsonFormat.printer().includingDefaultValueFields().omittingInsignificantWhitespace().print(message);
        } catch (InvalidProtocolBufferException e) {
            return message.toString();
        }
    }
}
