/*
 * valueOf matches names exactly and is case-sensitive, so an unknown or upper-case string throws
 * IllegalArgumentException.
 */
package tech.brisavik.sdk.v5.utils;

/**
 * How a transaction's or an operation's text is to be rendered; read with {@code valueOf}
 * from the server's "text_render_type" and "snippet_render_type".
 */
public enum PCRenderType {
    raw,
    html,
    markdown
}
