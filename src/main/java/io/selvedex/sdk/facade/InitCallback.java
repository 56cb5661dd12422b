package io.selvedex.sdk.facade;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.provider.Provider;
import io.selvedex.sdk.provider.ProviderCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logs a provider's successful initialization.
 */
public class InitCallback implements ProviderCallback {
  public final Provider provider;

  /**
   * Only the provider is kept. The initializer and the flag are not used.
   */
  public InitCallback(Initializer initializer, Provider provider, AtomicBoolean isAllProviderInitialized) {
    this.provider = provider;
  }

  public void onInitialized() {
    AbxLog.d("프로바이더 초기화에 성공했습니다.-" + provider.getClass().getName(), true);
  }
}
