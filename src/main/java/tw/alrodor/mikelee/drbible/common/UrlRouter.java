package tw.alrodor.mikelee.drbible.common;

/**
 * Held by Global.ur; nothing is routed through it yet.
 */
public class UrlRouter {
}
