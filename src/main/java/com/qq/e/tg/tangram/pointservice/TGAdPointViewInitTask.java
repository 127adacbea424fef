/*
 * When run, fetches the widget named tangram_ad_point_view from the factory and makes it the
 * TGAdPointView delegate. It then initialises the delegate with the stored widget data and applies
 * the default style. Unlike the point info task it reports no error: a missing factory or a widget
 * of another type leaves the delegate unset, and thrown errors are only logged.
 */
package com.qq.e.tg.tangram.pointservice;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.pi.ITangramAdPointView;
import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.pi.TangramWidget;
import com.qq.e.comm.util.GDTLogger;

// Resolves the point view delegate from the factory and initialises it.
class TGAdPointViewInitTask implements Runnable {
    private TGAdPointView tgAdPointView;
    private Object widgetData;
    private POFactory factory;

    TGAdPointViewInitTask(TGAdPointView tgAdPointView, Object widgetData, POFactory factory) {
        this.tgAdPointView = tgAdPointView;
        this.widgetData = widgetData;
        this.factory = factory;
    }

    @Override
    public void run() {
        try {
            if (factory != null) {
                TangramWidget tangramWidget = factory.getTangramWidget(GDTADManager.getInstance()
                        .getAppContext(), "tangram_ad_point_view");
                if (tangramWidget instanceof ITangramAdPointView) {
                    tgAdPointView.delegate = (ITangramAdPointView) tangramWidget;
                    tgAdPointView.initWidget(widgetData);
                    tgAdPointView.applyStyle(TGAdPointView.defaultStyle);
                }
            }
        } catch (Throwable e) {
            GDTLogger.e("Exception while TGAdPointView mDelegate init", e);
        }
    }
}
