package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

/**
 * What a scene widget was built into: the view of its `widget` element, holding its children.
 */
public class BuildingResult {
    /**
     * Widgets take their Context from this view, so it must be set.
     */
    public View view;

    public BuildingResult(View view) {
        this.view = view;
    }
}
