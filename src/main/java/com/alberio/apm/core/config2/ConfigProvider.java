/*
 * Contract for loading configuration, exposing its JSON text and the parsed AppConfig.
 */
package com.alberio.apm.core.config2;

public interface ConfigProvider {

	boolean loadConfig();

	String getConfigJson();

	AppConfig getConfig();

}
