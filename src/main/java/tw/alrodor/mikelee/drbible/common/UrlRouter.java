package tw.alrodor.mikelee.drbible.common;

/**
 * Held by Global.urlRouter; nothing is routed through it yet.
 */
public class UrlRouter {
}
