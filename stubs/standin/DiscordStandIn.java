package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/*
 * Stand-in for Discord (stubs/), not Discord: one guild with one text channel and one webhook,
 * on 127.0.0.1 only. It serves the bot REST calls DiscordChat makes (users/@me, posting a message,
 * setting the topic), the webhook, and the gateway (login, heartbeats, MESSAGE_CREATE), and prints
 * what it is sent.
 *   Start: DiscordStandIn HTTP_PORT GATEWAY_PORT BOT_TOKEN CHANNEL_ID
 *   Console: USER ["GLOBAL NAME"] [NICKNAME]: TEXT    a human user's message in the channel
 */
public class DiscordStandIn {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final AtomicLong ids = new AtomicLong(1000);
    private final String token;
    private final String channelId;
    private final String botId = nextId();
    private final String guildId = nextId();
    private final String webhookPath = "/api/webhooks/" + nextId() + "/stand-in-webhook";
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final Gateway gateway;

    public final List<DataObject> messages = new CopyOnWriteArrayList<>();
    public final List<DataObject> embeds = new CopyOnWriteArrayList<>();
    public volatile String topic;

    public DiscordStandIn(int httpPort, int gatewayPort, String token, String channelId) throws IOException {
        this.token = token;
        this.channelId = channelId;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/api/", this::handle);
        gateway = new Gateway(new InetSocketAddress("127.0.0.1", gatewayPort));
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        discord.start();
        System.out.println("Discord stand-in running. In plugins/DiscordChat/config.yml, under discord:");
        System.out.println("  token: \"" + args[2] + "\"\n  channel-id: \"" + args[3] + "\"");
        System.out.println("  webhook-url: \"" + discord.webhookUrl() + "\"\n  api-url: \"" + discord.apiUrl()
                + "\"\n  gateway-url: \"" + discord.gatewayUrl() + "\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                System.out.println("Type USER [\"GLOBAL NAME\"] [NICKNAME]: TEXT");
                continue;
            }
            Matcher word = WORD.matcher(line.substring(0, colon));
            String[] names = new String[3];
            for (int i = 0; i < 3 && word.find(); i++) {
                names[i] = word.group(1) != null ? word.group(1) : word.group(2);
            }
            discord.say(names[0], names[1], names[2], line.substring(colon + 1).trim(), false);
        }
    }

    public void start() throws InterruptedException {
        http.start();
        gateway.setReuseAddr(true);
        gateway.start();
        gateway.started.await();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        gateway.stop();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/";
    }

    public String webhookUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + webhookPath;
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    // A message from a user in the channel, pushed to the connected bot
    public void say(String username, String globalName, String nickname, String content, boolean bot) {
        DataObject message = obj("id", nextId(), "type", 0, "channel_id", channelId, "guild_id", guildId,
                "author", obj("id", userIds.computeIfAbsent(username, name -> nextId()), "username", username,
                        "global_name", globalName, "bot", bot),
                "member", obj("roles", arr(), "nick", nickname),
                "content", content, "mentions", arr(), "mention_roles", arr());
        messages.add(message);
        System.out.println("#minecraft " + username + ": " + content);
        gateway.dispatch("MESSAGE_CREATE", message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        DataObject body = method.equals("GET") ? null : DataObject.fromJson(exchange.getRequestBody());
        if (path.equals(webhookPath) && method.equals("POST")) {
            // Discord also takes a webhook post with only content; here a post without embeds
            // fails.
            DataArray posted = body.getArray("embeds");
            for (int i = 0; i < posted.length(); i++) {
                DataObject data = posted.getObject(i);
                // Discord turns a webhook post into a channel message and dispatches
                // MESSAGE_CREATE for it. Here embeds only go to the embeds list.
                embeds.add(data);
                DataObject author = data.getObject("author");
                System.out.println("webhook embed: author=" + author.getString("name") + " icon=" + author.getString("icon_url")
                        + " color=" + data.getInt("color") + " description=" + data.getString("description"));
            }
            respond(exchange, 204, null);
        } else if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, obj("message", "401: Unauthorized", "code", 0));
        } else if (path.equals("/api/v10/users/@me") && method.equals("GET")) {
            respond(exchange, 200, botUser());
        } else if (path.equals("/api/v10/channels/" + channelId + "/messages") && method.equals("POST")) {
            // Only content is kept. Discord would also keep any embeds, and it rejects a message
            // with no content, embeds or files, which this stub stores as empty.
            DataObject message = obj("id", nextId(), "type", 0, "channel_id", channelId, "author", botUser(),
                    "content", body.getString("content", ""), "mentions", arr(), "mention_roles", arr());
            // Discord would also dispatch MESSAGE_CREATE for the bot's own message; this stub only
            // records it.
            messages.add(message);
            System.out.println("#minecraft bot: " + message.getString("content"));
            respond(exchange, 200, message);
        } else if (path.equals("/api/v10/channels/" + channelId) && method.equals("PATCH")) {
            topic = body.getString("topic", topic);
            System.out.println("#minecraft topic: " + topic);
            respond(exchange, 200, channel());
        } else {
            respond(exchange, 404, obj("message", "404: Not Found", "code", 0));
        }
    }

    private static void respond(HttpExchange exchange, int status, DataObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private DataObject botUser() {
        return obj("id", botId, "username", "DiscordChat", "bot", true);
    }

    private DataObject channel() {
        return obj("id", channelId, "type", 0, "name", "minecraft", "position", 0, "topic", topic,
                "permission_overwrites", arr());
    }

    private String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private static DataObject obj(Object... keysAndValues) {
        DataObject object = DataObject.empty();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static DataArray arr(Object... values) {
        DataArray array = DataArray.empty();
        for (Object value : values) {
            array.add(value);
        }
        return array;
    }

    private class Gateway extends WebSocketServer {

        private final CountDownLatch started = new CountDownLatch(1);
        private final AtomicInteger sequence = new AtomicInteger();
        private volatile WebSocket bot;

        Gateway(InetSocketAddress address) {
            super(address);
        }

        void dispatch(String type, DataObject data) {
            WebSocket connection = bot;
            if (connection != null) {
                send(connection, event(type, data));
            }
        }

        DataObject event(String type, DataObject data) {
            return obj("op", 0, "t", type, "s", sequence.incrementAndGet(), "d", data);
        }

        // One write for all: Java-WebSocket can leave a frame queued when it is added while
        // the selector thread finishes writing the one before
        void send(WebSocket connection, DataObject... payloads) {
            List<Framedata> frames = new ArrayList<>();
            for (DataObject payload : payloads) {
                frames.addAll(connection.getDraft().createFrames(payload.toString(), false));
            }
            connection.sendFrame(frames);
        }

        /**
         * Discord sends Hello (op 10) as soon as a connection opens; this stub waits for Identify
         * and sends Hello in the same write as READY.
         */
        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            DataObject payload = DataObject.fromJson(text);
            // Only heartbeat (op 1) and Identify (op 2) are answered. Discord also handles other
            // opcodes such as Resume, which this stub ignores.
            if (payload.getInt("op") == 1) {
                // Discord closes a connection whose heartbeats stop; this stub never does.
                connection.send(obj("op", 11).toString());
            } else if (payload.getInt("op") == 2) {
                // Intents in Identify are ignored, so every MESSAGE_CREATE carries its content.
                // Discord leaves content empty for bots without the message content intent.
                if (!token.equals(payload.getObject("d").getString("token"))) {
                    connection.close(4004, "Authentication failed");
                    return;
                }
                sequence.set(0);
                send(connection, obj("op", 10, "d", obj("heartbeat_interval", 41250)),
                        event("READY", obj("v", 10, "user", botUser(), "guilds", arr(obj("id", guildId, "unavailable", true)),
                                "private_channels", arr(), "session_id", "session-" + nextId())),
                        event("GUILD_CREATE", obj("id", guildId, "name", "Minecraft", "owner_id", botId, "member_count", 1,
                                "afk_timeout", 300, "roles", arr(obj("id", guildId, "name", "@everyone", "position", 0,
                                        "permissions", "0", "color", 0)),
                                "channels", arr(channel()), "members", arr(obj("user", botUser(), "roles", arr())),
                                "threads", arr(), "guild_scheduled_events", arr(), "emojis", arr(), "voice_states", arr())));
                bot = connection;
                System.out.println("bot logged in");
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            if (connection == bot) {
                bot = null;
                System.out.println("bot disconnected (" + code + ")");
            }
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
            System.out.println("gateway error: " + e);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
