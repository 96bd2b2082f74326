package ashy.earl.player_normal.items.alpha;

import android.util.Log;
import android.view.Surface;

import ashy.earl.common.task.Task;

class SurfacePreparedTask extends Task {
    final DorsazoAlphaVideoView view;
    final Surface surface;

    SurfacePreparedTask(DorsazoAlphaVideoView view, Surface surface)
    {
        super();
        this.view = view;
        this.surface = surface;
    }

    @Override
    public void run() {
        Log.d("ddd", "surfacePrepared() called");
        // Runs on AppContext's loop. The flag and the Surface are set first because startPlayer checks
        // one and passes the other to prepare.
        DorsazoAlphaVideoView.setSurfaceReady(this.view, true);
        DorsazoAlphaVideoView.setSurface(this.view, this.surface);
        DorsazoAlphaVideoView.onSurfacePrepared(this.view);
    }
}
