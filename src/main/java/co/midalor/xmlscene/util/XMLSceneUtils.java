package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookups in a view tree built from a scene XML file, where each element's id is kept as its
 * view's tag.
 */
public class XMLSceneUtils {

    /**
     * Returns the first view, depth first from root itself, whose tag equals xmlId, or null when
     * there is none.
     */
    public static View findXMLViewById(View root, String xmlId) {
        if (root == null || xmlId == null) {
            return null;
        }
        // Compared through xmlId.equals, so a null tag or a tag that is not a String never
        // matches.
        if (xmlId.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched in order, so when ids repeat, the first one in depth-first
            // order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findXMLViewById(group.getChildAt(i), xmlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
