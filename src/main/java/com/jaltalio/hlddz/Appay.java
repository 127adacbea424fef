/*
 * Passes purchase requests on to static methods of hlddzActivity, adding a drawable resource id
 * for the item icon. buy picks that icon from sceneId, while buyMP always uses sence_6 and also
 * passes zone, platform and account-type values. The two native methods are implemented in native
 * code, named for reporting payment results and login needs.
 */
package com.jaltalio.hlddz;

import android.util.Log;

public class Appay {

  public void buy(final String billNo, final String goodsId, final String goodsName, final String goodsDesc, final String price, final String openId, final String openKey,
      final String payToken, int sceneId) {
    Log.d("hlddz", "buy:" + billNo + ", " + goodsId + ", " + goodsName + ", " + goodsDesc + ", " + price + ", " + openId + ", " +sceneId) ;

    // The default icon stays for any sceneId outside 0–5; for example, 7 or -1 matches no case.
    int iconId = R.drawable.icon;

    switch (sceneId) {
      case 0:
        iconId = R.drawable.sence_0;
        break;

      case 1:
        iconId = R.drawable.sence_1;
        break;

      case 2:
        iconId = R.drawable.sence_2;
        break;

      case 3:
        iconId = R.drawable.sence_3;
        break;

      case 4:
        iconId = R.drawable.sence_4;
        break;

      case 5:
        iconId = R.drawable.sence_5;
        break;
    }

   hlddzActivity.buyGoods(billNo, goodsId, goodsName, goodsDesc, price, openId, openKey, payToken, iconId);
  }
  
  public void buyMP(final String billNo, final String goodsId, final String goodsName, final String goodsDesc, final String price, final String openId, final String openKey,
	      final String payToken, int sceneId, final String zoneId, final String pf, final String pfKey, final String acctType) {
	  Log.d("hlddz", "buyMP" + billNo + ", " + goodsId + ", " + goodsName + ", " + goodsDesc + ", " + price + ", " + openId + ", " +sceneId + ", " + zoneId + ", " + pf + ", " + acctType) ;
	  
	  // Unlike buy, the sceneId parameter plays no part here and the icon is always sence_6.
	  hlddzActivity.buyMPGoods(billNo, goodsId, goodsName, goodsDesc, price, openId, openKey, payToken, R.drawable.sence_6, zoneId, pf, pfKey, acctType); 
  }

  public native void payGameServiceCallBack(int retCode, String billNo, int sceneId);

  public native void payGameNeedLogin();
}
