/*
 * Base hook that skips recording for events whose needRecord is false. Otherwise it delegates to
 * makeRecord on trigger and to preExecute before execution; the success and failure callbacks are
 * left to subclasses.
 */
package com.zenbetec.event.agent;

import com.zenbetec.event.AbstractEvent;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractEventHook implements IEventHook {

    @Autowired
    private ApplicationContext context;

    @Override
    public String onTrigger(AbstractEvent event, Object payload, Map<String, Object> eventAttrs) {
        // Unrecorded events still get a random UUID as their id.
        if(!event.needRecord())
            return UUID.randomUUID().toString();

        return makeRecord(event, payload, eventAttrs);
    }

    public abstract String makeRecord(AbstractEvent event, Object payload, Map<String, Object> eventAttrs);

    @Override
    public boolean onExecute(String eventSeq, Class<?> eventClass, Object payload) {
        // The event is looked up as a bean by its class, so eventClass must match exactly one
        // registered bean, or getBean throws.
        AbstractEvent event = Objects.requireNonNull((AbstractEvent) context.getBean(eventClass));

        if(!event.needRecord())
            return true;

        return preExecute(eventSeq, eventClass, payload);
    }

    public abstract boolean preExecute(String eventSeq, Class<?> eventClass, Object payload);
}
