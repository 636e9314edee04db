package app.views;

import iter.ViewBase;

/**
 * Adds nothing to ViewBase; it exists as its own final type.
 */
public final class ContentPanelView extends ViewBase {
}
