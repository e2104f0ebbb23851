/*
 * Empty final class with no members.
 */
package app.browser;

public final class Placeholder {
}
