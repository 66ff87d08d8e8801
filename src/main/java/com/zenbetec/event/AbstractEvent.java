/*
 * Base for event types: a subclass supplies a description and may change the channel key and
 * topic. Calling trigger hands the payload and attributes to EventAgent, which records them, ships
 * them and returns an event id.
 */
package com.zenbetec.event;

import com.google.common.collect.Maps;
import com.zenbetec.event.config.LoghubConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEvent<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractEvent.class);

    @Autowired
    private EventAgent eventAgent;

    /*
     *  事件描述内容
     */
    public abstract String getDescription();

    /*
     * 事件输出渠道类型, 需要和LoghubConfig中的 key 一致
     */
    public String getType() {
        // Must match a key registered in LoghubConfigRegistry, or triggering throws
        // IllegalStateException.
        return LoghubConfig.DEFAULT_LOGHUB_CONFIG_KEY;
    }

    /*
     * 事件类型，用于区分不同类型事件
     */
    public String getTopic() {
        // A subclass named FooEvent gets the topic "FooEvent".
        return getClass().getSimpleName();
    }

    /*
     * 根据元数据重写topic，默认使用getTopic()返回值
     */
    public String rewriteTopic(T payload, Map<String, Object> eventAttrs) {
        return getTopic();
    }

    /*
     *  无入参触发事件
     */
    public String trigger() {
        return trigger(null);
    }

    /*
     *  无扩展元数据触发事件
     */
    public String trigger(T payload) {
        // Passes a fresh empty map, so the agent leaves the attributes field out of the log item.
        return trigger(payload, Maps.newHashMap());
    }

    /*
     *  触发一个事件，由EventAgent负责事件的输出，以及执行日志的输出
     */
    public String trigger(T payload, Map<String, Object> eventAttrs) {
        // eventAgent must be set, by autowiring or by setEventAgent; the returned string is the
        // event sequence produced by the hook.
        return eventAgent.triggerEvent(this, payload, eventAttrs);
    }

    /*
     *  触发事件时是否需要记录事件执行情况
     */
    public Boolean needRecord() {
        return true;
    }

    public void setEventAgent(EventAgent eventAgent) {
        this.eventAgent = eventAgent;
    }

}
