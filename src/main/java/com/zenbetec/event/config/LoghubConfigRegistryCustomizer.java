/*
 * Callback each such bean gets to adjust the registry during its init.
 */
package com.zenbetec.event.config;

@FunctionalInterface
public interface LoghubConfigRegistryCustomizer {

    void customize(LoghubConfigRegistry registry);

}
