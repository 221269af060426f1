/*
 * Registers this package's native modules with React Native: one SmartFitAiModule and one
 * SmartFitPremiumModule per application context, and no view managers.
 */
package com.seldedor.smartfit.ai;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SmartFitAiPackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext context) {
		// Builds a fresh pair of modules on each call, bound to the given context.
		return Arrays.<NativeModule>asList(new SmartFitAiModule(context), new SmartFitPremiumModule(context));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext context) {
		return Collections.emptyList();
	}
}
