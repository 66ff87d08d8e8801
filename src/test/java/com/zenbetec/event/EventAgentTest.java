/*
 * Checks the startup wiring of the event agent by building a Spring context from small nested
 * configurations, each of which imports EventAgentConfiguration directly or through App. The
 * configurations mix LoghubConfig beans, a registry customizer, event beans and an optional hook
 * bean; each test builds one, reads the LoghubConfigRegistry or EventAgent bean, asserts on it and
 * closes the context. assertRefused instead expects the context constructor itself to fail. App,
 * AppWithHook, OrderPlaced, AuditEvent and config are reused by EventTriggerTest.
 */
package com.zenbetec.event;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.zenbetec.event.agent.AbstractEventHook;
import com.zenbetec.event.agent.DefaultEventHook;
import com.zenbetec.event.agent.IEventHook;
import com.zenbetec.event.config.EventAgentConfiguration;
import com.zenbetec.event.config.LoghubConfig;
import com.zenbetec.event.config.LoghubConfigRegistry;
import com.zenbetec.event.config.LoghubConfigRegistryCustomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Startup jobs: the channel registry, its customizers and the hook choice, each through a Spring
 * context built as a caller builds it.
 */
class EventAgentTest {

    /**
     * Builds a complete channel on localhost in project demo; only the registry key and logstore
     * vary, so a test sets up a missing or duplicate key by its choice of arguments.
     */
    static LoghubConfig config(String key, String logStore) {
        return LoghubConfig.builder().key(key).endpoint("localhost").project("demo")
                .logStore(logStore).accessId("id").accessKey("secret").build();
    }

    /**
     * Keeps every default but the description; EventTriggerTest expects it to go to the event
     * channel with its simple class name as topic.
     */
    static class OrderPlaced extends AbstractEvent<Object> {
        @Override
        public String getDescription() { return "an order was placed"; }
    }

    /**
     * getType names the audit channel that App's customizer adds, rewriteTopic turns payload login
     * into topic audit-login, and needRecord false is why callersMarkEventsThroughTheAbstractHook
     * sees a UUID id and no second makeRecord entry.
     */
    static class AuditEvent extends AbstractEvent<String> {
        @Override
        public String getDescription() { return "audited action"; }

        @Override
        public String getType() { return "audit"; }

        @Override
        public String rewriteTopic(String payload, Map<String, Object> eventAttrs) { return "audit-" + payload; }

        @Override
        public Boolean needRecord() { return false; }
    }

    /**
     * A caller's hook: ids come from makeRecord, and execution is refused.
     */
    static class RecordingHook extends AbstractEventHook {
        /**
         * Every hook method appends one entry here, in call order; makeRecord appends before
         * reading the size, so the first call on a fresh hook gives record-1.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public String makeRecord(AbstractEvent event, Object payload, Map<String, Object> eventAttrs) {
            calls.add("makeRecord " + payload);
            return "record-" + calls.size();
        }

        @Override
        public boolean preExecute(String eventSeq, Class<?> eventClass, Object payload) {
            calls.add("preExecute " + eventSeq);
            // The test expects this false to come back from onExecute for the recorded
            // OrderPlaced, while the unrecorded AuditEvent gets true without this method being
            // called.
            return false;
        }

        @Override
        public void onSucess(String eventSeq) { calls.add("onSucess " + eventSeq); }

        @Override
        public void onFail(String eventSeq, Exception e) { calls.add("onFail " + eventSeq + " " + e.getMessage()); }
    }

    /**
     * The event channel, an audit channel added by a customizer, and one event for each.
     */
    @Configuration
    @Import(EventAgentConfiguration.class)
    static class App {
        @Bean
        LoghubConfig eventChannel() { return config("event", "events"); }

        @Bean
        LoghubConfigRegistryCustomizer auditChannel() {
            // Adds a second channel under key audit and marks it listenable; the test expects the
            // listenable set to be event and audit, so event is listenable without being added
            // here.
            return registry -> {
                registry.put("audit", config("audit", "audit"));
                registry.addListenableChannel("audit");
            };
        }

        @Bean
        OrderPlaced orderPlaced() { return new OrderPlaced(); }

        @Bean
        AuditEvent auditEvent() { return new AuditEvent(); }
    }

    /**
     * The caller's own hook bean, which the agent is expected to use as its recorder.
     */
    @Configuration
    @Import(App.class)
    static class AppWithHook {
        @Bean
        RecordingHook hook() { return new RecordingHook(); }
    }

    /**
     * A hook bean that is already the default type; the agent is expected to end with a
     * DefaultEventHook here as with no hook bean at all.
     */
    @Configuration
    @Import(App.class)
    static class AppWithDefaultHook {
        @Bean
        DefaultEventHook hook() { return new DefaultEventHook(); }
    }

