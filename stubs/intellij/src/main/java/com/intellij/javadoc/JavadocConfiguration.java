// Stand-in for the IntelliJ platform class com.intellij.javadoc.JavadocConfiguration.
package com.intellij.javadoc;

/**
 * The Javadoc settings of a project; only the extra command line options.
 */
public class JavadocConfiguration {
    public String OTHER_OPTIONS;
}
