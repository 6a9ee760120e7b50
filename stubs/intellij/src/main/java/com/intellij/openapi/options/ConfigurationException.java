// Stand-in for the IntelliJ platform class com.intellij.openapi.options.ConfigurationException.
package com.intellij.openapi.options;

/**
 * Thrown by Configurable.apply when the entered settings are not valid.
 */
public class ConfigurationException extends Exception {
}
