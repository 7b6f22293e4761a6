/*
 * Supplies the version string that the plugin annotation uses as a compile-time constant.
 */
package org.braretec.downAuth;

public class BuildConstants {
    public static final String VERSION = "1.0-SNAPSHOT";
}
