/*
 * Supplies the plugin manager for the Shadow host: each buildManager call builds a new
 * EsTvPluginManager from the given Context.
 */
package com.tencent.shadow.dynamic.impl;

import android.content.Context;

import com.tencent.estv.shadow.manager.EsTvPluginManager;
import com.tencent.shadow.dynamic.host.ManagerFactory;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;

public final class ManagerFactoryImpl implements ManagerFactory {

    @Override
    public PluginManagerImpl buildManager(Context context) {
        return new EsTvPluginManager(context);
    }
}
