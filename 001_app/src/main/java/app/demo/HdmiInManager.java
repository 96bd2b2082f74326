package app.demo;

import app.core.Logger2;
import app.rensavel.ChannelManager;

import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;

import com.dorsazo.player.base.app.AppBase;

/**
 * Heads the "normal" page player's schedulers with the HDMI-in page scheduler, which has no cache
 * of its own.
 */
public class HdmiInManager extends AppBase {
    private static HdmiInManager instance;

    private final BasePageScheduler scheduler =
            new BasePageScheduler(null, "HdmiInScheduler", "HdmiIn", ChannelManager.getInstance());

    public static synchronized HdmiInManager getInstance() {
        if (instance == null) {
            instance = new HdmiInManager();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "HdmiInManager");
        markInited();
    }

    public PageItem getScheduler() {
        return scheduler;
    }
}
