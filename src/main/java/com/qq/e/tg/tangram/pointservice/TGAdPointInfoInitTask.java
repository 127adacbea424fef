/*
 * When run, fetches the widget named tangram_ad_point_info from the factory with the app context
 * and makes it the TGAdPointInfo delegate. It then pushes the stored config, title, subtitle and
 * icon, and finally the default style. A missing factory, a null widget or one of another type, or
 * any thrown error all end in reportInitError(-101).
 */
package com.qq.e.tg.tangram.pointservice;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.pi.ITangramAdPointInfo;
import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.pi.TangramWidget;
import com.qq.e.comm.util.GDTLogger;

// Resolves the point info delegate from the factory and replays the pending settings on it.
class TGAdPointInfoInitTask implements Runnable {

    private TGAdPointInfo tgAdPointInfo;
    private Object config;
    private Object title;
    private Object subtitle;
    private Object icon;
    private POFactory factory;

    TGAdPointInfoInitTask(TGAdPointInfo tgAdPointInfo, Object config, Object title, Object subtitle, Object icon,
            POFactory factory) {
        this.tgAdPointInfo = tgAdPointInfo;
        this.config = config;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.factory = factory;
    }

    @Override
    public void run() {
        try {
            if (factory != null) {
                TangramWidget tangramWidget = factory.getTangramWidget(GDTADManager.getInstance().getAppContext(), "tangram_ad_point_info");
                if (tangramWidget instanceof ITangramAdPointInfo) {
                    tgAdPointInfo.delegate = (ITangramAdPointInfo) tangramWidget;
                } else {
                    tgAdPointInfo.reportInitError(-101);
                    return;
                }
                // The apply calls run only after the delegate has been set.
                tgAdPointInfo.applyConfig(config);
                tgAdPointInfo.applyTitle(title);
                tgAdPointInfo.applySubtitle(subtitle);
                tgAdPointInfo.applyIcon(icon);
                tgAdPointInfo.applyStyle(TGAdPointInfo.defaultStyle);
            } else {
                tgAdPointInfo.reportInitError(-101);
            }
        } catch (Throwable e) {
            GDTLogger.e("Exception while TGAdPointInfo mDelegate init", e);
            tgAdPointInfo.reportInitError(-101);
        }
    }
}
