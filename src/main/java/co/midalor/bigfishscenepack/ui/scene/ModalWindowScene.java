/*
 * Builds scenes as dialog fragments from assets. onCreateView reads the scene's XML and CSS and
 * turns each element into an Android view through buildView and setUpView. setUpView connects
 * onTap names to listeners registered beforehand with addOnTapListener and applies styles by
 * element id, and buildView records the helper objects of `widget` elements for findWidgetById. A
 * static list of open scenes decides whether a newly shown scene is the root. Back and the "back"
 * tap end in finish(boolean), which acts at most once per scene, dismisses the fragment when it is
 * attached and, unless told not to, reports the scene to the listener as canceled.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Base of the scenes: a full-window dialog fragment over the activity given to the constructor.
 * Its view is built from the XML asset "Scenes/" + getXmlResourceFileName() and styled by the CSS
 * asset "Scenes/" + getCSSResourceFileName(); every element id is kept as its view's tag. The
 * dialog's Back calls onBackPressed(), and the scene reports its end to its RaveSceneListener.
 */
public abstract class ModalWindowScene extends DialogFragment {

    private static final String TAG = ModalWindowScene.class.getSimpleName();
    /**
     * Matches one rule of the form `#id { ... }`: group 1 is the id (word characters and hyphens)
     * and group 2 is the body up to the first '}'. Only id selectors are read, so
     * "#title{color:#fff}" gives the id "title" and the body "color:#fff".
     */
    private static final Pattern CSS_RULE = Pattern.compile("#([\\w-]+)\\s*\\{([^}]*)\\}");

    /**
     * The scenes shown and neither finished nor destroyed yet, in showing order.
     */
    private static final List<ModalWindowScene> openScenes = new ArrayList<ModalWindowScene>();

    /**
     * Used for all view building, asset reading and dialogs, because the fragment may not be
     * attached yet.
     */
    private final Activity activity;
    /**
     * Keyed by onTap name and read only while views are built, so a listener added after
     * onCreateView does not reach views that already exist.
     */
    private final Map<String, View.OnClickListener> tapListeners = new HashMap<String, View.OnClickListener>();
    /**
     * Filled again on each view build; maps the id of a widget element to its helper object.
     */
    private final Map<String, Object> widgets = new HashMap<String, Object>();
    private RaveSceneListener listener;
    private ViewGroup sceneView;
    /**
     * Stays true until show() finds another scene already open.
     */
    private boolean rootScene = true;
    /**
     * Once set, later finish calls return at once, so the listener is told at most once.
     */
    private boolean finished;

