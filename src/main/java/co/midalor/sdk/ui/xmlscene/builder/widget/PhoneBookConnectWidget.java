package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

/**
 * The phone-book connect row. Its switches are bound by the scene, which connects the
 * "Phonebook" plugin itself.
 */
public class PhoneBookConnectWidget {

    private final BuildingResult buildingResult;

    public PhoneBookConnectWidget(View view) {
        this.buildingResult = new BuildingResult(view);
    }

    public BuildingResult getBuildingResultResult() {
        return buildingResult;
    }

    /**
     * The string key of the message shown once the phone book's contacts were added.
     */
    public String getContactsAddedMessage() {
        // A string key, not the display text, like the keys RaveConnectFriendsWidget passes to
        // RaveAssetsContext.
        return "RSPhonebookContactsAdded";
    }
}
