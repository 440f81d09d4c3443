// Stand-in for Flutter's FlutterFragment (the Flutter engine cannot be had here): a fragment with
// no view whose engine runs no Dart, so no control view is drawn.
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragment extends Fragment {

    private FlutterEngine flutterEngine;

    public static NewEngineFragmentBuilder withNewEngine() {
        return new NewEngineFragmentBuilder();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(context);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    // The activity's calls that Flutter passes on to its engine: no engine runs here.
    public void onPostResume() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onBackPressed() {
    }

    public void onUserLeaveHint() {
    }

    public void onTrimMemory(int level) {
    }

    public static class NewEngineFragmentBuilder {

        // No Dart runs here, so the route names nothing to show.
        public NewEngineFragmentBuilder initialRoute(String initialRoute) {
            return this;
        }

        public FlutterFragment build() {
            return new FlutterFragment();
        }
    }
}