    /**
     * The first bean sets no key, project or credentials; the registry is expected to file it
     * under event.
     */
    @Configuration
    @Import(EventAgentConfiguration.class)
    static class KeylessAndAudit {
        @Bean
        LoghubConfig keyless() { return LoghubConfig.builder().endpoint("localhost").logStore("events").build(); }

        @Bean
        LoghubConfig audit() { return config("audit", "audit"); }
    }

    /**
     * This and the next two configurations each break the one-event-channel rule differently: no
     * LoghubConfig at all, only a non-event key, and two beans with key event.
     */
    @Configuration
    @Import(EventAgentConfiguration.class)
    static class NoConfig {
    }

    @Configuration
    @Import(EventAgentConfiguration.class)
    static class AuditOnly {
        @Bean
        LoghubConfig audit() { return config("audit", "audit"); }
    }

    @Configuration
    @Import(EventAgentConfiguration.class)
    static class TwoEventConfigs {
        @Bean
        LoghubConfig one() { return config("event", "events"); }

        @Bean
        LoghubConfig two() { return config("event", "audit"); }
    }

    @Test
    void registryGathersConfigsByKeyAndKeylessOnesLandOnEvent() {
        try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(KeylessAndAudit.class)) {
            LoghubConfigRegistry registry = context.getBean(LoghubConfigRegistry.class);
            // ImmutableSet equals any Set with the same elements, so the order in which the
            // registry gathers keys does not matter.
            assertEquals(ImmutableSet.of("event", "audit"), registry.keySet());
            assertEquals("events", registry.get("event").getLogStore());
            assertEquals("audit", registry.get("audit").getLogStore());
        }
    }

    @Test
    void registryRefusesStartupWithoutOneEventConfig() {
        assertRefused(NoConfig.class, "No bean of LoghubConfig provided");
        assertRefused(AuditOnly.class, "LoghubConfig bean with key 'event' is required");
        assertRefused(TwoEventConfigs.class, "Duplicate key event");
    }

    private static void assertRefused(Class<?> app, String message) {
        BeanCreationException e = assertThrows(BeanCreationException.class,
                () -> new AnnotationConfigApplicationContext(app));
        // getMostSpecificCause walks down the nested exceptions to the root, so the check reads
        // the registry's own message rather than Spring's wrapping text; startsWith lets the
        // message carry more text after the expected part.
        String cause = e.getMostSpecificCause().getMessage();
        assertTrue(cause.startsWith(message), cause);
    }

    @Test
    void customizerAddsConfigsAndListenableChannels() {
        try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(App.class)) {
            LoghubConfigRegistry registry = context.getBean(LoghubConfigRegistry.class);
            assertEquals("audit", registry.get("audit").getLogStore());
            assertEquals(ImmutableSet.of("event", "audit"), registry.getListenableChannels());
        }
    }

    @Test
    void agentUsesTheCallersHookElseTheDefault() {
        // App has no hook bean and AppWithDefaultHook has a DefaultEventHook bean; both are
        // expected to give that type.
        for(Class<?> app : Arrays.asList(App.class, AppWithDefaultHook.class)) {
            try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(app)) {
                assertTrue(context.getBean(EventAgent.class).getEventRecorder() instanceof DefaultEventHook);
            }
        }
        try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppWithHook.class)) {
            // assertSame demands the very bean instance from the context, not an equal copy.
            assertSame(context.getBean(RecordingHook.class), context.getBean(EventAgent.class).getEventRecorder());
        }
    }

    @Test
    void callersMarkEventsThroughTheAbstractHook() {
        try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppWithHook.class)) {
            IEventHook recorder = context.getBean(EventAgent.class).getEventRecorder();
            RecordingHook hook = context.getBean(RecordingHook.class);

            assertEquals("record-1", recorder.onTrigger(context.getBean(OrderPlaced.class), "p", Maps.newHashMap()));
            String id = recorder.onTrigger(context.getBean(AuditEvent.class), "p", Maps.newHashMap());
            // Parsing and printing back gives the same string only for lowercase canonical UUID
            // text, so this id was generated rather than made by makeRecord.
            assertEquals(id, UUID.fromString(id).toString());

            assertFalse(recorder.onExecute("record-1", OrderPlaced.class, "p"));
            assertTrue(recorder.onExecute(id, AuditEvent.class, "p"));
            recorder.onSucess("record-1");
            recorder.onFail(id, new IllegalStateException("boom"));
            // No preExecute entry appears for the audit id, and only one makeRecord, which is how
            // the test shows the unrecorded event never reached those two hook methods.
            assertEquals(Arrays.asList("makeRecord p", "preExecute record-1", "onSucess record-1", "onFail " + id + " boom"),
                    hook.calls);
        }
    }
}
