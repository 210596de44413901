package co.midalor.example;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import pelleto.core.ChartboostWrapper.ChartboostWrapper;
import pelleto.core.common.ResourcesHelper;

/**
 * The game's activity, set up as the Unity host does: it is Unity's current activity and the
 * resources helper's activity, and it forwards its lifecycle and Back to the ad wrapper.
 */
public class GameActivity extends Activity {

    private ChartboostWrapper chartboost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ExampleRun finds the scenes through UnityPlayer.currentActivity, so it is set first.
        UnityPlayer.currentActivity = this;
        ResourcesHelper.SetAcivity(this);
        chartboost = new ChartboostWrapper(this);
        chartboost.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        chartboost.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        chartboost.onResume();
    }

    @Override
    protected void onPause() {
        // The wrapper hears pause, stop and destroy before super, and create, start and resume
        // after it.
        chartboost.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        chartboost.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        chartboost.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only when the wrapper does not take Back does the activity handle it.
        if (!chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
