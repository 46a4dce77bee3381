// A minimal WAMP broker (subprotocol "wamp.2.json") for the chat's live updates, on the port after the HTTP one.
package com.renronix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * HELLO gets WELCOME, SUBSCRIBE gets SUBSCRIBED, UNSUBSCRIBE gets UNSUBSCRIBED, GOODBYE gets
 * GOODBYE; publish() sends EVENT to every subscriber of a topic. Only the broker role, no RPC.
 */
final class Wamp extends WebSocketServer {
    private static final int HELLO = 1, WELCOME = 2, GOODBYE = 6, SUBSCRIBE = 32, SUBSCRIBED = 33,
            UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36;

    /** Per connection: subscription id to topic. */
    private final Map<WebSocket, Map<Long, String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    private Wamp(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft>singletonList(
                new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("wamp.2.json")))));
        setReuseAddr(true);
    }

    /** Starts on the port and waits until it listens (IOException when the port is taken). */
    static Wamp start(int port) throws IOException {
        Wamp w = new Wamp(port);
        w.start();
        try {
            w.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (w.failure != null || w.started.getCount() > 0) {
            w.shutdown();
            throw new IOException("WAMP router cannot listen on port " + port, w.failure);
        }
        return w;
    }

    void shutdown() {
        try {
            stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends EVENT [36, subscription, publication, {}, args, kwargs] to the topic's subscribers. */
    void publish(String topic, JsonArray args, JsonObject kwargs) {
        long publication = ids.incrementAndGet();
        for (Map.Entry<WebSocket, Map<Long, String>> e : subscriptions.entrySet()) {
            for (Map.Entry<Long, String> sub : e.getValue().entrySet()) {
                if (!sub.getValue().equals(topic)) continue;
                send(e.getKey(), EVENT, sub.getKey(), publication, new JsonObject(), args, kwargs);
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        subscriptions.put(conn, new ConcurrentHashMap<>());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonArray msg = JsonParser.parseString(text).getAsJsonArray();
        Map<Long, String> subs = subscriptions.get(conn);
        switch (msg.get(0).getAsInt()) {
            case HELLO: {
                JsonObject details = new JsonObject();
                JsonObject roles = new JsonObject();
                roles.add("broker", new JsonObject());
                details.add("roles", roles);
                details.addProperty("realm", msg.get(1).getAsString());
                details.addProperty("authid", "anonymous");
                details.addProperty("authrole", "anonymous");
                details.addProperty("authmethod", "anonymous");
                send(conn, WELCOME, ids.incrementAndGet(), details);
                break;
            }
            case SUBSCRIBE: {
                long id = ids.incrementAndGet();
                // Each SUBSCRIBE gets a fresh id, even for a topic this connection already has,
                // unlike a WAMP broker, which answers a repeat with the existing subscription id.
                if (subs != null) subs.put(id, msg.get(3).getAsString());
                send(conn, SUBSCRIBED, msg.get(1).getAsLong(), id);
                break;
            }
            case UNSUBSCRIBE:
                // An id that is not subscribed is still answered with UNSUBSCRIBED here, where
                // WAMP specifies an ERROR reply.
                if (subs != null) subs.remove(msg.get(2).getAsLong());
                send(conn, UNSUBSCRIBED, msg.get(1).getAsLong());
                break;
            case GOODBYE:
                send(conn, GOODBYE, new JsonObject(), "wamp.close.goodbye_and_out");
                conn.close();
                break;
            // A client's PUBLISH and every other message type are dropped without reply, so events
            // come only from publish(), while a WAMP broker forwards a client's PUBLISH to the
            // topic's subscribers.
            default:
                break;
        }
    }

    private static void send(WebSocket conn, Object... parts) {
        JsonArray a = new JsonArray();
        for (Object p : parts) {
            if (p instanceof JsonElement) a.add((JsonElement) p);
            else if (p instanceof Number) a.add((Number) p);
            else a.add(String.valueOf(p));
        }
        if (conn.isOpen()) conn.send(a.toString());
    }
}
