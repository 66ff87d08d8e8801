/*
 * Callbacks around an event's life: onTrigger records the trigger and returns its sequence key,
 * onExecute gates execution, and onSucess or onFail receive that same sequence key.
 */
package com.zenbetec.event.agent;

import com.zenbetec.event.AbstractEvent;

import java.util.Map;

public interface IEventHook {

    /**
     * 事件触发记录
     * @return eventSeq 记录主键
     */
    public String onTrigger(AbstractEvent event, Object payload, Map<String, Object> eventAttrs);

    /**
     * 事件执行前置操作
     * @return 是否允许执行
     */
    public boolean onExecute(String eventSeq, Class<?> eventClass, Object payload);

    /**
     * 事件执行成功操作
     */
    public void onSucess(String eventSeq);

    /**
     * 事件执行失败操作
     */
    public void onFail(String eventSeq, Exception e);

}
