/*
 * Copies the two @State boolean flags of PsimProxyTopActivity into a saved-state Bundle and back,
 * keyed by field name through one shared Injector.Helper. save writes the superclass's state
 * first, and restore returns early on a null Bundle.
 */
package com.dorravio.simchanger.app;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class PsimProxyTopActivity$$Icepick<T extends com.dorravio.simchanger.app.PsimProxyTopActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> bundlers = new HashMap<>();
  private static final Injector.Helper helper = new Injector.Helper("com.dorravio.simchanger.app.PsimProxyTopActivity$$Icepick.", bundlers);

  @Override public void restore(T target, Bundle state) {
    // A fresh launch passes null here, so mShouldSnackbarShow keeps false and
    // mIsFirstTimeShowApnMessage keeps true.
    if (state == null) {
      return;
    }
    target.mShouldSnackbarShow = helper.getBoolean(state, "mShouldSnackbarShow");
    target.mIsFirstTimeShowApnMessage = helper.getBoolean(state, "mIsFirstTimeShowApnMessage");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putBoolean(state, "mShouldSnackbarShow", target.mShouldSnackbarShow);
    helper.putBoolean(state, "mIsFirstTimeShowApnMessage", target.mIsFirstTimeShowApnMessage);
  }
}
