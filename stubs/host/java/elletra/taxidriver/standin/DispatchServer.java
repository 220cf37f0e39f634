// Stand-in of the dispatch server for tests and local runs: the real server can't be had.
// HTTPS and Socket.IO on localhost (Jetty 9.4, socket.io-server) with the self-signed certificate stubs/dispatch.p12.
// It answers driver_join with driver_joined and get_chat_rooms with the rooms its caller gave it, records every
// event and request of the app, emits what its caller tells it (or drops the connection) and answers the HTTPS
// paths from what it was given and recorded; /images/* serves the chat images its caller gave it.
package elletra.taxidriver.standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.EngineIoSocket;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    public static final String KEYSTORE = "stubs/dispatch.p12";
    public static final String PASSWORD = "standin";

    private final Server jetty;
    private volatile SocketIoSocket app;
    private volatile EngineIoSocket connection;
    private final List<String> events = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private final Map<String, Integer> taken = new HashMap<>();
    private final JSONArray orders = new JSONArray();   // seen completed via driver_order_complete
    private final JSONArray cars = new JSONArray();
    private final JSONArray rooms = new JSONArray();
    private volatile File update;
    private final Map<String, byte[]> images = new HashMap<>();

    /** port 0 takes a free one; the key store is the app's trust store when that is set. */
    public DispatchServer(int port) {
        // short pings: the app notices a dropped connection within seconds, not the default 45
        final EngineIoServer engine = new EngineIoServer(EngineIoServerOptions.newFromDefault()
                .setPingInterval(2000).setPingTimeout(8000));
        engine.on("connection", a -> connection = (EngineIoSocket) a[0]);
        new SocketIoServer(engine).namespace("/").on("connection", a -> {
            final SocketIoSocket socket = (SocketIoSocket) a[0];
            app = socket;
            socket.registerAllEventListener((event, data) -> record(event, data));
            socket.on("driver_join", data -> socket.send("driver_joined"));
            socket.on("get_chat_rooms", data -> rooms(socket));
            socket.on("driver_order_complete", data -> completed(data));
        });

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty("javax.net.ssl.trustStore", KEYSTORE));
        ssl.setKeyStorePassword(PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        // Socket.IO: websocket upgrades go to engine.io's Jetty handler, polling to engine.io itself
        ServletHolder sio = new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> new JettyWebSocketHandler(engine));
            }

            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engine.handleRequest(req, resp);
            }

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engine.handleRequest(req, resp);
            }
        });
        sio.setAsyncSupported(true);
        context.addServlet(sio, "/socket.io/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                api(req, resp);
            }
        }), "/api/*");
        // Chat images (DownloadImageTask), as its caller gave them
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                record(req.getRequestURI(), new Object[0]);
                byte[] image = images.get(req.getRequestURI());
                if (image == null) {
                    resp.sendError(404);
                } else {
                    resp.getOutputStream().write(image);
                }
            }
        }), "/images/*");
        jetty.setHandler(context);
    }

    public DispatchServer start() throws Exception {
        jetty.start();
        return this;
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    public int port() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** Sends an event to the connected app (JSONObject, JSONArray, String, numbers). */
    public void emit(String event, Object... data) {
        app.send(event, data);
    }

    /** Drops the app's connection as a lost network does; the app reconnects by itself. */
    public void drop() {
        connection.close();
    }

    /** The next args of event not taken by an earlier await, waiting up to ms; null on time-out. */
    public synchronized Object[] await(String event, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        int n = taken.getOrDefault(event, 0);
        while (true) {
            List<Object[]> all = received(event);
            if (all.size() > n) {
                taken.put(event, n + 1);
                return all.get(n);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Every args of event so far: socket events by name, HTTPS requests by path (a POST's body as its arg). */
    public synchronized List<Object[]> received(String event) {
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).equals(event)) all.add(args.get(i));
        return all;
    }

    /** A car for driver_get: {id,ch,poz,status,cause,carnr,mark,model}. */
    public synchronized void addCar(JSONObject car) {
        cars.put(car);
    }

    /** A chat room (id, name, type) that get_chat_rooms answers with, one reply a room. */
    public synchronized void addRoom(JSONObject room) {
        rooms.put(room);
    }

    private synchronized void rooms(SocketIoSocket socket) {
        for (int i = 0; i < rooms.length(); i++) socket.send("get_chat_rooms", rooms.optJSONObject(i));
    }

    /** An image GET path (/images/...) serves. */
    public void addImage(String path, byte[] image) {
        images.put(path, image);
    }

    /** The file GET /api/driver/update serves. */
    public void setUpdate(File file) {
        update = file;
    }

    private synchronized void record(String event, Object[] data) {
        events.add(event);
        args.add(data);
        notifyAll();
    }

    private synchronized void completed(Object[] data) {
        try {
            JSONObject order = new JSONObject();
            order.put("id", data[0]);
            order.put("cost", data[1]);
            order.put("distance", data[2]);
            order.put("status", "complite");
            order.put("status_id", 7);
            order.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            orders.put(order);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void api(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String[] part = path.split("/");   // "", "api", ...
        Object body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            body = new JSONObject((String) body);
        } catch (JSONException e) {
            // not JSON: kept as text
        }
        record(path, req.getMethod().equals("POST") ? new Object[]{body} : new Object[0]);
        try {
            JSONObject reply = new JSONObject().put("error", 0);
            if (path.equals("/api/cars/tracker")) {
                reply.put("response", new JSONObject().put("track_id", ((JSONObject) body).getLong("track_id")));
            } else if (path.startsWith("/api/orders/driver_history/")) {
                synchronized (this) {
                    reply.put("response", new JSONObject().put("period", part[5]).put("orders", new JSONArray(orders.toString())));
                }
            } else if (path.startsWith("/api/orders/driver_history_statistics/")) {
                reply.put("response", statistics());
            } else if (path.equals("/api/driver/update")) {
                if (update == null) {
                    resp.sendError(404);
                } else {
                    resp.setContentType("application/octet-stream");
                    resp.getOutputStream().write(Files.readAllBytes(update.toPath()));
                }
                return;
            } else if (path.startsWith("/api/driver/upload_debug/")) {
                // the text is kept as the request's record
            } else if (path.startsWith("/api/driver/")) {
                JSONObject response = new JSONObject();
                if (part[3].equals("driver_get")) {
                    synchronized (this) {
                        response.put("cars", new JSONArray(cars.toString()));
                    }
                }
                reply.put("response", response);
            } else {
                resp.sendError(404);
                return;
            }
            resp.setContentType("application/json;charset=UTF-8");
            resp.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One row a day of completed orders: date, count, summed cost and distance. */
    private synchronized JSONArray statistics() throws JSONException {
        Map<String, JSONObject> days = new LinkedHashMap<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String day = order.getString("time").substring(0, 10);
            JSONObject row = days.get(day);
            if (row == null) {
                row = new JSONObject().put("period", day).put("count", 0).put("cost", 0.0).put("distance", 0.0);
                days.put(day, row);
            }
            row.put("count", row.getInt("count") + 1);
            row.put("cost", row.getDouble("cost") + number(order.getString("cost")));
            row.put("distance", row.getDouble("distance") + number(order.getString("distance")));
        }
        return new JSONArray(days.values());
    }

    private static double number(String text) {
        return Double.parseDouble(text.replace(',', '.'));
    }
}
