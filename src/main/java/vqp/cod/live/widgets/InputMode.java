/*
 * Tells the path bar which of its two children is shown.
 */
package vqp.cod.live.widgets;

/**
 * What the path bar shows: the breadcrumbs, or the field to type a path.
 */
public enum InputMode {
    BREADCRUMBS,
    MANUAL_INPUT
}
