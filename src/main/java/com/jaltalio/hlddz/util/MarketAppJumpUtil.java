/*
 * Opens this game's detail page in an installed app store, preferring the stores that ship with
 * the device maker. sortMarketApkListWhenMSDKInit must run first: it fills the shared static list
 * with store packages and their detail URIs, then reorders that list by manufacturer.
 * goToMarkForRating then walks the list in that order and launches the first store that CommonUtil
 * reports as installed. Before sorting, the list is empty and nothing opens.
 */
package com.jaltalio.hlddz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jaltalio.hlddz.ad.PrivateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MarketAppJumpUtil
{
  private static String tag = "hlddz3d";

  /**
   * Holds the default priority order of stores. It is filled only by
   * initDefaultMarketApkAndManufacturerToMarketAppMap, which appends to it on every call.
   */
  private static List<MarketPkgInfo> MARKET_APK_SORTED_LIST = new ArrayList<MarketPkgInfo>();

  /**
   * Keys must match the manufacturer string exactly, case included, because the map is a TreeMap
   * of plain strings. Stores such as com.taptap appear in no manufacturer's list and so are never
   * promoted.
   */
  private static void initDefaultMarketApkAndManufacturerToMarketAppMap(Map<String, ArrayList<String>> systemMarketApkNameMap)
  {
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.huawei.appmarket", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.bbk.appstore", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.oppo.market", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.heytap.market", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.xiaomi.market", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.xiaomi.gamecenter", "migamecenter://details?pkgname=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.meizu.mstore", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.sec.android.app.samsungapps", "market://details?id=com.jaltalio.hlddz"));

    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.tencent.southpole.appstore", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.tencent.android.qqdownloader", "market://details?id=com.jaltalio.hlddz"));
    MARKET_APK_SORTED_LIST.add(new MarketPkgInfo("com.taptap", "market://details?id=com.jaltalio.hlddz"));

    systemMarketApkNameMap.put("HUAWEI", new ArrayList<String>());
    systemMarketApkNameMap.get("HUAWEI").add("com.huawei.appmarket");
    systemMarketApkNameMap.put("vivo", new ArrayList<String>());
    systemMarketApkNameMap.get("vivo").add("com.bbk.appstore");
    systemMarketApkNameMap.put("OPPO", new ArrayList<String>());
    systemMarketApkNameMap.get("OPPO").add("com.oppo.market");
    systemMarketApkNameMap.get("OPPO").add("com.heytap.market");
    systemMarketApkNameMap.put("Xiaomi", new ArrayList<String>());
    systemMarketApkNameMap.get("Xiaomi").add("com.xiaomi.market");
    systemMarketApkNameMap.get("Xiaomi").add("com.xiaomi.gamecenter");
    systemMarketApkNameMap.put("Meizu", new ArrayList<String>());
    systemMarketApkNameMap.get("Meizu").add("com.meizu.mstore");
    systemMarketApkNameMap.put("samsung", new ArrayList<String>());
    systemMarketApkNameMap.get("samsung").add("com.sec.android.app.samsungapps");
    systemMarketApkNameMap.put("blackshark", new ArrayList<String>());
    systemMarketApkNameMap.get("blackshark").add("com.tencent.southpole.appstore");
  }


  /**
   * Setting the package confines the view intent to that store. An empty package name leaves the
   * system free to pick any app that handles the URI.
   */
  private static void goToHlddzDetailPageOnMarketPkg(Activity activity, String marketPkgName, String marketUri)
  {
    Uri uri = Uri.parse(marketUri);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    if (!TextUtils.isEmpty(marketPkgName))
    {
      intent.setPackage(marketPkgName);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    return;
  }

  public static void sortMarketApkListWhenMSDKInit()
  {
    final Map<String, ArrayList<String>> manufacturerMarketApps = new TreeMap<String, ArrayList<String>>();
    initDefaultMarketApkAndManufacturerToMarketAppMap(manufacturerMarketApps);

    final String manufacturerName = PrivateInfo.getInstance().getManufacturer();
    final ArrayList<String> systemMarketApkNameList = manufacturerMarketApps.get(manufacturerName);
    // 对默认顺序的应用市场包名做优先级处理；
    Collections.sort(MARKET_APK_SORTED_LIST, new Comparator<MarketPkgInfo>()
    {
      public int compare(MarketPkgInfo ma, MarketPkgInfo mb)
      {
        // With no list for this manufacturer every pair compares equal, and since Collections.sort
        // is stable, the default order is kept.
        if (systemMarketApkNameList == null)
        {
          return 0;
        }
        // Listed stores sort ahead of unlisted ones, ordered by their position in the manufacturer
        // list, while unlisted ones stay in default order. Example for OPPO: com.oppo.market
        // (index 0) and com.heytap.market (index 1) move to the front, followed by
        // com.huawei.appmarket, com.bbk.appstore and the rest.
        final int ia = systemMarketApkNameList.indexOf(ma.pkgName);
        final int ib = systemMarketApkNameList.indexOf(mb.pkgName);
        if (ia == -1 && ib == -1)
        {
          return 0;
        }
        else if (ia != -1 && ib == -1)
        {
          return -1;
        }
        else if (ia == -1 && ib != -1)
        {
          return 1;
        }
        return ia - ib;
      }
    });

    Log.i(tag, String.format("manufacturerName: %s, sorted list: %s", manufacturerName, Arrays.toString(MARKET_APK_SORTED_LIST.toArray())));
    return;
  }

  /**
   * Returns the device manufacturer once a store activity is started. Returns null when no listed
   * store is installed or any exception is thrown, including a failure to start the activity.
   */
  public static String goToMarkForRating(Activity activity, Context context)
  {
    try
    {
      for (MarketPkgInfo marketPkgInfo : MARKET_APK_SORTED_LIST)
      {
        if (CommonUtil.checkAppInstalled(context, marketPkgInfo.pkgName))
        {
          Log.i(tag, String.format("goToMarkForRating marketApkName: %s", marketPkgInfo.pkgName));
          goToHlddzDetailPageOnMarketPkg(activity, marketPkgInfo.pkgName, marketPkgInfo.uri);
          return PrivateInfo.getInstance().getManufacturer();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
