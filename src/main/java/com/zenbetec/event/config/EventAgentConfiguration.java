/*
 * Declares the registry and agent beans, wiring the registry into the agent.
 */
package com.zenbetec.event.config;

import com.zenbetec.event.EventAgent;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventAgentConfiguration {

    @Bean
    public LoghubConfigRegistry loghubConfigRegistry() {
        return new LoghubConfigRegistry();
    }

    @Bean
    public EventAgent eventAgent() { return new EventAgent(loghubConfigRegistry()); }

}
