/*
 * Pairs a store package name with its detail URI; toString gives the name for logging.
 */
package com.jaltalio.hlddz.util;

class MarketPkgInfo
{
  String pkgName = "";
  String uri = "";

  MarketPkgInfo(String name, String uri)
  {
    this.pkgName = name;
    this.uri = uri;
  }

  @Override
  public String toString()
  {
    return pkgName;
  }
}
