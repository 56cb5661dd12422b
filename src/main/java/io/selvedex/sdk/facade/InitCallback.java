/*
 * Serves as the Payload a provider reports back through: the constructor stores the provider, and
 * complete() forwards to onInitialized(), which logs a debug success line naming the provider's
 * runtime class.
 */
package io.selvedex.sdk.facade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.collector.EventBase;
import io.selvedex.sdk.collector.Payload;

import java.util.concurrent.atomic.AtomicBoolean;

public class InitCallback implements Payload {
  public final EventBase provider;

  public InitCallback(InitializingState initializer, EventBase provider, AtomicBoolean isAllProviderInitialized) {
    this.provider = provider;
  }

  /**
   * Called by the provider when it has collected its data.
   */
  public void complete() {
    onInitialized();
  }

  public void onInitialized() {
    AbxLog.d("프로바이더 초기화에 성공했습니다.-" + provider.getClass().getName(), true);
  }
}
