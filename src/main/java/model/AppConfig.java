/*
 * Root of the stored config JSON, read by Gson into adConfig.
 */
package model;

public record AppConfig(AdConfig adConfig) {
}
