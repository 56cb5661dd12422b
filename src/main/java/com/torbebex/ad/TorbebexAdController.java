/*
 * Reloads the ad in one view on a background thread at a repeating interval, and pauses or resumes
 * that thread as the view is shown or hidden. viewAd(true) starts the worker the first time, or
 * wakes it once it is held. viewAd(false) sets the hold flag. closeAd interrupts the worker and
 * drops the view. The worker keeps only a weak reference to the view, and it shares the hold flag
 * with the controller under a private lock.
 */
package com.torbebex.ad;

import java.lang.ref.WeakReference;

public class TorbebexAdController {
	 private static final String className = "TorbebexAdController";

	 private final RunAd runAd;
	 private final Thread runAdThread;
	 private TorbebexAdView adView;
	 private boolean visible;

	 public TorbebexAdController(TorbebexAdView ad) {
		 this.adView = ad;
		 this.runAd = new RunAd(adView);
		 this.runAdThread = new Thread(runAd, "TpmnAdViewUpdater");
	 }

	 public void closeAd() {
		 if(runAdThread != null && runAdThread.isAlive()) {
			 // The interrupt wakes the worker from its sleep or wait, so run() returns.
			 runAdThread.interrupt();
		 }
		 viewAd(false);
		 adView = null;
	 }

	 public void viewAd(boolean isVisible) {
		 visible = isVisible;
		 if(isVisible) {
			 if(adView == null) {
				 return;
			 }

			 if(!adView.isInForeground()) {
				 return;
			 }

			 if(runAdThread != null) {
				 // A held worker is already alive and parked, so it is woken with push() rather
				 // than started again.
				 if(runAd.bHold == true) {
					 runAd.push();
				 } else {
					 try {
						 if (!runAdThread.isAlive()) {
							 runAdThread.start();
						 }
					 } catch (Exception e) {

					 }
				 }
			 }
		 } else {
			 if(runAd != null) {
				 runAd.hold();
			 }
		 }
	 }

	 private final class RunAd implements Runnable {
		 private final Object lock;
		 private boolean bHold;

		 private final WeakReference<TorbebexAdView> weakReferenceAdview;

		 @Override
		 public void run() {
			 do {
				 try {
					 // Wait until the view is shown, then load and sleep for the refresh interval
					 while (true) {
						 TorbebexAdView adView = weakReferenceAdview.get();
						 if (adView != null && adView.isInForeground()) {
							 if(!adView.isShown()) {
								 continue;
							 }
							 if (!bHold) {
								 adView.loadAd();
							 }
							 // The interval is taken in seconds: for example, 30 gives a sleep of
							 // 30000 ms between loads.
							 Thread.sleep(adView.getRefreshInterval() * 1000);
							 break;
						 }
						 // The view is gone or in the background, so the thread parks until push()
						 // clears the hold. Checked again under the lock, so a push() since the
						 // check above is not overwritten.
						 synchronized (lock) {
							 if (adView == null || !adView.isInForeground()) bHold = true;
						 }
						 break;
					 }
				 } catch (Exception exception) {
					 // An interrupt during the sleep lands here and ends the thread.
					 return;
				 }

				 // Parks until push() clears bHold. With no hold set, it goes straight on to the
				 // next round.
				 synchronized (lock) {
					 while (bHold) {
						 try {
							 lock.wait();
						 } catch (InterruptedException ie) {
							 return;
						 }
					 }
				 }
			 } while (!Thread.interrupted());
		 }

		 public RunAd(TorbebexAdView ad) {
			 this.lock = new Object();
			 this.bHold = false;
			 weakReferenceAdview = new WeakReference<TorbebexAdView>(ad);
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
