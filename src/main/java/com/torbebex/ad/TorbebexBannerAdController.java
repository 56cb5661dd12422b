package com.torbebex.ad;

import java.lang.ref.WeakReference;

/**
 * Runs TorbebexBannerAdView loads on one background thread. viewAd(true) starts the thread or
 * releases a hold; viewAd(false) holds it.
 */
public class TorbebexBannerAdController {
  private static final String className = "TorbebexBannerAdController";
  private final RunAd runAd;
  private boolean visible;
  private final Thread runAdThread;
  private TorbebexBannerAdView adView;
  
  public TorbebexBannerAdController(TorbebexBannerAdView adView) {
    this.adView = adView;
    runAd = new RunAd(adView);
    runAdThread = new Thread(runAd, "AdViewUpdater");
  }

  public void closeAd() {
    if (runAdThread != null) {
      if (runAdThread.isAlive()) {
          runAdThread.interrupt();
      }
    }
    viewAd(false);
    // Once adView is null, later viewAd(true) calls return early. RunAd holds the view only
    // weakly.
    adView = null;
  }

  public void viewAd(boolean viewVisibility) {
    visible = viewVisibility;

    if (visible) { // 광고를 보여야 함.
      if (!(adView != null))
        return;  //광고뷰가 없는 경우는 수행할 수 없음.
      if (!adView.isInForeground())
        return;  //포그라운드로 올라와있지 않으면 처리할 수 없음.

      if (runAdThread != null) { // Update Thread 가 있는 경우만 수행시킨다.
        if (runAd.bHold) { //Hold 가 되어 있으면 Push
          runAd.push();
        } else { //쓰래드 시작이 되지 않은 경우 시작한다.
          try {
            if (!runAdThread.isAlive()) {
              // A Thread can start only once. After it ends, start throws
              // IllegalThreadStateException, which is swallowed, so the controller stays idle.
              runAdThread.start(); //최초 한번만 시작된다.
            }
          } catch (Exception e) {
          }
        }
      }
    } else { //View 가 Detach 되거나 Visibility 가 설정인 경우는 실행을 멈춰야 한다.
      if (runAd != null)
        runAd.hold(); //Thread 를 Hold 한다.
    }
  }

  //------------------------------------------------------------------
  // 아래 부분은 Thread 처리에 대한 동작 부분입니다.
  //------------------------------------------------------------------
  private final class RunAd implements Runnable {
    private final Object lock = new Object();
    private boolean bHold = false;
    private final WeakReference<TorbebexBannerAdView> weakReferenceAdview;

    public RunAd(TorbebexBannerAdView adview) {
      weakReferenceAdview = new WeakReference<TorbebexBannerAdView>(adview);
    }

    public void run() {
      // If the view has already been collected, the next call throws and the outer catch ends the
      // thread.
      TorbebexBannerAdView adview = weakReferenceAdview.get();
      boolean autoRefresh = adview.isAutoRefresh();
      try {
        // Without auto refresh, the thread loads once after the view is shown and then ends.
        if ( autoRefresh == false ) {
          synchronized (lock) {
            // Waits until the view is in the foreground and shown (push() wakes it), so a view
            // hidden when this runs still loads once when it is shown.
            while (!adview.isInForeground() || !adview.isShown()) {
              bHold = true;
              lock.wait();
            }
          }
          adview.loadAd();
          return;    
        }
        while (true) {
          try {
            if (adview != null && adview.isInForeground()) {
              if (!bHold) {
                if (adview.isShown()) {
                  adview.loadAd();
                }
              }

              // For example, an interval of 60 sleeps 60000 ms. An interrupt during the sleep
              // throws and ends the loop.
              Thread.sleep(adview.getRefreshInterval()*1000);
            } else {
              //Visibility 가 되어 있지 않은 경우는 로딩할 수 없으므로 멈춘다.
              synchronized (lock) { // checked again under the lock, so a push() is not overwritten
                if (adview == null || !adview.isInForeground()) bHold = true;
              }
            }
          } catch (Exception e) {
            break;
          }
          synchronized (lock) {
            // push() clears bHold and notifyAll wakes this wait.
            while (bHold) {
              try {
                lock.wait();
              } catch (InterruptedException e) {
                return;
              }
            }
          }
          // Thread.interrupted() also clears the flag.
          if (Thread.interrupted()) {
            break;
          }
        }
      } catch (Exception e) {
      }
    }

    public void hold() {
      synchronized (lock) {
        bHold = true;
      }
    }

    public void push() {
      synchronized (lock) {
        bHold = false;
        lock.notifyAll();
      }
    }
  }
}
