/*
 * Connection and target settings for one log channel, looked up by key; the key "event" is the
 * default channel that every registry must hold.
 */
package com.zenbetec.event.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder(builderClassName = "LoghubConfigBuilder")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoghubConfig {

    public static final String DEFAULT_LOGHUB_CONFIG_KEY = "event";

    /**
     * The builder keeps "event" unless key is set.
     */
    @Builder.Default
    private String key = DEFAULT_LOGHUB_CONFIG_KEY;

    private String endpoint;

    private String project;

    private String logStore;

    private String accessId;

    private String accessKey;
}
