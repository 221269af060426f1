// Stand-in for the PackageList that React Native's autolinking generates from the JavaScript dependencies.
// Those libraries' native sides are not part of this repository, so it lists none.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost host) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
