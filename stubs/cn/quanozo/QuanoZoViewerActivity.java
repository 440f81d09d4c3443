// Stand-in for the book viewer engine's base activity (its renderer cannot be had here): the
// viewer's view, which draws nothing, under the HUD container that the callback fills. Once shown
// it reports to the callback as the engine does when a book is on screen.
package cn.quanozo;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.quanozo.lib.Cocos2dxHelper;

public class QuanoZoViewerActivity extends AppCompatActivity {

    private View glSurfaceView;
    private boolean bookShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        QuanoZoViewer.glViewExist = true;
        FrameLayout content = new FrameLayout(this);
        glSurfaceView = new View(this);
        content.addView(glSurfaceView);
        FrameLayout hud = new FrameLayout(this);
        content.addView(hud);
        setContentView(content);
        if (QuanoZoViewer.callback != null) {
            QuanoZoViewer.callback.getHudView(hud);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!bookShown && QuanoZoViewer.callback != null) {
            bookShown = true;
            QuanoZoViewer.callback.onViewerNotice(0);
            QuanoZoViewer.callback.onStateCodeNotice(0);
            QuanoZoViewer.callback.isViewerReady(true);
        }
    }

    public View getGLSurfaceView() {
        return glSurfaceView;
    }
}
