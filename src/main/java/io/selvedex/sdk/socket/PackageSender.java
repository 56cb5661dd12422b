/*
 * Contract for sending one event package and reporting back through a callback.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.event.EventQueue;

/**
 * 이벤트 패키지를 전송합니다.
 */

public interface PackageSender {
    void send(EventQueue eventQueue, PackageSenderCallback callback);


    interface PackageSenderCallback {
    }
}
