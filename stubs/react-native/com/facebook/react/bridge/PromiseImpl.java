// Stand-in for React Native's com.facebook.react.bridge.PromiseImpl: hands resolve and reject to its two
// callbacks, once; a promise already settled ignores later calls.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  private Callback resolve;
  private Callback reject;

  public PromiseImpl(Callback resolve, Callback reject) {
    this.resolve = resolve;
    this.reject = reject;
  }

  @Override
  public synchronized void resolve(Object value) {
    if (resolve != null) resolve.invoke(value);
    resolve = reject = null;
  }

  @Override
  public synchronized void reject(String code, String message) {
    if (reject != null) reject.invoke(code, message);
    resolve = reject = null;
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage());
  }
}