    /**
     * The activity is kept here because getActivity() is null until the fragment is attached.
     */
    protected ModalWindowScene(Activity activity) {
        this.activity = activity;
        // The back-button a scene shows when it is not the root scene, and the Close buttons of the
        // sign-up and find-friends scenes, go back like Back.
        addOnTapListener("back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected abstract String getXmlResourceFileName();

    protected abstract String getCSSResourceFileName();

    /**
     * Called each time the scene view has been built, before it is shown.
     */
    public void onSceneViewCreated(ViewGroup sceneView) {
    }

    public void setListener(RaveSceneListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the scene on the constructor's activity, which becomes the SDK's current activity.
     */
    public void show() {
        // Set before the fragment is shown, so SDK code that the scene runs sees this activity.
        MidaLor.getManager().setCurrentActivity(activity);
        // Read before this scene is added; a sign-up scene shown while a login scene is open gets
        // rootScene false.
        rootScene = openScenes.isEmpty();
        openScenes.add(this);
        // The tag is the class name, so findFragmentByTag with that name finds the scene.
        show(activity.getFragmentManager(), getClass().getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen light theme without an action bar. The anonymous subclass sends the dialog's
        // Back to the scene instead of the default cancel, so a subclass's onBackPressed decides
        // what Back does.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
            @Override
            public void onBackPressed() {
                ModalWindowScene.this.onBackPressed();
            }
        };
        // Touches outside the window cannot close the scene; only Back or finish can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared so a rebuilt view does not keep helper objects bound to the views of an earlier
        // build.
        widgets.clear();
        // Styles are parsed first because setUpView applies them as each view is made; a missing
        // CSS asset gives an empty map and unstyled views.
        Map<String, Map<String, String>> styles = parseStyles(readAsset("Scenes/" + getCSSResourceFileName()));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels; at hdpi density 1.5 that is 24 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // A missing XML asset leaves root empty, and the scene is still shown.
        String xml = readAsset("Scenes/" + getXmlResourceFileName());
        if (xml != null) {
            try {
                Element scene = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
                // The document element sets up the root layout itself (id, orientation, onTap,
                // style), and its children become the root's children.
                setUpView(root, scene, styles);
                addChildren(root, scene, styles);
            } catch (Exception e) {
                // Views added before the failure stay in root, so a broken scene can show in part.
                RaveLog.e(TAG, "Cannot build scene " + getXmlResourceFileName(), e);
            }
        }
        // Set before onSceneViewCreated, so findViewByXMLId works from there on.
        sceneView = root;
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // Long scenes scroll, and fillViewport stretches short ones to the window's height.
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        onSceneViewCreated(root);
        return scroll;
    }

    /**
     * Back on the scene's dialog; closes the scene unless a subclass does otherwise.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removed here for a scene destroyed without finish, so it no longer counts when the
        // next scene decides whether it is root.
        openScenes.remove(this);
    }

    /**
     * Closes the scene and reports it as canceled.
     */
    public void finish() {
        finish(true);
    }

    /**
     * Closes the scene; reportCompletion false closes it without telling the listener.
     */
    public void finish(boolean reportCompletion) {
        if (finished) {
            return;
        }
        finished = true;
        openScenes.remove(this);
        // getFragmentManager is null when the fragment is not added, for example when finish runs
        // before show; dismissAllowingStateLoss also works after the activity has saved its state.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
        if (reportCompletion) {
            // Always reported as canceled here; callbackSceneComplete is the path for reporting
            // any other result.
            callbackSceneComplete(true);
        }
    }

    protected boolean isFinished() {
        return finished;
    }

    /**
     * True when no other scene was showing when this one was shown.
     */
    protected boolean isRootScene() {
        return rootScene;
    }

    protected void callbackSceneComplete(boolean canceled) {
        if (listener != null) {
            // The exception argument is always null from this class.
            listener.onSceneComplete(canceled, null);
        }
    }

    /**
     * The activity given to the constructor, also before attach.
     */
    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * Registers the listener for the XML handler name (an element's onTap); called before the
     * view is built.
     */
    protected void addOnTapListener(String handlerName, View.OnClickListener listener) {
        tapListeners.put(handlerName, listener);
    }

    protected View findViewByXMLId(String xmlId) {
        // sceneView is null before the first onCreateView.
        return XMLSceneUtils.findXMLViewById(sceneView, xmlId);
    }

    /**
     * The widget object of the `widget` element with that id, or null.
     */
    protected <T> T findWidgetById(String widgetId, Class<T> widgetClass) {
        Object widget = widgets.get(widgetId);
        // isInstance is false for null, so an unknown id and a widget of another class both give
        // null instead of a ClassCastException.
        return widgetClass.isInstance(widget) ? widgetClass.cast(widget) : null;
    }

    /**
     * The text for a string key; an unknown key (or plain text) comes back as itself.
     */
    protected String getLocalizedString(String key) {
        // getContext returns the constructor's activity, so this works before attach.
        return RaveAssetsContext.getInstance().getString(getContext(), key).toString();
    }

    protected void showErrorAlertDialog(CharSequence... messages) {
        showDialog(null, "OK", null, messages);
    }

    protected void showErrorAlertDialog(BigFishDialogScene.DismissHandler handler, CharSequence... messages) {
        showDialog(handler, "OK", null, messages);
    }

    protected void showMessageAlertDialog(CharSequence... messages) {
        showDialog(null, "OK", null, messages);
    }

    protected void showMessageAlertDialog(BigFishDialogScene.DismissHandler handler, CharSequence... messages) {
        showDialog(handler, "OK", null, messages);
    }

    protected void showOkCancelDialog(BigFishDialogScene.DismissHandler handler, String okText, String cancelText, CharSequence... messages) {
        showDialog(handler, okText, cancelText, messages);
    }

    protected void showNoConnectionDialog() {
        // The text is a string key that BigFishDialogScene localizes.
        showErrorAlertDialog("RSNoInternetConnectionErrorStr");
    }

    private void showDialog(BigFishDialogScene.DismissHandler handler, String okText, String cancelText, CharSequence... messages) {
        new BigFishDialogScene(activity, handler, okText, cancelText, messages).show();
    }

    /**
     * Gives a button with a plain colour background a darker pressed look and a faded disabled
     * look of that colour.
     */
    protected void generateDefaultImageStates(Button button) {
        if (button == null || !(button.getBackground() instanceof ColorDrawable)) {
            return;
        }
        int color = ((ColorDrawable) button.getBackground()).getColor();
        // Each colour channel is scaled to 4/5 with integer division, so red 200 becomes 160;
        // alpha is kept.
        int pressed = Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
        // Only alpha is halved, so 255 becomes 127.
        int disabled = Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the disabled look is checked
        // before pressed, and the wild card comes last as the fallback.
        states.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(disabled));
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
        states.addState(StateSet.WILD_CARD, new ColorDrawable(color));
        button.setBackground(states);
    }

    private void addChildren(ViewGroup parent, Element element, Map<String, Map<String, String>> styles) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                View view = buildView((Element) node, styles);
                if (view != null) {
                    // The cast holds because addChildren only gets the root or a group or widget
                    // LinearLayout. Vertical parents stretch each child to full width, while
                    // horizontal ones size it to its content.
                    boolean vertical = ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL;
                    parent.addView(view, new LinearLayout.LayoutParams(
                            vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Builds the view of one scene element (and its children); null for an unknown element.
     */
    private View buildView(Element element, Map<String, Map<String, String>> styles) {
        String name = element.getTagName();
        View view;
        if ("label".equals(name)) {
            view = new TextView(activity);
        } else if ("field".equals(name)) {
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            // A missing input attribute gives plain text through getInputType.
            field.setInputType(getInputType(attribute(element, "input")));
            view = field;
        } else if ("button".equals(name)) {
            view = new Button(activity);
        } else if ("check".equals(name)) {
            view = new CheckBox(activity);
        } else if ("image".equals(name)) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            String src = attribute(element, "src");
            if (src != null) {
                image.setImageBitmap(RaveAssetsContext.getInstance().getImage(activity, src));
            }
            view = image;
        } else if ("group".equals(name) || "widget".equals(name)) {
            LinearLayout group = new LinearLayout(activity);
            // group and widget both become a LinearLayout that holds their child elements.
            addChildren(group, element, styles);
            view = group;
        } else {
            RaveLog.e(TAG, "Unknown scene element " + name);
            return null;
        }
        // Applied to every known element kind after the view is made.
        setUpView(view, element, styles);
        if ("widget".equals(name)) {
            // The helper wraps the group view once its children and style are in place.
            Object widget = createWidget(attribute(element, "type"), view, element);
            String id = attribute(element, "id");
            // A widget without an id, or with an unknown type, is still shown as a plain group but
            // is not recorded.
            if (widget != null && id != null) {
                widgets.put(id, widget);
            }
        }
        return view;
    }

    /**
     * Applies the common attributes (id, orientation, text, hint, onTap) and the element's style.
     */
    private void setUpView(View view, Element element, Map<String, Map<String, String>> styles) {
        String id = attribute(element, "id");
        // The XML id is kept as the tag (null when there is none); findViewByXMLId looks views up
        // by it.
        view.setTag(id);
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation("horizontal".equals(attribute(element, "orientation"))
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        // EditText, Button and CheckBox all extend TextView, so each of them gets text and hint.
        if (view instanceof TextView) {
            String text = attribute(element, "text");
            if (text != null) {
                ((TextView) view).setText(getLocalizedString(text));
            }
            String hint = attribute(element, "hint");
            if (hint != null) {
                ((TextView) view).setHint(getLocalizedString(hint));
            }
        }
        String onTap = attribute(element, "onTap");
        if (onTap != null) {
            View.OnClickListener tapListener = tapListeners.get(onTap);
            // An unknown handler name is logged, and the view is left without a click listener.
            if (tapListener == null) {
                RaveLog.e(TAG, "No tap listener for " + onTap);
            } else {
                view.setOnClickListener(tapListener);
            }
        }
        // Styles match only by element id; elements without an id are never styled.
        if (id != null && styles.containsKey(id)) {
            applyStyle(view, styles.get(id));
        }
    }

    private Object createWidget(String type, View view, Element element) {
        if ("FacebookLoginWidgetBuilder".equals(type)) {
            return new FacebookLoginWidgetBuilder(view);
        } else if ("GplusLoginWidgetBuilder".equals(type)) {
            return new GplusLoginWidgetBuilder(view);
        } else if ("EditProfilePictureWidget".equals(type)) {
            return new EditProfilePictureWidget(view);
        } else if ("RaveConnectFriendsWidget".equals(type)) {
            return new RaveConnectFriendsWidget(view, attribute(element, "provider"));
        } else if ("PhoneBookConnectWidget".equals(type)) {
            return new PhoneBookConnectWidget(view);
        }
        RaveLog.e(TAG, "Unknown widget type " + type);
        return null;
    }

    private static int getInputType(String input) {
        if ("email".equals(input)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if ("password".equals(input)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if ("number".equals(input)) {
            return InputType.TYPE_CLASS_NUMBER;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    private static void applyStyle(View view, Map<String, String> style) {
        // Color.parseColor and Float.parseFloat throw IllegalArgumentException subclasses on bad
        // values, so one bad value skips the rest of that rule's properties.
        try {
            String color = style.get("color");
            if (color != null && view instanceof TextView) {
                ((TextView) view).setTextColor(Color.parseColor(color));
            }
            String background = style.get("background-color");
            if (background != null) {
                view.setBackgroundColor(Color.parseColor(background));
            }
            if ("hidden".equals(style.get("visibility"))) {
                // INVISIBLE keeps the view's space in the layout.
                view.setVisibility(View.INVISIBLE);
            }
            String fontSize = style.get("font-size");
            // "px" is stripped and the number is used as dip, so "14px" sets 14 dip.
            if (fontSize != null && view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(fontSize.replace("px", "").trim()));
            }
        } catch (IllegalArgumentException e) {
            RaveLog.e(TAG, "Bad style value", e);
        }
    }

    /**
     * Parses `#id { name: value; ... }` rules into id -> (name -> value).
     */
    private static Map<String, Map<String, String>> parseStyles(String css) {
        Map<String, Map<String, String>> styles = new HashMap<String, Map<String, String>>();
        if (css == null) {
            return styles;
        }
        // Block comments are removed first (dot-all, so they may span lines), so rules inside
        // comments are not matched.
        Matcher rule = CSS_RULE.matcher(css.replaceAll("(?s)/\\*.*?\\*/", ""));
        while (rule.find()) {
            Map<String, String> declarations = new HashMap<String, String>();
            for (String declaration : rule.group(2).split(";")) {
                int colon = declaration.indexOf(':');
                // colon > 0 skips empty pieces and pieces without a name. Names are lowercased and
                // values only trimmed, so " Color : #FF0000 " gives color mapped to "#FF0000".
                if (colon > 0) {
                    declarations.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
                }
            }
            // A later rule with the same id replaces the earlier one as a whole.
            styles.put(rule.group(1), declarations);
        }
        return styles;
    }

    /**
     * An attribute's value, or null when it is absent or empty.
     */
    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        // A DOM Element returns "" for a missing attribute, so absent and empty both come out as
        // null.
        return value == null || value.isEmpty() ? null : value;
    }

    private String readAsset(String path) {
        InputStream in = null;
        try {
            in = activity.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset gives null, which onCreateView treats as no styles or an empty
            // scene.
            RaveLog.e(TAG, "Cannot read asset " + path, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
