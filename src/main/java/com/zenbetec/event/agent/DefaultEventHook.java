/*
 * Fallback hook that stores nothing: the event id is the current time in milliseconds as text,
 * every execution is allowed, and each stage is only logged at info level.
 */
package com.zenbetec.event.agent;

import com.zenbetec.event.AbstractEvent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventHook implements IEventHook {

    private static final Logger log = LoggerFactory.getLogger(DefaultEventHook.class);

    @Override
    public String onTrigger(AbstractEvent event, Object payload, Map<String, Object> eventAttrs) {
        // Two triggers in the same millisecond get the same id.
        return System.currentTimeMillis() + "";
    }

    @Override
    public boolean onExecute(String eventSeq, Class<?> eventClass, Object payload) {
        log.info("Mark event id = {} executing", eventSeq);
        return true;
    }

    @Override
    public void onSucess(String eventSeq) {
        log.info("Mark event id = {} committed", eventSeq);
    }

    @Override
    public void onFail(String eventSeq, Exception e) {
        log.info("Mark event id = {} failed, {}", eventSeq, e.getMessage());
    }
}
