package com.ixdetro;

public interface FullAdListener {

    void adClosed();
}
