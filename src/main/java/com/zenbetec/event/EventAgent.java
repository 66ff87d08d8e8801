/*
 * Sends events to Aliyun Log Service. init builds one log client per registry key and picks the
 * event hook. triggerEvent asks the hook for an event id, packs the payload and attributes into
 * one log item, and puts it under the event's topic into the logstore of the event's channel.
 * Clients are built only once, at init, from the registry as it stands at that moment.
 */
package com.zenbetec.event;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.google.common.collect.Maps;
import com.zenbetec.event.agent.DefaultEventHook;
import com.zenbetec.event.agent.IEventHook;
import com.zenbetec.event.config.LoghubConfig;
import com.zenbetec.event.config.LoghubConfigRegistry;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.stereotype.Component;

@Component
public class EventAgent extends ApplicationObjectSupport {

    private static final Logger log = LoggerFactory.getLogger(EventAgent.class);

    /**
     * Keyed like the registry; a channel added to the registry after init has no client here.
     */
    private Map<String, Client> clientMap;

    private DateTimeFormatter tsFormat;

    private LoghubConfigRegistry configRegistry;

    private IEventHook eventRecorder;

    public EventAgent(LoghubConfigRegistry configRegistry) { this.configRegistry = configRegistry; }

    @PostConstruct
    public void init() {
        // The offset is a literal, so the clock fields are formatted in that zone.
        tsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+08:00'")
                .withZone(ZoneOffset.ofHours(8));
        clientMap = Maps.newHashMap();

        // 发现用户自定义 IEventHook，若非自定义，则实例化默认 DefaultEventHook
        List<IEventHook> eventHooks =
                getApplicationContext().getBeansOfType(IEventHook.class)
                        .values().stream()
                        .filter(x -> !(x instanceof DefaultEventHook))
                        .collect(Collectors.toList());
        // Hooks that are DefaultEventHook or a subclass of it were filtered out above; if none
        // remain, a new DefaultEventHook created here is used, not one managed by Spring.
        if(CollectionUtils.isEmpty(eventHooks)) {
            log.warn("No bean of IEventHook provided, use default event recorder ...");
            eventRecorder = new DefaultEventHook();
        } else {
            if(eventHooks.size() > 1)
                log.warn("Duplicated beans of IEventHook found!");
            // With several custom hooks, the first one returned by the context is used.
            eventRecorder = eventHooks.get(0);
        }

        // init loghub client, 建立 key vs loghub-client 映射关系
        configRegistry.entrySet().forEach(entry -> {
            String key = entry.getKey();
            LoghubConfig agentConfig = entry.getValue();
            clientMap.put(key,
                new Client(
                    agentConfig.getEndpoint(),
                    agentConfig.getAccessId(),
                    agentConfig.getAccessKey()));
        });
    }

    /**
     * Same as the three-argument form with an empty attribute map.
     */
    public String triggerEvent(AbstractEvent event, Object payload) {
        return triggerEvent(event, payload, Maps.newHashMap());
    }

    public String triggerEvent(AbstractEvent event, Object payload, Map<String, Object> eventAttrs) {
        Date now = new Date();
        // The hook runs first, so a record and an id exist even if sending fails later.
        String eventSeq = eventRecorder.onTrigger(event, payload, eventAttrs);

        Vector<LogItem> logGroup = new Vector<>();
        // Log time is in whole seconds, e.g. 12999 ms gives 12.
        LogItem logItem = new LogItem((int) (now.getTime() / 1000));
        logItem.PushBack("id", String.valueOf(eventSeq));
        logItem.PushBack("level", "EVENT");
        logItem.PushBack("@timestamp", tsFormat.format(now.toInstant()));
        logItem.PushBack("eventClass", event.getClass().getName());
        // Strings go in unchanged rather than as a quoted JSON string; other payloads are
        // serialized with fastjson.
        logItem.PushBack("payload",
                payload instanceof String ? payload.toString() : JSON.toJSONString(payload));
        if(eventAttrs != null && eventAttrs.size() > 0)
            logItem.PushBack("attributes", JSON.toJSONString(eventAttrs));
        logGroup.add(logItem);

        // Worked out before the try so the error log can name the topic.
        String topic = event.rewriteTopic(payload, eventAttrs);
        try {
            Client client = clientMap.get(event.getType());
            LoghubConfig loghubConfig = configRegistry.get(event.getType());

            // An unknown channel key throws IllegalStateException, which the catch below does not
            // handle, so it reaches the caller of trigger.
            if(client == null || loghubConfig == null)
                throw new IllegalStateException(
                        "requested event channel '" + event.getType() + "' not exists");

            client.PutLogs(
                    loghubConfig.getProject(),
                    loghubConfig.getLogStore(),
                    topic,
                    logGroup,
                    "");
        } catch (LogException e) {
            // Only LogException is handled here: it is logged, and the event id is still returned,
            // just as on success.
            log.error("Trigger event {} failed, errCode = {}, errMsg = {}",
                    topic, e.GetErrorCode(), e.GetErrorMessage());
        }

        return eventSeq;
    }

    public IEventHook getEventRecorder() { return eventRecorder; }
}
