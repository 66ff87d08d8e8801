/*
 * Triggers events through a real Spring context and reads back what the LoghubStub HTTP server
 * stored, with that server holding projects demo/events and demo/audit. The server and one shared
 * context from AppWithBrokenChannels are started once for the class and closed after all tests;
 * the stored list is cleared before each test, so onlyLog can expect exactly one entry.
 * AppWithBrokenChannels adds a channel whose logstore the server lacks and an event whose type has
 * no channel.
 */
package com.zenbetec.event;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableMap;
import com.zenbetec.event.EventAgentTest.App;
import com.zenbetec.event.EventAgentTest.AppWithHook;
import com.zenbetec.event.EventAgentTest.AuditEvent;
import com.zenbetec.event.EventAgentTest.OrderPlaced;
import com.zenbetec.event.config.LoghubConfig;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import loghub.LoghubStub;
import loghub.LoghubStub.StoredLog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The trigger job, from an event bean through the aliyun-log SDK to the stand-in Loghub server.
 */
class EventTriggerTest {

    /**
     * Its type nowhere matches no registry key.
     */
    static class NowhereEvent extends AbstractEvent<String> {
        @Override
        public String getDescription() { return "names no channel"; }

        @Override
        public String getType() { return "nowhere"; }
    }

    /**
     * Its type matches lostChannel, whose logstore missing is not among the server's pairs, so the
     * server answers 404 LogStoreNotExist.
     */
    static class LostEvent extends AbstractEvent<String> {
        @Override
        public String getDescription() { return "goes to a logstore that does not exist"; }

        @Override
        public String getType() { return "lost"; }
    }

    @Configuration
    @Import(App.class)
    static class AppWithBrokenChannels {
        @Bean
        LoghubConfig lostChannel() { return EventAgentTest.config("lost", "missing"); }

        @Bean
        NowhereEvent nowhereEvent() { return new NowhereEvent(); }

        @Bean
        LostEvent lostEvent() { return new LostEvent(); }
    }

    private static LoghubStub loghub;

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        loghub = new LoghubStub("demo/events", "demo/audit").start();
        context = new AnnotationConfigApplicationContext(AppWithBrokenChannels.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        loghub.stop();
    }

    @BeforeEach
    void clear() {
        // Server and context are shared by all tests, so without this one test's logs would be
        // counted by the next.
        loghub.getLogs().clear();
    }

    private static StoredLog onlyLog() {
        assertEquals(1, loghub.getLogs().size());
        // remove takes the log out, so a second onlyLog in the same test counts only logs sent
        // after the first.
        return loghub.getLogs().remove(0);
    }

    @Test
    void triggerSendsOneLogToTheEventChannel() {
        // Seconds since the epoch, matching the int time the server stores; up to two seconds of
        // drift are allowed below.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("source", "web");
        OrderPlaced event = context.getBean(OrderPlaced.class);
        String id = event.trigger(ImmutableMap.of("orderId", 42), attrs);

        StoredLog log = onlyLog();
        assertEquals("demo", log.getProject());
        assertEquals("events", log.getLogStore());
        assertEquals("OrderPlaced", log.getTopic());
        assertTrue(Math.abs(log.getTime() - now) <= 2);
        Map<String, String> contents = new HashMap<>(log.getContents());
        // @timestamp is taken out first because its text changes with each run; it must name the
        // same second as the log time, and the rest is compared exactly.
        assertEquals(log.getTime(), OffsetDateTime.parse(contents.remove("@timestamp")).toEpochSecond());
        // The map payload arrives as JSON text, and the attributes map likewise.
        assertEquals(ImmutableMap.of("id", id, "level", "EVENT", "eventClass", OrderPlaced.class.getName(),
                "payload", "{\"orderId\":42}", "attributes", "{\"source\":\"web\"}"), contents);

        // No attributes: none are sent; a String payload goes as it is.
        event.trigger("plain \"text\"");
        contents = onlyLog().getContents();
        assertEquals("plain \"text\"", contents.get("payload"));
        assertFalse(contents.containsKey("attributes"));
    }

    @Test
    void customizedChannelGetsTheRewrittenTopic() {
        context.getBean(AuditEvent.class).trigger("login");

        StoredLog log = onlyLog();
        assertEquals("audit", log.getLogStore());
        assertEquals("audit-login", log.getTopic());
    }

    @Test
    void callersHookGivesTheId() {
        // A separate context with a fresh RecordingHook, so its first id is record-1 and the
        // stored log carries that id.
        try(AnnotationConfigApplicationContext withHook = new AnnotationConfigApplicationContext(AppWithHook.class)) {
            assertEquals("record-1", withHook.getBean(OrderPlaced.class).trigger("paid"));
            assertEquals("record-1", onlyLog().getContents().get("id"));
        }
    }

    @Test
    void unknownChannelThrowsAndUnknownLogStoreIsOnlyLogged() {
        assertThrows(IllegalStateException.class, () -> context.getBean(NowhereEvent.class).trigger("x"));
        // The missing logstore makes the server refuse the log, yet trigger still returns an
        // all-digit id and nothing is stored, so that send error is not thrown to the caller.
        assertTrue(context.getBean(LostEvent.class).trigger("x").matches("\\d+"));
        assertTrue(loghub.getLogs().isEmpty());
    }
}
