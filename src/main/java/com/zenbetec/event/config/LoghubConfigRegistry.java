/*
 * Map of channel key to log config, built at init from every LoghubConfig bean, with a set of
 * listenable channel names kept alongside. Init checks that at least one config exists and that
 * the default key is present. It then seeds the channel set with that key and lets each
 * LoghubConfigRegistryCustomizer bean adjust the registry. The remaining methods pass straight
 * through to the underlying map.
 */
package com.zenbetec.event.config;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class LoghubConfigRegistry extends ApplicationObjectSupport {

    /**
     * Stays null until init runs, so every map method here throws NullPointerException if called
     * earlier.
     */
    private Map<String, LoghubConfig> loghubConfigMap;

    private Set<String> listenableChannels;

    @PostConstruct
    public void init() {
        Map<String, LoghubConfig> beanMap =
            getApplicationContext().getBeansOfType(LoghubConfig.class);
        // Two beans with the same key make toMap throw IllegalStateException, which fails startup.
        loghubConfigMap = beanMap.values().stream().collect(
            Collectors.toMap(
                LoghubConfig::getKey,
                Function.identity())
        );
        // With no beans, Assert.notEmpty throws IllegalArgumentException.
        Assert.notEmpty(loghubConfigMap, "No bean of LoghubConfig provided");
        Assert.state(
            loghubConfigMap.containsKey(LoghubConfig.DEFAULT_LOGHUB_CONFIG_KEY),
            "LoghubConfig bean with key '" + LoghubConfig.DEFAULT_LOGHUB_CONFIG_KEY + "' is required"
        );

        // Starts with just the default key; more are added through addListenableChannel.
        listenableChannels = Sets.newHashSet(LoghubConfig.DEFAULT_LOGHUB_CONFIG_KEY);

        Map<String, LoghubConfigRegistryCustomizer> customizerMap =
                getApplicationContext().getBeansOfType(LoghubConfigRegistryCustomizer.class);
        // Customizers run after both checks and after the channel set is created, so they may call
        // addListenableChannel; the checks do not see the changes they make.
        customizerMap.values().forEach(customizer -> customizer.customize(this));
    }

    public void addListenableChannel(String channel) {
        listenableChannels.add(channel);
    }

    public Set<String> getListenableChannels() {
        // Returns the live set, not a copy, so changes made by callers show up here.
        return listenableChannels;
    }

    public int size() {
        return loghubConfigMap.size();
    }


    public boolean isEmpty() {
        return loghubConfigMap.isEmpty();
    }


    /**
     * Takes Object, as Map does, so a key of the wrong type just returns false.
     */
    public boolean containsKey(Object key) {
        return loghubConfigMap.containsKey(key);
    }


    public boolean containsValue(Object value) {
        return loghubConfigMap.containsValue(value);
    }


    public LoghubConfig get(Object key) {
        return loghubConfigMap.get(key);
    }

    /**
     * Returns the previous config for the key, or null. Later puts change what EventAgent reads
     * through get, but EventAgent builds clients only at its own init, so a new key has no client
     * and triggering on it throws.
     */
    public LoghubConfig put(String key, LoghubConfig value) {
        return loghubConfigMap.put(key, value);
    }

    public LoghubConfig remove(Object key) {
        return loghubConfigMap.remove(key);
    }

    public void putAll(Map<? extends String, ? extends LoghubConfig> m) {
        loghubConfigMap.putAll(m);
    }

    public void clear() {
        loghubConfigMap.clear();
    }

    /**
     * keySet, values and entrySet are live views of the map, so removing through them removes
     * configs.
     */
    public Set<String> keySet() {
        return loghubConfigMap.keySet();
    }

    public Collection<LoghubConfig> values() {
        return loghubConfigMap.values();
    }

    public Set<Map.Entry<String, LoghubConfig>> entrySet() {
        return loghubConfigMap.entrySet();
    }

    public LoghubConfig getOrDefault(Object key, LoghubConfig defaultValue) {
        return loghubConfigMap.getOrDefault(key, defaultValue);
    }

    public void forEach(BiConsumer<? super String, ? super LoghubConfig> action) {
        loghubConfigMap.forEach(action);
    }

    public void replaceAll(BiFunction<? super String, ? super LoghubConfig, ? extends LoghubConfig> function) {
        loghubConfigMap.replaceAll(function);
    }

    public LoghubConfig putIfAbsent(String key, LoghubConfig value) {
        return loghubConfigMap.putIfAbsent(key, value);
    }

    public boolean remove(Object key, Object value) {
        return loghubConfigMap.remove(key, value);
    }

    public boolean replace(String key, LoghubConfig oldValue, LoghubConfig newValue) {
        return loghubConfigMap.replace(key, oldValue, newValue);
    }

    public LoghubConfig replace(String key, LoghubConfig value) {
        return loghubConfigMap.replace(key, value);
    }

    public LoghubConfig computeIfAbsent(String key, Function<? super String, ? extends LoghubConfig> mappingFunction) {
        return loghubConfigMap.computeIfAbsent(key, mappingFunction);
    }

    public LoghubConfig computeIfPresent(String key, BiFunction<? super String, ? super LoghubConfig, ? extends LoghubConfig> remappingFunction) {
        return loghubConfigMap.computeIfPresent(key, remappingFunction);
    }

    /**
     * Follows java.util.Map semantics: a function that returns null removes the entry.
     */
    public LoghubConfig compute(String key, BiFunction<? super String, ? super LoghubConfig, ? extends LoghubConfig> remappingFunction) {
        return loghubConfigMap.compute(key, remappingFunction);
    }

    public LoghubConfig merge(String key, LoghubConfig value, BiFunction<? super LoghubConfig, ? super LoghubConfig, ? extends LoghubConfig> remappingFunction) {
        return loghubConfigMap.merge(key, value, remappingFunction);
    }

}
